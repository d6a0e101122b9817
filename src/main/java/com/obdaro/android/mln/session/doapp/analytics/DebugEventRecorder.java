/*
 * Records a debug trail of the session: activity pause and resume callbacks, analytics events,
 * screen changes and internal-activity events each write a Timber log line and append a
 * timestamped EventEntry to an in-memory list, and most of them also add a Sentry breadcrumb.
 * Events, screens and internal activities also raise per-key counters in three maps. startSession
 * appends a start entry. When posting is enabled, endSession appends an end entry, bundles the
 * entries and the count maps (sorted by count) into a Summary, posts it as JSON to a gist, and on
 * success opens a send intent carrying the link.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.GistUtils;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.internal.InternalActivityEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.gson.annotations.Expose;

import io.sentry.event.Breadcrumb;
import io.sentry.event.BreadcrumbBuilder;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.Clock;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * No method here clears the entries or counters, so they build up for as long as one instance
 * lives.
 */
public class DebugEventRecorder extends BaseEventRecorder {

    public static final String EVENT_TYPE_SCREEN = "screen";
    public static final String EVENT_TYPE_EVENT = "event";
    public static final String EVENT_TYPE_ACTIVITY_PAUSE = "onActivityPaused";
    public static final String EVENT_TYPE_ACTIVITY_RESUME = "onActivityResumed";
    public static final String EVENT_TYPE_INTERNAL_ACTIVITY = "internalActivity";
    /**
     * Used for every entry time and for the start and end messages; SSS keeps milliseconds and Z
     * appends the numeric zone offset.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
    /**
     * endSession checks this first; while it is false, ending a session only logs a line, and
     * nothing is summarised or posted.
     */
    private final boolean sendToGist = false;

    /**
     * Grows by one entry per recorded call, in call order; the summary uses this list directly and
     * getEntries copies it.
     */
    private List<EventEntry> entries = Lists.newArrayList();
    /**
     * Keyed by category and action only, so events that differ only in label or value share one
     * count.
     */
    private Map<String, Integer> eventCounts = Maps.newHashMap();
    private Map<String, Integer> screenCounts = Maps.newHashMap();
    private Map<String, Integer> debugCounts = Maps.newHashMap();
    /**
     * Kept so that a later endSession can unsubscribe a post that is still pending before starting
     * a new one.
     */
    private Subscription endSessionSubscription;
    /**
     * Injected so entry times can be controlled; the Sentry breadcrumbs still stamp themselves
     * with new Date().
     */
    private Clock clock;

    public DebugEventRecorder(Clock clock) {
        this.clock = clock;
    }

    private void addEntry(String type, String data) {
        entries.add(new EventEntry(
                FORMATTER.format(ZonedDateTime.now(clock)),
                type,
                data
        ));
    }

    /**
     * Unlike the other recorders, this adds no breadcrumb and no count, only a log line and an
     * entry.
     */
    public void onCrash() {
        Timber.d("%s: %s", EVENT_TYPE_EVENT, "Application Crashed");
        addEntry(EVENT_TYPE_EVENT, "Application Crashed");
    }

    @Override
    public void onActivityPaused(@NotNull Activity activity) {
        Timber.d(" %s: %s", EVENT_TYPE_ACTIVITY_PAUSE, activity.getClass());
        // The breadcrumb message uses Class.toString, giving text like "class com.x.MainActivity
        // paused", while the entry below stores only the simple name.
        SentryManager.addBreadcrumb(new BreadcrumbBuilder().setLevel(Breadcrumb.Level.DEBUG)
                .setMessage(activity.getClass() + " paused")
                .setCategory("Activity Paused")
                .setType(Breadcrumb.Type.NAVIGATION)
                .setTimestamp(new Date())
                .build());
        addEntry(EVENT_TYPE_ACTIVITY_PAUSE, activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(@NotNull Activity activity) {
        Timber.d("%s: %s", EVENT_TYPE_ACTIVITY_RESUME, activity.getClass());
        SentryManager.addBreadcrumb(new BreadcrumbBuilder().setLevel(Breadcrumb.Level.DEBUG)
                .setMessage(activity.getClass() + " resumed")
                .setCategory("Activity Resumed")
                .setType(Breadcrumb.Type.NAVIGATION)
                .setTimestamp(new Date())
                .build());
        addEntry(EVENT_TYPE_ACTIVITY_RESUME, activity.getClass().getSimpleName());
    }

    /**
     * The checks are separate ifs, not else-if, so an event that is an instance of more than one
     * of these types is recorded once for each; any other Event is ignored.
     */
    @Override
    public void onEvent(@NotNull Event event) {
        if (event instanceof GoogleAnalyticsEvent) {
            final GoogleAnalyticsEvent googleEvent = (GoogleAnalyticsEvent) event;
            recordEvent(
                    googleEvent.getEventCategory(),
                    googleEvent.getEventAction(),
                    googleEvent.getEventLabel(),
                    googleEvent.getEventValue());
        }
        if (event instanceof GoogleAnalyticsScreen) {
            final GoogleAnalyticsScreen googleScreen = (GoogleAnalyticsScreen) event;
            recordScreenChange(googleScreen.getScreenName());
        }
        if (event instanceof InternalActivityEvent) {
            final InternalActivityEvent internalActivityEvent = (InternalActivityEvent) event;
            recordDebug(internalActivityEvent.className, internalActivityEvent.action);
        }
    }

    private void recordScreenChange(String screenName) {
        Timber.d("onScreenChange: " + screenName);
        SentryManager.addBreadcrumb(new BreadcrumbBuilder().setLevel(Breadcrumb.Level.DEBUG)
                .setMessage("Moved to screen: " + screenName)
                .setCategory("ScreenChange")
                .setType(Breadcrumb.Type.NAVIGATION)
                .setTimestamp(new Date())
                .build());

        addEntry(EVENT_TYPE_SCREEN, screenName);
        // A missing key starts at 1, and otherwise the stored count goes up by one, so a third
        // visit to screen "Home" turns 2 into 3.
        final Integer count = screenCounts.get(screenName);
        screenCounts.put(
                screenName,
                (count == null) ? 1 : count + 1);

    }

    /**
     * An absent value prints as "null" in the log, the breadcrumb and the entry, because each one
     * goes through orNull.
     */
    private void recordEvent(String category, String action, String label, Optional<Long> value) {
        Timber.d("onEvent: Category=%s, Action=%s, Label=%s, Value=%s", category, action, label,
                value.orNull());
        SentryManager.addBreadcrumb(new BreadcrumbBuilder().setLevel(Breadcrumb.Level.DEBUG)
                .setMessage(action + " for Category:" + category + ": Label:" + label + ": Value:" + value
                        .orNull())
                .setCategory(action)
                .setType(Breadcrumb.Type.USER)
                .setTimestamp(new Date())
                .build());
        addEntry(EVENT_TYPE_EVENT, "Category=" + category + ",Action=" + action + ",Label=" + label
                + ",value=" + value.orNull());
        // The count key leaves out label and value, e.g. "Category=Video,Action=Play".
        final Integer count = eventCounts.get("Category=" + category + ",Action=" + action);
        eventCounts.put(
                "Category=" + category + ",Action=" + action,
                (count == null) ? 1 : count + 1);
    }

    private void recordDebug(String className, String action) {
        // Locale.US keeps the text independent of the device locale; the same string is logged and
        // also stored as the entry data.
        final String format = String.format(Locale.US, "className=%s action=%s", className, action);
        Timber.v("internalActivity: %s" , format);
        Timber.v("internalActivity: " + format);
        SentryManager.addBreadcrumb(new BreadcrumbBuilder().setLevel(Breadcrumb.Level.DEBUG)
                .setMessage(action + " from " + className)
                .setCategory("InternalActivity")
                .setType(Breadcrumb.Type.NAVIGATION)
                .setTimestamp(new Date())
                .build());
        addEntry(EVENT_TYPE_INTERNAL_ACTIVITY, format);
        // The key joins className and action with no separator, so className "Feed" with action
        // "open" counts under "Feedopen".
        final String key = className + action;
        final Integer count = this.debugCounts.get(key);
        this.debugCounts.put(
                key,
                (count == null) ? 1 : count + 1);
    }

    @Override
    public void endSession(
            @NotNull Context context,
            ReadableSessionInfo readableSessionInfo) {
        if (!sendToGist) {
            Timber.d("Session ended but not submitting analytics to gist");
            return;
        }
        // Drops any post still running from an earlier endSession, so only the latest summary
        // triggers the email intent.
        if (endSessionSubscription != null) {
            endSessionSubscription.unsubscribe();
        }
        final String sessionId = readableSessionInfo.getSessionId();
        Timber.d("endSession %s", sessionId);

        addEntry("sessionEnd",
                "Session " + sessionId + " @" + FORMATTER.format(ZonedDateTime.now(clock)));
        Summary summary = new Summary();
        // Holds a reference to the live entries list, not a copy, so the entry added just above is
        // included.
        summary.events = entries;

        // Summaries are sorted by count (highest first), then by key
        final Ordering<String> eventOrdering = Ordering.natural().reverse()
                .onResultOf(Functions.forMap(eventCounts))
                .compound(Ordering.<String>natural());
        // Counts {b=5, a=2, c=2} iterate as b, a, c. The tie-break on the key matters because a
        // TreeMap treats keys its comparator calls equal as one key, so equal counts would
        // otherwise collapse. putAll inserts only keys from the same map the comparator reads, so
        // the forMap lookup finds every key.
        summary.eventSummary = new TreeMap<>(eventOrdering);
        summary.eventSummary.putAll(eventCounts);

        final Ordering<String> screenOrdering = Ordering.natural().reverse()
                .onResultOf(Functions.forMap(screenCounts))
                .compound(Ordering.<String>natural());
        summary.screenSummary = new TreeMap<>(screenOrdering);
        summary.screenSummary.putAll(screenCounts);

        final Ordering<String> debugOrdering = Ordering.natural().reverse()
                .onResultOf(Functions.forMap(debugCounts))
                .compound(Ordering.<String>natural());
        summary.internalSummary = new TreeMap<>(debugOrdering);
        summary.internalSummary.putAll(debugCounts);

        // The session id names both the gist description and its single JSON file.
        final String fileName = sessionId + ".json";
        // The success callback receives the gist's HTML URL and passes it on to the email step; a
        // failure is only logged, and no intent is sent.
        endSessionSubscription = GistUtils.postGist(
                "Session " + sessionId,
                fileName,
                DataUtils.gson().toJson(summary)
        ).subscribe(
                new Action1<String>() {
                    @Override
                    public void call(String htmlUrlString) {
                        emailPostedSessionGist(context, sessionId, htmlUrlString);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "Failed to post MLNSession gist");
                    }
                }
        );
    }

    /**
     * Builds a plain-text ACTION_SEND intent with a fixed recipient list and a subject naming the
     * session. The body carries the app id, version name, build number, phone model and gist URL.
     * It then hands the intent to the given context.
     */
    private void emailPostedSessionGist(
            Context context,
            String sessionId,
            String htmlUrlString) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Gist for Session " + sessionId);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                "developer1@mail.example", "developer2@mail.example"
        });
        intent.putExtra(Intent.EXTRA_TEXT, String.format(
                "AppId: %s, Version: %s, Build #%s, Phone: %s\n\nGist URL: %s",
                MobileLocalNews.getAppId(),
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                MobileLocalNews.getPhoneModel(),
                htmlUrlString
        ));
        context.startActivity(intent);
    }

    @Override
    public void startSession(
            @NotNull Context context,
            @NotNull String appId,
            @NotNull String apiKey,
            ReadableSessionInfo readableSessionInfo) {
        // The base recorder's start logic runs before the start entry is appended.
        super.startSession(context, appId, apiKey, readableSessionInfo);
        Timber.d("startSession for %s - %s : start session %s at %s",
                appId,
                apiKey,
                readableSessionInfo.getSessionId(),
                readableSessionInfo.getStartDate());
        addEntry("sessionStart",
                "Session " + readableSessionInfo.getSessionId() + " @" + FORMATTER.format(
                        ZonedDateTime.now(clock)));
    }

    /**
     * Returns a snapshot, so entries recorded later do not appear in it and callers cannot change
     * the recorder's list.
     */
    public Iterable<EventEntry> getEntries() {
        return ImmutableList.copyOf(entries);
    }

    /**
     * Its four fields give the shape of the JSON posted in endSession: the raw entries plus the
     * three count maps in the order their comparators set.
     */
    private class Summary {
        @Expose
        List<EventEntry> events;
        @Expose
        Map<String, Integer> eventSummary;
        @Expose
        Map<String, Integer> screenSummary;
        @Expose
        Map<String, Integer> internalSummary;
    }

    /**
     * An inner (non-static) class that holds one entry; time is already formatted text from
     * FORMATTER, type is one of the EVENT_TYPE constants or "sessionStart"/"sessionEnd", and data
     * is free text that varies by type.
     */
    public class EventEntry {
        public String time;
        public String type;
        public String data;

        public EventEntry(String time, String type, String data) {
            this.time = time;
            this.type = type;
            this.data = data;
        }
    }
}
