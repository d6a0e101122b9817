/*
 * Drives the settings screen after the app is loaded from MockWebServer. open loads the given or
 * sample app JSON, sets debug mode and builds the screen. click presses a preference and returns
 * the activity it started, hidden lists the titles of invisible preferences, and pick and edit
 * change values as a user would. Each test then checks visibility, started intents, toasts or the
 * stored setting.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.push.PushManager;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.OssInfoActivity;
import com.obdaro.android.mln.video.ExoUtils;
import com.obdaro.mlndata.weather.service.WeatherService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

public class SettingsActivityTest extends AppTestBase {
    /**
     * Replaced by every open or reopen; all helpers act on the current screen.
     */
    SettingsActivity activity;
    SettingsFragment fragment;
    /**
     * Set only in versionTapsAndDebug, and edit needs it set first.
     */
    PreferenceFragmentCompat debugMenu;

    void open(String appJson, boolean debugMode) {
        // Clears FileProvider's static cache, so path data resolved for an earlier test's
        // directories is not reused.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The home intent started by loading is discarded, so later reads of started activities
        // see only what settings starts.
        shadowOf(loadApp(appJson == null ? sampleApp() : appJson)).clearNextStartedActivities();
        MLNSession.getExistingInstance(app()).setDebugMode(debugMode);
        reopen();
    }

    /**
     * Rebuilding the screen recomputes visibility that depends on debug mode or app settings.
     */
    void reopen() {
        activity = buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    <T extends Preference> T preference(String key) {
        return fragment.findPreference(key);
    }

    /**
     * Returns null when the click starts nothing, as terms of service does for the bare app.
     */
    Intent click(String key) {
        preference(key).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    String hidden(PreferenceGroup group) {
        String titles = "";
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            // A hidden group contributes only its own title, not its children's; a visible group
            // is searched recursively.
            titles += !child.isVisible() ? child.getTitle() + ","
                    : child instanceof PreferenceGroup ? hidden((PreferenceGroup) child) : "";
        }
        return titles;
    }

    void hides(String titles) {
        assertEquals(titles, hidden(fragment.getPreferenceScreen()));
    }

    static PushManager pushManager() {
        return MobileLocalNews.getPushModule().getPushManager();
    }

    /**
     * topic selects the topic manager, otherwise the weather manager; index is the subscription's
     * position in that manager's list.
     */
    boolean subscribed(boolean topic, int index) {
        return (topic ? pushManager().getTopicManager() : pushManager().getWeatherManager())
                .getAllSubscriptions().get(index).isSubscribed();
    }

    ListView listOf(Intent intent, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return buildActivity(screen, intent).setup().get().findViewById(android.R.id.list);
    }

    Intent email() {
        click("PREFS_FEEDBACK_KEY");
        // The feedback intent appears only after background work, so wait for it; the email itself
        // is carried in the started intent's EXTRA_INTENT.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    void pick(String key, String value, String summary) {
        ListPreference list = preference(key);
        // The value is stored only if the change listener accepts it, as with a real pick, so the
        // summary reflects the listener's decision.
        if (list.callChangeListener(value)) list.setValue(value);
        assertEquals(summary, list.getSummary());
    }

    /**
     * Debug menu keys carry the PREFS_TESTER_ prefix.
     */
    void edit(String key, String value) {
        ((EditTextPreference) debugMenu.findPreference("PREFS_TESTER_" + key)).setText(value);
    }

    @Test
    public void bareAppHidesAndFallsBack() {
        // An app whose only setting is HIDE_BRANDING, opened in debug mode, hides notification,
        // units and development team entries, and its help, terms and feedback fall back.
        open("{\"settings\":{\"HIDE_BRANDING\":\"true\"}}", true);
        hides("Notifications,Temperature Units,Development Team,");
        click("PREFS_HELP");
        assertEquals("Unable to open FAQ Page. Url missing.", getTextOfLatestToast());
        assertNull(click("PREFS_TERMS_OF_SERVICE"));
        // With no SUPPORT_EMAIL in the app JSON, feedback still addresses a fixed recipient.
        assertEquals("help@support.example", email().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void pushOffThenOn() {
        open(null, true);
        // Push starts enabled, so the first click turns it off and disables sound and vibrate, and
        // the second turns them all back on.
        for (boolean enabled : new boolean[]{false, true}) {
            click("ns_news_alerts");
            assertEquals(enabled, pushManager().isPushEnabled());
            for (String key : new String[]{"SOUND", "VIBRATE"})
                assertEquals(enabled, preference("PREFS_SETTINGS_NOTIFICATION_" + key).isEnabled());
        }
    }

    @Test
    public void unitsAndAutoplay() {
        open(null, false);
        // Metric is shown as Celsius and stored as WeatherService.Units.METRIC.
        pick("PREFS_SETTING_WEATHER_UNITS", "METRIC", "Celsius");
        assertEquals(WeatherService.Units.METRIC, Persistence.getWeatherUnits(preferences()));
        pick("cnt_autoplay", "enabled", "Always");
        assertTrue(ExoUtils.getAutoPlay(activity));
    }

    @Test
    public void customizeTopics() {
        open(null, false);
        // The topic subscribed here appears as row 1 checked, and clicking that row unsubscribes
        // it.
        pushManager().getTopicManager().setSubscribed("topic-sports", true);
        ListView list = listOf(click("ns_customize_alerts"), PushCustomizationActivity.class);
        assertEquals(2, list.getCount());
        assertTrue(list.isItemChecked(1));
        shadowOf(list).performItemClick(1);
        assertFalse(subscribed(true, 1));
    }

    @Test
    public void customizeWeather() {
        // An app with only one push-enabled weather channel hides news alerts, sound, vibrate,
        // feedback and the debug menu, and lists the channel for customizing.
        open("{\"weatherChannels\":[{\"id\":\"w\",\"name\":\"W\",\"pushEnabled\":true}]}", false);
        hides("News Alerts,Sound,Vibrate,Send Feedback,Debug Menu,");
        ListView list = listOf(click("ns_customize_alerts"), PushCustomizationActivity.class);
        assertEquals("W", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertTrue(subscribed(false, 0));
    }

    @Test
    public void infoEntriesOpenTheirPages() {
        open(null, false);
        Intent opened = click("ns_system_settings");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(activity.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Splitting on a space before a capital pairs each key suffix with its page name, such as
        // "HELP help".
        for (String keyAndPage : "HELP help TERMS_OF_SERVICE terms PRIVACY_POLICY privacy".split(" (?=[A-Z])"))
            assertEquals("https://www.example.com/" + keyAndPage.split(" ")[1],
                    click("PREFS_" + keyAndPage.split(" ")[0]).getDataString());
        assertEquals("http://www.developer.example", click("PREFS_DEVELOPMENT_TEAM").getDataString());
        ListView list = listOf(click("PREFS_OPEN_SOURCE_SOFTWARE"), OssInfoActivity.class);
        assertEquals("Gson (Apache License 2.0)", list.getItemAtPosition(2));
    }

    @Test
    public void versionTapsAndDebug() {
        open(null, false);
        // Taps 7 to 9 count down with 3, 2 and 1 taps left, tap 10 enables debug mode, and every
        // other tap shows the build info.
        for (int taps = 1; taps <= 11; taps++) {
            click("PREFS_APP_VERSION");
            assertEquals(taps == 10 ? "Debug mode enabled" : taps > 6 && taps < 10 ? (10 - taps) + " taps away from debug mode"
                    : "Built August 01 2019 (build 4908052)", getTextOfLatestToast());
        }
        // Reopened so the entries that debug mode shows are visible; only sound and vibrate stay
        // hidden.
        reopen();
        hides("Sound,Vibrate,");
        debugMenu = (PreferenceFragmentCompat) buildActivity(DebugActivity.class, click("PREFS_DEBUG_MENU_KEY")).setup().get()
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        debugMenu.findPreference("PREFS_TESTER_ENABLE_PROXY").performClick();
        edit("PROXY_HOST", "localhost");
        edit("PROXY_PORT", "8888");
        debugMenu.findPreference("PREFS_TESTER_SHOW_HIDDEN_CONTENT").performClick();
        edit("SEGMENT_OVERRIDE", "42");
        // Host and port entered in the debug menu become the app's proxy address.
        assertEquals("localhost/127.0.0.1:8888", app().getProxy().address().toString());
        assertTrue(Persistence.shouldShowHiddenContent(preferences()));
        assertEquals(42, Persistence.getStableSegmentationId(preferences()));
    }

    @Test
    public void feedbackEmailCarriesDebugTextAndLog() {
        open(null, true);
        Intent email = email();
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(DebugUtils.getDebugTextBlob(activity).toString()));
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached log is the first file in the external logs directory, shared through
        // FileProvider under the uri's own authority.
        assertEquals(FileProvider.getUriForFile(activity, log.getAuthority(), activity.getExternalFilesDir("logs").listFiles()[0]), log);
    }
}
