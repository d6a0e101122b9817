/*
 * Checks how RouterActivity turns launcher, push, jump, quit, reset and recreated intents into a
 * stack of started activities. push builds a push intent through IntentBuilder, route creates the
 * router on an intent, and stack drains every started intent into start order, checking the count
 * and that the leading ones are MainActivity with the given uris. Around each route, preferences,
 * the notification manager and the app id show what the router records or clears.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.google.common.collect.Sets.newHashSet;
import static com.obdaro.android.mln.content.data.PushType.NEWS;
import static com.obdaro.android.mln.push.MLNPushNotification.NEWS_SUMMARY_ID;
import static com.obdaro.android.mln.push.MLNPushNotification.NEWS_SUMMARY_TAG;
import static org.robolectric.Shadows.shadowOf;

public class RouterActivityTest extends AppTestBase {

    /**
     * HOME is null because the home MainActivity carries no uri extra, so getSerializableExtra
     * reads null for it.
     */
    private static final MlnUri NEWS_URI = new MlnUri("news"), HOME = null;

    /**
     * Each builder is stamped with the app clock's current instant.
     */
    private static RouterActivity.IntentBuilder builder() {
        return new RouterActivity.IntentBuilder(MobileLocalNews.getClock().instant());
    }

    /**
     * Every push here shares subtitle Sports, type NEWS and topic topic-sports. The launch code
     * assertion below shows push id 1000 with uri news recorded as 1000-news.
     */
    private static Intent push(MlnUri uri, String title, ClickAction clickAction, long pushId) {
        return builder().setUri(uri, title, "Sports", NEWS, "topic-sports", clickAction).setPushId(uri, pushId)
                .createIntent(app());
    }

    private static ActivityController<RouterActivity> route(Intent intent) {
        return Robolectric.buildActivity(RouterActivity.class, intent).create();
    }

    /** Drains the started intents, oldest first, checking them. */
    private static List<Intent> stack(int count, MlnUri... mainUris) {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedActivity yields the most recent intent first; inserting each one at index
        // 0 puts the list back in start order.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            intents.add(0, intent);
        }
        // Only the first mainUris.length entries are checked, so a trailing web view intent is
        // left for the caller to inspect.
        assertEquals(count, intents.size());
        for (int i = 0; i < mainUris.length; i++) {
            assertEquals(MainActivity.class.getName(), intents.get(i).getComponent().getClassName());
            assertEquals(mainUris[i], intents.get(i).getSerializableExtra("MainActivity.EXTRA_URI"));
        }
        return intents;
    }

    @Test
    public void launcherOpensHome() {
        // A plain launcher start finishes the router at once and starts home alone.
        assertTrue(route(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), RouterActivity.class.getName())).get().isFinishing());
        stack(1, HOME);
    }

    @Test
    public void pushOpensUriOnceAndClearsSummary() {
        // Two unread titles are stored and a summary notification is posted, so the test can see
        // which title the push removes and when the summary goes.
        preferences().edit().putStringSet(Persistence.PREF_UNREAD_PUSH_TITLES + NEWS, newHashSet("Final", "Other")).apply();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        notifications.notify(NEWS_SUMMARY_TAG, NEWS_SUMMARY_ID, new Notification());
        long before = System.currentTimeMillis();
        route(push(NEWS_URI, "Final", null, 1000));
        // The push opens its uri on top of home.
        Intent top = stack(2, HOME, NEWS_URI).get(1);
        assertEquals("topic-sports", top.getStringExtra(CrossSubscribableActivity.EXTRA_CROSS_SUBSCRIBE_ID));
        // The launch reason joins subtitle and title with ' :: '.
        assertEquals("Sports :: Final", RouterActivity.getLaunchReason(top));
        assertEquals("1000-news", Persistence.getLastLaunchCode(preferences()));
        assertTrue(preferences().getLong(Persistence.PREF_LAST_PUSH_OPENED, 0) >= before);
        assertEquals("[Other]", Persistence.getUnreadPushTitles(preferences(), NEWS).toString());
        // The summary stays while another unread title remains.
        assertNotNull(shadowOf(notifications).getNotification(NEWS_SUMMARY_TAG, NEWS_SUMMARY_ID));
        // A second push with the same id and uri starts only home. Its title Other was the last
        // unread one, so the summary notification is cancelled.
        route(push(NEWS_URI, "Other", null, 1000));
        stack(1, HOME);
        assertNull(shadowOf(notifications).getNotification(NEWS_SUMMARY_TAG, NEWS_SUMMARY_ID));
    }

    @Test
    public void clickActionGoesOnTopOnlyWithUri() {
        MlnUri video = new MlnUri("video");
        // A content click action adds its uri as a third MainActivity above the pushed one.
        route(push(NEWS_URI, "t", new ClickAction(video, ClickAction.ScreenType.CONTENT), 1));
        stack(3, HOME, NEWS_URI, video);
        String url = "https://x.example/a";
        // A web click action with a new push id adds a view intent for the url instead.
        route(push(NEWS_URI, "t", new ClickAction(new MlnUri(url), ClickAction.ScreenType.WEB), 2));
        Intent web = stack(3, HOME, NEWS_URI).get(2);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(url, web.getDataString());
        // Push id 2 with this uri was already opened, so even a new click action yields only home.
        route(push(NEWS_URI, "t", new ClickAction(video, ClickAction.ScreenType.CONTENT), 2));
        stack(1, HOME);
    }

    @Test
    public void groupJumpClearsTitlesAndRoutes() {
        preferences().edit().putStringSet(Persistence.PREF_UNREAD_PUSH_TITLES + NEWS, newHashSet("a", "b")).apply();
        MlnUri jump = new MlnJumpUri("news");
        // With code 5-news stored beforehand, the group push still opens the jump uri and clears
        // every unread NEWS title, not only a.
        Persistence.setLastLaunchCode(preferences(), "5-news");
        route(builder().setUri(jump, "a", null, NEWS, null, null).setPushId(jump, 5L)
                .setOpenFromGroupPush(true).createIntent(app()));
        stack(2, HOME, jump);
        assertTrue(Persistence.getUnreadPushTitles(preferences(), NEWS).isEmpty());
    }

    @Test
    public void quitAndBroughtToFrontStartNothing() {
        // A quit intent starts nothing, and neither does a resume intent flagged as brought to
        // front.
        route(RouterActivity.newQuitIntent(app()));
        stack(0);
        route(builder().resumeApp(true).createIntent(app()).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        stack(0);
    }

    @Test
    public void resetAppIdOnlyWhenDifferent() {
        // A different id and finished loading mean a reset must switch back to BuildConfig.APP_ID,
        // save it and require loading again.
        app().setAppId("9999");
        app().setLoadingComplete();
        route(builder().resetAppId(true).createIntent(app()));
        assertEquals(BuildConfig.APP_ID, MobileLocalNews.getAppId());
        assertEquals(BuildConfig.APP_ID, app().getSavedAppId().get());
        assertFalse(MobileLocalNews.isLoadingComplete());
        // The id now equals BuildConfig.APP_ID, so a second reset leaves loading complete.
        app().setLoadingComplete();
        route(builder().resetAppId(true).createIntent(app()));
        assertTrue(MobileLocalNews.isLoadingComplete());
    }

    @Test
    public void recreatedDoesNotRouteTwice() {
        Intent i = builder().setUri(NEWS_URI, "t", null, NEWS, null, null).createIntent(app());
        Bundle b = new Bundle();
        // Saving state after the first create lets the recreated router see that it already
        // routed.
        route(i).saveInstanceState(b);
        stack(2, HOME, NEWS_URI);
        // Recreated from the saved bundle, the router starts only home.
        Robolectric.buildActivity(RouterActivity.class, i).create(b);
        stack(1, HOME);
    }

    @Test
    public void landedMainOffersSubscribeAndRecordsReason() {
        // Loading finishes and its home intent is drained first, so only the push's stack remains
        // for the check below.
        loadApp(sampleApp());
        stack(1, HOME);
        // Debug mode is on so that the launch reason is recorded in the debug text blob.
        MLNSession.getExistingInstance(app()).setDebugMode(true);
        route(push(NEWS_URI, "Final", null, 1));
        // Setting up the pushed MainActivity shows a dialog whose positive button subscribes to
        // the push's topic, which is observed through the PushManager.TOPIC preference.
        Robolectric.buildActivity(MainActivity.class, stack(2, HOME, NEWS_URI).get(1)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> preferences().getBoolean("PushManager.TOPIC.topic-sports", false));
        assertTrue(DebugUtils.getDebugTextBlob(app()).toString().contains("Category=Launch,Action=Reason,Label=Sports :: Final"));
    }
}
