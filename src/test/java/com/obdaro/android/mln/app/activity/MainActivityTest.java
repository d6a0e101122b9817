/*
 * Exercises the loading and main screens against MockWebServer. next asserts which screen an
 * activity started and builds it, main opens MainActivity on a category id, and listed joins the
 * main list's items so a whole list can be compared as one string.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;
import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.uri.MlnUri;
import okhttp3.mockwebserver.MockResponse;
import org.junit.Test;

import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * getNextStartedActivity removes the intent it returns, so each started intent can be followed
     * only once.
     */
    private static Activity next(Activity from, Class<? extends Activity> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return buildActivity(screen, started).setup().get();
    }

    private static Activity main(String categoryId) {
        return buildActivity(MainActivity.class, MainActivity.newIntent(app(), new MlnUri(categoryId))).setup().get();
    }

    private static String listed(Activity activity) {
        Adapter adapter = ((ListView) activity.findViewById(R.id.main_list)).getAdapter();
        String items = "";
        // Every item is followed by a comma, as in "a,b,", so an empty list gives an empty string.
        for (int i = 0; i < adapter.getCount(); i++) items += adapter.getItem(i) + ",";
        return items;
    }

    @Test
    public void loadingShowsErrorThenOpensHome() {
        // A 404 first makes loading show an error ending in HTTP 404. loadApp then queues the
        // sample app, and home must list the top categories.
        server.enqueue(new MockResponse().setResponseCode(404));
        TextView message = buildActivity(LoadingActivity.class, LoadingActivity.newIntent(app(), null)).setup().get()
                .findViewById(R.id.loading_message);
        idleUntil(() -> message.getText().toString().endsWith("HTTP 404"));
        Activity loading = loadApp(sampleApp());
        MobileLocalNews.getAdModule();
        assertEquals("News,Video,Weather,Community,", listed(next(loading, MainActivity.class)));
    }

    @Test
    public void categoryLoadsFirstThenListsAndOpensSettings() {
        // Queued before main is opened. The assertion in next shows that MainActivity on an
        // unloaded app starts LoadingActivity, which consumes this answer.
        server.enqueue(new MockResponse().setBody(sampleApp()));
        Activity loading = next(main("news"), LoadingActivity.class);
        idleUntil(MobileLocalNews::isLoadingComplete);
        Activity screen = next(loading, MainActivity.class);
        assertEquals("Local,Sports,Business,", listed(screen));
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        next(screen, SettingsActivity.class);
        // An unknown category id shows the empty view and lists nothing.
        screen = main("nope");
        assertTrue(screen.findViewById(R.id.main_empty).isShown() && listed(screen).isEmpty());
    }
}
