package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.widget.*;
import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.R;
import com.obdaro.mlndata.content.uri.MlnUri;
import io.sentry.Sentry;
import okhttp3.mockwebserver.MockResponse;
import org.junit.Test;

import static com.obdaro.android.mln.application.MobileLocalNews.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private static Activity next(Activity a, Class<? extends Activity> c) {
        var i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return buildActivity(c, i).setup().get();
    }

    private static Activity main(String id) {
        return buildActivity(MainActivity.class, MainActivity.newIntent(app(), new MlnUri(id))).setup().get();
    }

    private static String shown(Activity a) {
        Adapter ad = ((ListView) a.findViewById(R.id.main_list)).getAdapter();
        String s = "";
        for (int i = 0; i < ad.getCount(); i++) s += ad.getItem(i) + ",";
        return s;
    }

    @Test
    public void loadingActivity() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        TextView t = buildActivity(LoadingActivity.class, LoadingActivity.newIntent(app(), null)).setup().get()
                .findViewById(R.id.loading_message);
        idleUntil(() -> t.getText().toString().endsWith("HTTP 404"));
        Activity l = loadApp(sampleApp());
        getWeatherModule();
        getPushModule();
        getAdModule();
        assertEquals(getUUID(app()), Sentry.getContext().getUser().getId());
        assertEquals("News,Video,Weather,Community,", shown(next(l, MainActivity.class)));
    }

    @Test
    public void mainActivity() throws Exception {
        server.enqueue(new MockResponse().setBody(sampleApp()));
        Activity l = next(main("news"), LoadingActivity.class);
        idleUntil(() -> isLoadingComplete());
        Activity c = next(l, MainActivity.class);
        assertEquals("Local,Sports,Business,", shown(c));
        shadowOf(c).clickMenuItem(R.id.menu_settings);
        next(c, SettingsActivity.class);
        c = main("nope");
        assertTrue(c.findViewById(R.id.main_empty).isShown() && shown(c).isEmpty());
    }
}
