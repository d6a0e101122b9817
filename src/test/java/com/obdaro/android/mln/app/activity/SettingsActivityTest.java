package com.obdaro.android.mln.app.activity;

import android.content.Intent;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.preference.*;

import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.debug.*;
import com.obdaro.android.mln.push.*;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.OssInfoActivity;
import com.obdaro.android.mln.video.ExoUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static android.content.Intent.*;
import static android.provider.Settings.*;
import static com.obdaro.android.mln.application.MobileLocalNews.*;
import static com.obdaro.android.mln.application.Persistence.*;
import static com.obdaro.mlndata.weather.service.WeatherService.Units.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

public class SettingsActivityTest extends AppTestBase {
    SettingsActivity a;
    SettingsFragment f;
    android.content.SharedPreferences sp;

    void open(String j, boolean d) {
        try {
            j = j == null ? sampleApp() : j;
        } catch (Exception e) {
            throw new Error(e);
        }
        ReflectionHelpers.<java.util.Map>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(loadApp(j)).clearNextStartedActivities();
        MLNSession.getExistingInstance(app()).setDebugMode(d);
        sp = getSharedPreferences(app());
        reopen();
    }

    void reopen() {
        a = buildActivity(SettingsActivity.class).setup().get();
        f = (SettingsFragment) a.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    <T extends Preference> T p(String k) {
        return f.findPreference(k);
    }

    Intent click(String k) {
        p(k).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    String hidden(PreferenceGroup g) {
        String s = "";
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference q = g.getPreference(i);
            s += !q.isVisible() ? q.getTitle() + "," : q instanceof PreferenceGroup ? hidden((PreferenceGroup) q) : "";
        }
        return s;
    }

    void hides(String t) {
        assertEquals(t, hidden(f.getPreferenceScreen()));
    }

    boolean sub(boolean t, int i) {
        PushManager m = getPushModule().getPushManager();
        return (t ? m.getTopicManager() : m.getWeatherManager()).getAllSubscriptions().get(i).isSubscribed();
    }

    ListView list(Intent i, Class<? extends android.app.Activity> c) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        return buildActivity(c, i).setup().get().findViewById(android.R.id.list);
    }

    Intent email() {
        click("PREFS_FEEDBACK_KEY");
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(EXTRA_INTENT);
    }

    void pick(String k, String v, String s) {
        ListPreference l = p(k);
        if (l.callChangeListener(v)) l.setValue(v);
        assertEquals(s, l.getSummary());
    }

    void edit(PreferenceFragmentCompat d, String k, String v) {
        ((EditTextPreference) d.findPreference("PREFS_TESTER_" + k)).setText(v);
    }

    @Test
    public void opensHidingPerApp() {
        open(null, false);
        hides("Sound,Vibrate,Send Feedback,Debug Menu,");
    }

    @Test
    public void bareApp() {
        open("{\"settings\":{\"HIDE_BRANDING\":\"true\"}}", true);
        hides("Notifications,Temperature Units,Development Team,");
        assertNull(click("PREFS_HELP"));
        assertEquals("Unable to open FAQ Page. Url missing.", getTextOfLatestToast());
        assertNull(click("PREFS_TERMS_OF_SERVICE"));
        assertNull(click("PREFS_PRIVACY_POLICY"));
        assertEquals("help@support.example", email().getStringArrayExtra(EXTRA_EMAIL)[0]);
    }

    @Test
    public void pushOffThenOn() {
        open(null, true);
        SwitchPreference s = p("ns_news_alerts");
        for (boolean on : new boolean[]{false, true}) {
            s.performClick();
            assertEquals(on, getPushModule().getPushManager().isPushEnabled());
            for (String k : new String[]{"SOUND", "VIBRATE"})
                assertEquals(on, p("PREFS_SETTINGS_NOTIFICATION_" + k).isEnabled());
        }
        assertTrue(DebugUtils.getDebugTextBlob(a).toString()
                .matches("(?s).*Action=OptOut.*Action=OptIn.*"));
    }

    @Test
    public void unitsAndAutoplay() {
        open(null, false);
        pick("PREFS_SETTING_WEATHER_UNITS", "METRIC", "Celsius");
        assertEquals(METRIC, getWeatherUnits(sp));
        pick("PREFS_SETTING_WEATHER_UNITS", "IMPERIAL", "Fahrenheit");
        assertEquals(IMPERIAL, getWeatherUnits(sp));
        pick("cnt_autoplay", "enabled", "Always");
        assertTrue(ExoUtils.getAutoPlay(a));
        pick("cnt_autoplay", "wifi_only", "Wi-Fi only");
        pick("cnt_autoplay", "disabled", "Never");
    }

    @Test
    public void customizeTopics() {
        open(null, false);
        getPushModule().getPushManager().getTopicManager().setSubscribed("topic-sports", true);
        ListView l = list(click("ns_customize_alerts"), PushCustomizationActivity.class);
        assertEquals(2, l.getCount());
        assertFalse(l.isItemChecked(0));
        assertTrue(l.isItemChecked(1));
        shadowOf(l).performItemClick(0);
        shadowOf(l).performItemClick(1);
        assertTrue(sub(true, 0));
        assertFalse(sub(true, 1));
    }

    @Test
    public void customizeWeather() {
        open("{\"weatherChannels\":[{\"id\":\"w\",\"name\":\"W\",\"pushEnabled\":true}]}", false);
        hides("News Alerts,Sound,Vibrate,Send Feedback,Debug Menu,");
        ListView l = list(click("ns_customize_alerts"), PushCustomizationActivity.class);
        assertEquals("W", l.getItemAtPosition(0));
        shadowOf(l).performItemClick(0);
        assertTrue(sub(false, 0));
    }

    @Test
    public void infoEntries() {
        open(null, false);
        Intent i = click("ns_system_settings");
        assertEquals(ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(a.getPackageName(), i.getStringExtra(EXTRA_APP_PACKAGE));
        for (String k : "HELP help TERMS_OF_SERVICE terms PRIVACY_POLICY privacy".split(" (?=[A-Z])"))
            assertEquals("https://www.example.com/" + k.split(" ")[1], click("PREFS_" + k.split(" ")[0]).getDataString());
        assertEquals("http://www.developer.example", click("PREFS_DEVELOPMENT_TEAM").getDataString());
        ListView l = list(click("PREFS_OPEN_SOURCE_SOFTWARE"), OssInfoActivity.class);
        assertEquals("Gson (Apache License 2.0)", l.getItemAtPosition(2));
    }

    @Test
    public void versionTapsAndDebug() {
        open(null, false);
        for (int n = 1; n <= 11; n++) {
            click("PREFS_APP_VERSION");
            assertEquals(n == 10 ? "Debug mode enabled" : n > 6 && n < 10 ? (10 - n) + " taps away from debug mode"
                    : "Built August 01 2019 (build 4908052)", getTextOfLatestToast());
        }
        reopen();
        hides("Sound,Vibrate,");
        PreferenceFragmentCompat d = (PreferenceFragmentCompat) buildActivity(DebugActivity.class, click("PREFS_DEBUG_MENU_KEY"))
                .setup().get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        d.findPreference("PREFS_TESTER_ENABLE_PROXY").performClick();
        edit(d, "PROXY_HOST", "localhost");
        edit(d, "PROXY_PORT", "8888");
        d.findPreference("PREFS_TESTER_SHOW_HIDDEN_CONTENT").performClick();
        edit(d, "SEGMENT_OVERRIDE", "42");
        assertEquals("localhost/127.0.0.1:8888", app().getProxy().address().toString());
        assertTrue(shouldShowHiddenContent(sp));
        assertEquals(42, getStableSegmentationId(sp));
    }

    @Test
    public void feedbackEmail() {
        open(null, true);
        Intent e = email();
        assertEquals("support@example.com", e.getStringArrayExtra(EXTRA_EMAIL)[0]);
        assertTrue(e.getStringExtra(EXTRA_TEXT).endsWith(DebugUtils.getDebugTextBlob(a).toString()));
        android.net.Uri u = e.getParcelableExtra(EXTRA_STREAM);
        assertEquals(FileProvider.getUriForFile(a, u.getAuthority(), a.getExternalFilesDir("logs").listFiles()[0]), u);
    }
}
