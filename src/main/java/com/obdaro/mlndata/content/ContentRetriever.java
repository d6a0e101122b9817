/*
 * Read side for categories, which ContentWarden serves from the loaded app JSON.
 */
package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.impl.Category;

import java.util.List;

/**
 * The app's top-level categories.
 */
public interface ContentRetriever {

    List<Category> getCategories();
}
