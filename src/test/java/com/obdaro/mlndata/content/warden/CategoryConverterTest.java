/*
 * Checks that each CategoryConverter.Builder filter removes its own kind of categories and
 * subcategories from a fixed tree. The same builder is reused, so every assertion adds one filter
 * to those before it. converted() parses lenient JSON with unquoted names, runs the converter, and
 * writes each top-level id followed by its subcategory ids, with spaces between top-level
 * categories.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.impl.Category;
import org.junit.Test;

import static com.obdaro.android.tools.data.DataUtils.gson;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class CategoryConverterTest {

    private static String converted(CategoryConverter.Builder builder) {
        String ids = "";
        for (Category category : builder.build().convert(asList(gson().fromJson("[{id:a,type:news,subcategories:[{id:1,dead:true},"
                + "{id:2,type:radar},{id:3,type:x},{id:4,deviceTypes:[ios]},{id:5,type:web,deviceTypes:[ios,android]}]},"
                + "{id:b,type:radar,subcategories:[{id:6,type:web}]},{id:c,dead:true,subcategories:[{id:7}]},"
                + "{id:d,type:x,subcategories:[{id:8}]},{id:e,deviceTypes:[ios],subcategories:[{id:0}]},"
                + "{id:f,subcategories:[{id:9,dead:true}]}]", Category[].class)))) {
            ids += " " + category.getId();
            for (Category subcategory : category.getSubcategories()) ids += subcategory.getId();
        }
        return ids.trim();
    }

    @Test
    public void eachFilterDropsItsCategories() {
        CategoryConverter.Builder builder = new CategoryConverter.Builder();
        // With no filters every item stays, so "a12345" is category a with subcategories 1 to 5.
        assertEquals("a12345 b6 c7 d8 e0 f9", converted(builder));
        // Dead filtering drops subcategory 1, all of c along with its child, and 9, which leaves f
        // empty but still listed.
        assertEquals("a2345 b6 d8 e0 f", converted(builder.filterDead(true)));
        assertEquals("a2345 b6 d8 e0", converted(builder.filterEmpty(true)));
        // Only ios-only entries (4 and e) go; 5 lists android and entries with no deviceTypes
        // stay.
        assertEquals("a235 b6 d8", converted(builder.filterDeviceTypes("android")));
        assertEquals("a25 b6", converted(builder.filterUnknown(true)));
        // Unknown type x removed 3 and d; radar now removes 2 and all of b, including its web
        // child 6.
        assertEquals("a5", converted(builder.filterUnsupportedRadar(true)));
    }
}
