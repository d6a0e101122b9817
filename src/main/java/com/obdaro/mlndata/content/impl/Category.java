/*
 * Tree node for a content section: id, name, type, device types, a dead flag and child categories.
 * CategoryConverter reads these fields to filter categories and rebuilds kept nodes through
 * withSubcategories.
 */
package com.obdaro.mlndata.content.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * A content section as the app's JSON describes it (parsed by Gson). Lists absent from the JSON
 * are empty.
 */
public class Category {

    private String id;
    private String name;
    private String type;
    private List<String> deviceTypes = new ArrayList<>();
    /**
     * False unless the JSON sets it. CategoryConverter drops dead categories when filterDead is
     * on.
     */
    private boolean dead;
    private List<Category> subcategories = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<String> getDeviceTypes() {
        return deviceTypes;
    }

    public boolean isDead() {
        return dead;
    }

    public List<Category> getSubcategories() {
        return subcategories;
    }

    /**
     * A copy of this category holding the given subcategories instead of its own.
     */
    public Category withSubcategories(List<Category> subcategories) {
        // The copy shares its deviceTypes list with this category, so a change to one list shows
        // in both. This category itself is left unchanged.
        Category copy = new Category();
        copy.id = id;
        copy.name = name;
        copy.type = type;
        copy.deviceTypes = deviceTypes;
        copy.dead = dead;
        copy.subcategories = subcategories;
        return copy;
    }
}
