package com.obdaro.android.mln.session;

import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.app.activity.*;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder.EventEntry;
import com.obdaro.android.mln.session.events.internal.InternalActivityEvent;
import com.obdaro.android.mln.session.google.analytics.*;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Optional;

import io.sentry.Sentry;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.threeten.bp.*;

import timber.log.Timber;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

public class MLNSessionTest extends AppTestBase {
    static final String T = "2020-01-02 03:04:05.678 +0000", END = "Session ended but not submitting analytics to gist";
    MLNSession s;
    List<String> logs = new ArrayList<>();

    ActivityController<MainActivity> go(boolean debug) throws Exception {
        f(MobileLocalNews.class, "clock").set(null, Clock.fixed(Instant.parse("2020-01-02T03:04:05.678Z"), ZoneOffset.UTC));
        loadApp(sampleApp());
        s = MLNSession.getExistingInstance(app());
        s.setDebugMode(debug);
        Sentry.getContext().clearBreadcrumbs();
        Timber.plant(new Timber.Tree() {
            protected void log(int p, String t, String m, Throwable e) {
                logs.add(m);
            }
        });
        return buildActivity(MainActivity.class, next()).setup();
    }

    static Field f(Class<?> c, String n) throws Exception {
        Field f = c.getDeclaredField(n);
        f.setAccessible(true);
        return f;
    }

    static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    List<String> lines() {
        List<String> r = new ArrayList<>();
        for (EventEntry e : s.getDebugEntries()) {
            assertEquals(T, e.time);
            r.add(e.type + " " + e.data);
        }
        return r;
    }

    static List<String> crumbs() {
        return Sentry.getContext().getBreadcrumbs().stream().filter(b -> !"Timber".equals(b.getCategory()))
                .map(b -> b.getMessage()).toList();
    }

    @Test
    public void frontStartsSessionLeavingEndsIt() throws Exception {
        var c = go(true);
        String l = lines().get(1);
        assertTrue(l, l.startsWith("sessionStart Session ") && l.endsWith(" @" + T));
        assertFalse(logs.contains(END));
        c.pause().stop();
        assertTrue(logs.contains(END));
    }

    @Test
    public void activitiesScreensAndEventsAreLogged() throws Exception {
        go(true);
        var c = buildActivity(SettingsActivity.class).setup();
        var p = ((PreferenceFragmentCompat) c.get().getSupportFragmentManager()
                .getFragments().get(0)).findPreference("ns_news_alerts");
        p.callChangeListener(false);
        p.callChangeListener(true);
        c.pause();
        buildActivity(RouterActivity.class, new RouterActivity.IntentBuilder(Instant.EPOCH)
                .setUri(new MlnUri("news"), "T", "A", null, null, null).createIntent(app())).create();
        buildActivity(MainActivity.class, next()).setup();
        String e = "event Category=", v = ",value=null", i = "internalActivity className=", r = "onActivityResumed ";
        assertEquals(asList(i + "SettingsActivity action=onCreate", r + "SettingsActivity", "screen Settings",
                e + "Push,Action=OptOut,Label=2205" + v, e + "Push,Action=OptIn,Label=2205" + v,
                "onActivityPaused SettingsActivity",
                i + "RouterActivity action=onCreate", i + "MainActivity action=onCreate", r + "MainActivity",
                "screen News", e + "Launch,Action=Reason,Label=A :: T" + v), lines().subList(4, 15));
        e = "class com.obdaro.android.mln.app.activity.SettingsActivity ";
        assertTrue(crumbs().containsAll(asList("onCreate from SettingsActivity", e + "resumed", e + "paused",
                "Moved to screen: Settings", "OptOut for Category:Push: Label:2205: Value:null")));
    }

    @Test
    public void debugModeOffRecordsNothing() throws Exception {
        go(false).pause().stop();
        assertEquals(asList(), lines());
        assertEquals(asList(), crumbs());
        assertFalse(logs.contains(END));
    }

    @Test
    public void entriesAreInDebugTextBlob() throws Exception {
        go(true);
        String b = DebugUtils.getDebugTextBlob(app()).toString();
        for (String l : lines()) assertTrue(b, b.contains(T + " " + l + "\n"));
    }

    @Test
    public void recorderCountsAndOrder() throws Exception {
        s = MLNSession.getExistingInstance(app());
        s.setDebugMode(true);
        s.recordEvent(new GoogleAnalyticsEvent("C", "A", "L", Optional.absent()));
        var snap = s.getDebugEntries();
        s.recordEvent(new GoogleAnalyticsEvent("C", "A", "M", Optional.of(5L)));
        s.recordEvent(new GoogleAnalyticsScreen("S"));
        s.recordEvent(new GoogleAnalyticsScreen("S"));
        s.recordEvent(new InternalActivityEvent("AB", "C"));
        s.recordEvent(new InternalActivityEvent("A", "BC"));
        assertEquals(1, ((List<?>) snap).size());
        Object d = f(MLNSession.class, "debugRecorder").get(s);
        for (String k : new String[]{"eventCounts{Category=C,Action=A=2}", "screenCounts{S=2}", "debugCounts{ABC=2}"}) {
            Field m = f(d.getClass(), k.substring(0, k.indexOf('{')));
            assertEquals(k, m.getName() + m.get(d));
        }
    }
}
