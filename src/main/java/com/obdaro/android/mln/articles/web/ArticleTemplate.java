package com.obdaro.android.mln.articles.web;

public class ArticleTemplate {
}
