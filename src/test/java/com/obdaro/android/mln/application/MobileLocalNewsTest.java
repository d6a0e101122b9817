package com.obdaro.android.mln.application;

import com.obdaro.android.mln.AppTestBase;
import com.obdaro.mlndata.network.util.OkUserAgent;
import com.squareup.picasso.Picasso;
import okhttp3.mockwebserver.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import static com.obdaro.android.mln.application.MobileLocalNews.*;
import static com.obdaro.android.mln.application.Persistence.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;

public class MobileLocalNewsTest extends AppTestBase {

    private String load() throws Exception {
        server.enqueue(new MockResponse().setBody(sampleApp()));
        var n = app().updateAppSettings().materialize().toBlocking().first();
        if (n.isOnError()) return "error";
        String s = "";
        for (var c : n.getValue().getCategories()) s += c.getId() + c.getSubcategories().size() + " ";
        return s + n.getValue().getSettingForKey("SUPPORT_EMAIL").get();
    }

    @Test
    public void onCreate() {
        assertEquals("2205", getAppId());
        int seg = getStableSegmentId();
        var c = app().buildHttpClient().build();
        assertTrue(c.interceptors().get(0) instanceof OkUserAgent);
        assertEquals(20971520, c.cache().maxSize());
        assertNull(c.proxy());
        app().setAppId("77");
        ShadowBuild.setModel("Pixel 7 Pro (ABCDEFGHIJKLMNOPQRSTUVW)");
        var p = getSharedPreferences(app());
        p.edit().putBoolean("PREFS_TESTER_ENABLE_PROXY", true).putString("PREFS_TESTER_PROXY_HOST", "localhost").apply();
        assertThrows(NullPointerException.class, app()::onCreate);
        p.edit().putString("PREFS_TESTER_PROXY_PORT", "88").apply();
        setStaticField(Picasso.class, "singleton", null);
        app().onCreate();
        assertEquals("77", getAppId());
        assertEquals("Pixel7ProABCDEFGHIJKLMNOPQRSTU", getPhoneModel());
        assertEquals(seg, getStableSegmentId());
        assertEquals("HTTP @ localhost/127.0.0.1:88", app().buildHttpClient().build().proxy().toString());
        assertSame(getField(app(), "httpClient"),
                getField(getField(getField(Picasso.get(), "dispatcher"), "downloader"), "client"));
    }

    @Test
    public void updateAppSettings() throws Exception {
        assertEquals("news3 video2 weather1 web2 support@example.com", load());
        var r = server.takeRequest();
        assertEquals("/apps/2205?platform=android MobileLocalNews/v4.33.3.4 (Android 15; AppId 2205)",
                r.getPath() + " " + r.getHeader("User-Agent"));
        getSharedPreferences(app()).edit().putBoolean(PREF_SHOW_HIDDEN_CONTENT, true).apply();
        assertEquals("news4 video2 weather1 web2 elections1 contests1 support@example.com", load());
        server.shutdown();
        assertEquals("error", load());
    }

    @Test
    public void setAppIdAndUuid() throws Exception {
        loadApp(sampleApp());
        var p = getSharedPreferences(app());
        p.edit().putString(PREF_SEGMENT_OVERRIDE, "777").apply();
        app().setAppId("77");
        assertFalse(isLoadingComplete());
        assertThrows(NullPointerException.class, MobileLocalNews::getContentRetriever);
        assertNotEquals(777, getStableSegmentationId(p));
        p.edit().putString(PREF_SEGMENT_OVERRIDE, "777").apply();
        app().setAppId("77");
        assertEquals(777, getStableSegmentationId(p));
        assertEquals(getUUID(app()), getUUID(app()));
    }
}
