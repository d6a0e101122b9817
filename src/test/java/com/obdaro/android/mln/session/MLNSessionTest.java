/*
 * Checks what the session records in debug mode. openHome fixes the app clock, loads the app, sets
 * debug mode, clears Sentry breadcrumbs, plants a Timber tree that captures messages and opens the
 * home MainActivity. lines reads the debug entries as type and data, asserting each carries the
 * fixed time, and breadcrumbs lists Sentry breadcrumbs except Timber's. Tests compare these with
 * lifecycle calls, screens, push events and session start and end.
 */
package com.obdaro.android.mln.session;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.app.activity.MainActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder.EventEntry;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.threeten.bp.Clock;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;

import timber.log.Timber;

import static java.util.Arrays.asList;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

public class MLNSessionTest extends AppTestBase {
    /**
     * CLOCK_TIME is how the fixed clock in openHome appears in entries; NOT_POSTED is the message
     * logged when a session ends.
     */
    static final String CLOCK_TIME = "2020-01-02 03:04:05.678 +0000",
            NOT_POSTED = "Session ended but not submitting analytics to gist";
    MLNSession session;
    List<String> logs = new ArrayList<>();

    ActivityController<MainActivity> openHome(boolean debugMode) {
        // Fixed before loading so every entry gets the same timestamp.
        ReflectionHelpers.setStaticField(MobileLocalNews.class, "clock",
                Clock.fixed(Instant.parse("2020-01-02T03:04:05.678Z"), ZoneOffset.UTC));
        loadApp(sampleApp());
        session = MLNSession.getExistingInstance(app());
        session.setDebugMode(debugMode);
        // Cleared after loading so breadcrumbs from the load are not counted.
        Sentry.getContext().clearBreadcrumbs();
        Timber.plant(new Timber.Tree() {
            protected void log(int priority, String tag, String message, Throwable throwable) {
                logs.add(message);
            }
        });
        // Builds the home screen that loading started.
        return buildActivity(MainActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
    }

    List<String> lines() {
        List<String> logged = new ArrayList<>();
        for (EventEntry entry : session.getDebugEntries()) {
            assertEquals(CLOCK_TIME, entry.time);
            logged.add(entry.type + " " + entry.data);
        }
        return logged;
    }

    static List<String> breadcrumbs() {
        // Breadcrumbs in the Timber category are left out, so only session events are compared.
        return Sentry.getContext().getBreadcrumbs().stream().filter(crumb -> !"Timber".equals(crumb.getCategory()))
                .map(crumb -> crumb.getMessage()).toList();
    }

    @Test
    public void frontStartsSessionLeavingEndsIt() {
        ActivityController<MainActivity> home = openHome(true);
        // Entry 1 is the session start, ending with " @" and the fixed time.
        String start = lines().get(1);
        assertTrue(start, start.startsWith("sessionStart Session ") && start.endsWith(" @" + CLOCK_TIME));
        assertFalse(logs.contains(NOT_POSTED));
        // Pausing and stopping the only activity ends the session and logs NOT_POSTED.
        home.pause().stop();
        assertTrue(logs.contains(NOT_POSTED));
    }

    @Test
    public void activitiesScreensAndEventsAreLogged() {
        openHome(true);
        ActivityController<SettingsActivity> settings = buildActivity(SettingsActivity.class).setup();
        Preference pushSwitch = ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .getFragments().get(0)).findPreference("ns_news_alerts");
        // Calling the change listener directly records OptOut and then OptIn without a click on
        // the switch.
        pushSwitch.callChangeListener(false);
        pushSwitch.callChangeListener(true);
        settings.pause();
        // Entries 4 to 9 follow settings in order: create, resume, screen, the two push events and
        // pause.
        assertEquals(asList("internalActivity className=SettingsActivity action=onCreate", "onActivityResumed SettingsActivity",
                "screen Settings", "event Category=Push,Action=OptOut,Label=2205,value=null",
                "event Category=Push,Action=OptIn,Label=2205,value=null", "onActivityPaused SettingsActivity"), lines().subList(4, 10));
        String settingsClass = "class com.obdaro.android.mln.app.activity.SettingsActivity ";
        assertTrue(breadcrumbs().containsAll(asList("onCreate from SettingsActivity", settingsClass + "resumed",
                settingsClass + "paused", "Moved to screen: Settings", "OptOut for Category:Push: Label:2205: Value:null")));
    }

    @Test
    public void debugModeOffRecordsNothing() {
        // With debug mode off there are no entries or breadcrumbs, and ending the session logs
        // nothing.
        openHome(false).pause().stop();
        assertEquals(asList(), lines());
        assertEquals(asList(), breadcrumbs());
        assertFalse(logs.contains(NOT_POSTED));
    }

    @Test
    public void entriesAreInDebugTextBlob() {
        openHome(true);
        String blob = DebugUtils.getDebugTextBlob(app()).toString();
        // Each entry appears in the blob as time, a space, the line and a newline.
        for (String line : lines()) assertTrue(blob, blob.contains(CLOCK_TIME + " " + line + "\n"));
    }

    @Test
    public void debugEntriesAreASnapshot() {
        // No app is loaded; recordEvent works on the bare session.
        session = MLNSession.getExistingInstance(app());
        session.setDebugMode(true);
        session.recordEvent(new GoogleAnalyticsScreen("S"));
        Iterable<EventEntry> snapshot = session.getDebugEntries();
        session.recordEvent(new GoogleAnalyticsScreen("S"));
        // The snapshot keeps its single entry after a second event is recorded.
        assertEquals(1, ((List<?>) snapshot).size());
    }
}
