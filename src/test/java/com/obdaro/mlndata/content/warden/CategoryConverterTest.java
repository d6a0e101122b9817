package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.impl.Category;
import org.junit.Test;

import static com.obdaro.android.tools.data.DataUtils.gson;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class CategoryConverterTest {

    private static String run(CategoryConverter.Builder b) {
        String s = "";
        for (var c : b.build().convert(asList(gson().fromJson("[{id:a,type:news,subcategories:[{id:1,dead:true},"
                + "{id:2,type:radar},{id:3,type:x},{id:4,deviceTypes:[ios]},{id:5,type:web,deviceTypes:[ios,android]}]},"
                + "{id:b,type:radar,subcategories:[{id:6,type:web}]},{id:c,dead:true,subcategories:[{id:7}]},"
                + "{id:d,type:x,subcategories:[{id:8}]},{id:e,deviceTypes:[ios],subcategories:[{id:0}]},"
                + "{id:f,subcategories:[{id:9,dead:true}]}]", Category[].class)))) {
            s += " " + c.getId();
            for (var k : c.getSubcategories()) s += k.getId();
        }
        return s.trim();
    }

    @Test
    public void filterRules() {
        var b = new CategoryConverter.Builder();
        assertEquals("a12345 b6 c7 d8 e0 f9", run(b));
        assertEquals("a2345 b6 d8 e0 f", run(b.filterDead(true)));
        assertEquals("a2345 b6 d8 e0", run(b.filterEmpty(true)));
        assertEquals("a235 b6 d8", run(b.filterDeviceTypes("android")));
        assertEquals("a25 b6", run(b.filterUnknown(true)));
        assertEquals("a5", run(b.filterUnsupportedRadar(true)));
    }
}
