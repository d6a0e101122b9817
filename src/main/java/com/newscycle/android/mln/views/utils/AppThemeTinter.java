package com.newscycle.android.mln.views.utils;

public class AppThemeTinter {
}
