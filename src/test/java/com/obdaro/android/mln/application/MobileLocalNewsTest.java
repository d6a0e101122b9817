/*
 * Covers the application class: the app id, phone model, stable segment id, OkHttp client and
 * Picasso wiring set up by onCreate, updateAppSettings against MockWebServer, and what setAppId
 * clears. load queues the sample app, runs updateAppSettings to its first notification and
 * summarises each category's id with its subcategory count, followed by the support email.
 */
package com.obdaro.android.mln.application;

import com.obdaro.android.mln.AppTestBase;
import com.obdaro.mlndata.content.impl.Category;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.util.OkUserAgent;
import com.squareup.picasso.Picasso;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import rx.Notification;

import static org.robolectric.util.ReflectionHelpers.getField;

public class MobileLocalNewsTest extends AppTestBase {

    private String load() {
        server.enqueue(new MockResponse().setBody(sampleApp()));
        // materialize turns a failure into a value, so a failed fetch makes load return "error"
        // instead of throwing.
        Notification<ContentWarden> loaded = app().updateAppSettings().materialize().toBlocking().first();
        if (loaded.isOnError()) return "error";
        String summary = "";
        for (Category category : loaded.getValue().getCategories()) summary += category.getId() + category.getSubcategories().size() + " ";
        return summary + loaded.getValue().getSettingForKey("SUPPORT_EMAIL").get();
    }

    @Test
    public void onCreateSetsUpClientProxyAndPicasso() {
        assertEquals("2205", MobileLocalNews.getAppId());
        int segmentId = MobileLocalNews.getStableSegmentId();
        // Built again after onCreate below, so the proxy settings in effect at that time show.
        OkHttpClient client = app().buildHttpClient().build();
        assertTrue(client.interceptors().get(0) instanceof OkUserAgent);
        // 20971520 bytes is a 20 MiB cache (20 × 1024 × 1024).
        assertEquals(20971520, client.cache().maxSize());
        assertNull(client.proxy());
        app().setAppId("77");
        ShadowBuild.setModel("Pixel 7 Pro (ABCDEFGHIJKLMNOPQRSTUVW)");
        // A proxy enabled with a host but no port makes onCreate throw NullPointerException.
        preferences().edit().putBoolean("PREFS_TESTER_ENABLE_PROXY", true).putString("PREFS_TESTER_PROXY_HOST", "localhost").apply();
        assertThrows(NullPointerException.class, app()::onCreate);
        preferences().edit().putString("PREFS_TESTER_PROXY_PORT", "88").apply();
        // Picasso's singleton is cleared so onCreate can install a new one that shares the rebuilt
        // client.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        app().onCreate();
        assertEquals("77", MobileLocalNews.getAppId());
        // The model loses spaces and punctuation and is cut to 30 characters: nine from the name
        // plus 21 letters.
        assertEquals("Pixel7ProABCDEFGHIJKLMNOPQRSTU", MobileLocalNews.getPhoneModel());
        // The stable segment id survives onCreate and the app id change.
        assertEquals(segmentId, MobileLocalNews.getStableSegmentId());
        assertEquals("HTTP @ localhost/127.0.0.1:88", app().buildHttpClient().build().proxy().toString());
        assertSame(getField(app(), "httpClient"),
                getField(getField(getField(Picasso.get(), "dispatcher"), "downloader"), "client"));
    }

    @Test
    public void updateAppSettingsFiltersOrFails() throws Exception {
        // Hidden categories are filtered out by default: news lists 3 subcategories here and 4
        // once hidden content is shown, and elections and contests appear.
        assertEquals("news3 video2 weather1 web2 support@example.com", load());
        RecordedRequest request = server.takeRequest();
        // The request path carries the app id and platform, and the User-Agent comes from
        // OkUserAgent.
        assertEquals("/apps/2205?platform=android MobileLocalNews/v4.33.3.4 (Android 15; AppId 2205)",
                request.getPath() + " " + request.getHeader("User-Agent"));
        preferences().edit().putBoolean(Persistence.PREF_SHOW_HIDDEN_CONTENT, true).apply();
        assertEquals("news4 video2 weather1 web2 elections1 contests1 support@example.com", load());
        server.shutdown();
        // With the server stopped the fetch fails, so load reports error.
        assertEquals("error", load());
    }

    @Test
    public void setAppIdClearsOverridesOnlyForNewId() {
        loadApp(sampleApp());
        preferences().edit().putString(Persistence.PREF_SEGMENT_OVERRIDE, "777").apply();
        // A new app id clears loading, the content retriever and the segment override.
        app().setAppId("77");
        assertFalse(MobileLocalNews.isLoadingComplete());
        assertThrows(NullPointerException.class, MobileLocalNews::getContentRetriever);
        assertNotEquals(777, Persistence.getStableSegmentationId(preferences()));
        preferences().edit().putString(Persistence.PREF_SEGMENT_OVERRIDE, "777").apply();
        // Setting the same id again keeps the override.
        app().setAppId("77");
        assertEquals(777, Persistence.getStableSegmentationId(preferences()));
        // getUUID returns the same value on repeated calls.
        assertEquals(MobileLocalNews.getUUID(app()), MobileLocalNews.getUUID(app()));
    }
}
