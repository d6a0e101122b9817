/*
 * Tracks foreground sessions from activity lifecycle callbacks and passes analytics events to a
 * debug recorder. getExistingInstance creates the single instance and registers it with the
 * Application. From then on, onActivityStarted opens a session when none is open, and
 * onActivityStopped closes it once the last started activity stops. Debug mode is a
 * SharedPreferences flag that is read on every use, and recordEvent drops every event while it is
 * off.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.internal.InternalActivityEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

import org.threeten.bp.ZonedDateTime;

import timber.log.Timber;

/**
 * The app's one analytics session. A session runs while any activity is started; activity
 * changes and recorded events go to a DebugEventRecorder while debug mode is on.
 */
public class MLNSession implements Application.ActivityLifecycleCallbacks {

    private static final String PREF_DEBUG_MODE = "MLNSession.DEBUG_MODE";
    private static MLNSession instance;
    /**
     * A one-shot static flag: recordNextLaunchReason sets it and the next onActivityResumed clears
     * it.
     */
    private static boolean recordNextLaunchReason = false;

    private final Context context;
    /**
     * One recorder serves the instance's whole life and is used across every session.
     */
    private final DebugEventRecorder debugRecorder = new DebugEventRecorder(MobileLocalNews.getClock());
    // Activities started and not yet stopped; stops of ones started before registration are ignored.
    private final Set<Activity> startedActivities = Sets.newIdentityHashSet();
    /**
     * Null between sessions. The first start sets it and the last stop clears it.
     */
    private ReadableSessionInfo sessionInfo;

    private MLNSession(Context context) {
        this.context = context;
    }

    public static MLNSession getExistingInstance(Context context) {
        if (instance == null) {
            // The Application is kept rather than the given context, so the singleton holds no
            // activity. Activities started before this call are missing from startedActivities.
            Application application = (Application) context.getApplicationContext();
            instance = new MLNSession(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static void recordNextLaunchReason() {
        recordNextLaunchReason = true;
    }

    public static void configureSentry(Context context) {
        // A SENTRY_DSN setting from the content server wins, and the build's debug DSN is the
        // fallback.
        String dsn = MobileLocalNews.getSettingRetriever().getSettingForKey("SENTRY_DSN")
                .or(BuildConfig.DEBUG_SENTRY_DSN);
        SentryManager.configureSentry(context, dsn, Looper.getMainLooper().getThread());
    }

    public boolean inDebugMode() {
        return MobileLocalNews.getSharedPreferences(context).getBoolean(PREF_DEBUG_MODE, false);
    }

    public void setDebugMode(boolean debugMode) {
        Timber.i("Debug mode %s", debugMode ? "on" : "off");
        MobileLocalNews.getSharedPreferences(context).edit().putBoolean(PREF_DEBUG_MODE, debugMode).apply();
    }

    public void recordEvent(Event event) {
        if (inDebugMode()) {
            debugRecorder.onEvent(event);
        }
    }

    public Iterable<DebugEventRecorder.EventEntry> getDebugEntries() {
        return debugRecorder.getEntries();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        recordEvent(new InternalActivityEvent(activity.getClass().getSimpleName(), "onCreate"));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A new id and start time are made only when no session is open, so later starts join the
        // current session.
        if (sessionInfo == null) {
            sessionInfo = new ReadableSessionInfo(UUID.randomUUID().toString(),
                    ZonedDateTime.now(MobileLocalNews.getClock()));
            Timber.d("Session %s started", sessionInfo.getSessionId());
            if (inDebugMode()) {
                debugRecorder.startSession(activity, MobileLocalNews.getAppId(), "debug", sessionInfo);
            }
        }
        // This is an identity set, so starting the same activity again counts it only once.
        startedActivities.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (inDebugMode()) {
            debugRecorder.onActivityResumed(activity);
        }
        // String.valueOf turns a null title into the text null.
        recordEvent(new GoogleAnalyticsScreen(String.valueOf(activity.getTitle())));
        // The flag is cleared before the intent is read, so only one resume consumes it, even when
        // no reason is found.
        if (recordNextLaunchReason) {
            recordNextLaunchReason = false;
            String reason = RouterActivity.getLaunchReason(activity.getIntent());
            if (reason != null) {
                recordEvent(new GoogleAnalyticsEvent("Launch", "Reason", reason, Optional.<Long>absent()));
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (inDebugMode()) {
            debugRecorder.onActivityPaused(activity);
        }
    }

    /**
     * The session ends only when this stop empties the set. For example, if A and B are started
     * and A stops, B remains and the session goes on; when B then stops, the set is empty and the
     * session ends. A stop of an activity that was never added fails the remove and changes
     * nothing.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        // A configuration change restarts the activity at once, so the session carries on.
        if (startedActivities.remove(activity) && startedActivities.isEmpty()
                && !activity.isChangingConfigurations()) {
            Timber.d("Session %s ended", sessionInfo.getSessionId());
            if (inDebugMode()) {
                debugRecorder.endSession(activity, sessionInfo);
            }
            sessionInfo = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
