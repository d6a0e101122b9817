/*
 * Holds a Guava Function that maps a category to its direct subcategories, for tree traversals and
 * transforms.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.impl.Category;
import com.google.common.base.Function;

import java.util.List;

public final class Categories {

    public static final Function<Category, List<Category>> TO_SUBCATS = Category::getSubcategories;

    private Categories() {
    }
}
