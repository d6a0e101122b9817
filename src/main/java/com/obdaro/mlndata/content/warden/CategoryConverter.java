/*
 * Filters a two-level category tree by rules set through the Builder. convert runs filter on the
 * top level, then on each kept category's subcategories, and rebuilds each kept category as a
 * copy, so the input is not changed. keep judges one category by dead flag, device type, known
 * type and radar, in that order. Levels below the subcategories are copied through without
 * filtering.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.impl.Category;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Drops the categories (top level and subcategories) that this app must not show.
 */
public class CategoryConverter {

    /**
     * These are the types kept when filterUnknown is on. Any other type, including a missing one,
     * is dropped.
     */
    private static final Set<String> KNOWN_TYPES = ImmutableSet.of("news", "video", "weather", "radar", "web");
    private static final String RADAR = "radar";

    private final boolean filterDead;
    private final boolean filterEmpty;
    /**
     * An empty list means no device filtering.
     */
    private final List<String> deviceTypes;
    private final boolean filterUnknown;
    private final boolean filterUnsupportedRadar;

    private CategoryConverter(Builder builder) {
        filterDead = builder.filterDead;
        filterEmpty = builder.filterEmpty;
        deviceTypes = builder.deviceTypes;
        filterUnknown = builder.filterUnknown;
        filterUnsupportedRadar = builder.filterUnsupportedRadar;
    }

    /**
     * Filters both levels; with filterEmpty, top-level categories left without subcategories go too.
     */
    public List<Category> convert(List<Category> categories) {
        List<Category> result = new ArrayList<>();
        for (Category category : filter(categories)) {
            Category converted = category.withSubcategories(filter(category.getSubcategories()));
            // This check runs after the subcategories are filtered. For example, a category whose
            // only subcategory is dead is dropped when both filterDead and filterEmpty are on.
            if (filterEmpty && converted.getSubcategories().isEmpty()) {
                Timber.d("Dropping empty category %s", category.getId());
            } else {
                result.add(converted);
            }
        }
        return result;
    }

    private List<Category> filter(List<Category> categories) {
        List<Category> kept = new ArrayList<>();
        for (Category category : categories) {
            if (keep(category)) {
                kept.add(category);
            } else {
                Timber.d("Dropping category %s (%s)", category.getId(), category.getType());
            }
        }
        return kept;
    }

    private boolean keep(Category category) {
        String type = category.getType();
        List<String> types = category.getDeviceTypes();
        if (filterDead && category.isDead()) {
            return false;
        }
        // Both lists must be non-empty for this check to drop anything. For example, with phone
        // configured, a category listing tablet is dropped, while one listing phone and tablet, or
        // listing nothing, is kept.
        if (!deviceTypes.isEmpty() && !types.isEmpty() && Collections.disjoint(types, deviceTypes)) {
            return false;
        }
        if (filterUnknown && !KNOWN_TYPES.contains(type)) {
            return false;
        }
        // With this flag on, every radar category is dropped, even though radar is in KNOWN_TYPES.
        return !(filterUnsupportedRadar && RADAR.equals(type));
    }

    public static class Builder {
        private boolean filterDead;
        private boolean filterEmpty;
        /**
         * The defaults keep every category, though convert still returns copies.
         */
        private List<String> deviceTypes = ImmutableList.of();
        private boolean filterUnknown;
        private boolean filterUnsupportedRadar;

        public Builder filterDead(boolean filterDead) {
            this.filterDead = filterDead;
            return this;
        }

        public Builder filterEmpty(boolean filterEmpty) {
            this.filterEmpty = filterEmpty;
            return this;
        }

        /**
         * Keeps only categories that list no device type or list one of these.
         */
        public Builder filterDeviceTypes(String... deviceTypes) {
            // Called with no arguments, it sets an empty list, which turns device filtering off. A
            // null element throws.
            this.deviceTypes = ImmutableList.copyOf(deviceTypes);
            return this;
        }

        public Builder filterUnknown(boolean filterUnknown) {
            this.filterUnknown = filterUnknown;
            return this;
        }

        public Builder filterUnsupportedRadar(boolean filterUnsupportedRadar) {
            this.filterUnsupportedRadar = filterUnsupportedRadar;
            return this;
        }

        public CategoryConverter build() {
            return new CategoryConverter(this);
        }
    }
}
