package com.obdaro.android.mln.app.activity;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder.EventEntry;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.content.Intent.*;
import static com.google.common.collect.Sets.newHashSet;
import static com.obdaro.android.mln.application.CrossSubscribableActivity.EXTRA_CROSS_SUBSCRIBE_ID;
import static com.obdaro.android.mln.application.MobileLocalNews.*;
import static com.obdaro.android.mln.application.Persistence.*;
import static com.obdaro.android.mln.content.data.PushType.NEWS;
import static com.obdaro.android.mln.push.MLNPushNotification.*;
import static com.obdaro.mlndata.content.impl.ClickAction.ScreenType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RouterActivityTest extends AppTestBase {

    private static final MlnUri U = new MlnUri("news"), H = null;

    private static SharedPreferences sp() {
        return getSharedPreferences(app());
    }

    private static RouterActivity.IntentBuilder b() {
        return new RouterActivity.IntentBuilder(getClock().instant());
    }

    private static Intent push(MlnUri u, String title, ClickAction ca, long id) {
        return b().setUri(u, title, "Sports", NEWS, "topic-sports", ca).setPushId(u, id).createIntent(app());
    }

    private static ActivityController<RouterActivity> go(Intent i) {
        return Robolectric.buildActivity(RouterActivity.class, i).create();
    }

    /** Started stack: n intents, MainActivity for each uri first (H: home). */
    private static List<Intent> stack(int n, MlnUri... us) {
        List<Intent> l = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            l.add(0, i);
        }
        assertEquals(n, l.size());
        for (int k = 0; k < us.length; k++) {
            assertEquals(MainActivity.class.getName(), l.get(k).getComponent().getClassName());
            assertEquals(us[k], l.get(k).getSerializableExtra("MainActivity.EXTRA_URI"));
        }
        return l;
    }

    @Test
    public void launcherOpensHome() {
        assertTrue(go(new Intent(ACTION_MAIN).addCategory(CATEGORY_LAUNCHER)
                .setClassName(app(), RouterActivity.class.getName())).get().isFinishing());
        stack(1, H);
    }

    @Test
    public void pushOpensUriOnceAndClearsSummary() {
        sp().edit().putStringSet(PREF_UNREAD_PUSH_TITLES + NEWS, newHashSet("Final", "Other")).apply();
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        nm.notify(NEWS_SUMMARY_TAG, NEWS_SUMMARY_ID, new Notification());
        long t0 = System.currentTimeMillis();
        go(push(U, "Final", null, 1000));
        Intent top = stack(2, H, U).get(1);
        assertEquals("topic-sports", top.getStringExtra(EXTRA_CROSS_SUBSCRIBE_ID));
        assertEquals("Sports :: Final", RouterActivity.getLaunchReason(top));
        assertEquals("1000-news", getLastLaunchCode(sp()));
        assertTrue(sp().getLong(PREF_LAST_PUSH_OPENED, 0) >= t0);
        assertEquals("[Other]", getUnreadPushTitles(sp(), NEWS).toString());
        assertNotNull(shadowOf(nm).getNotification(NEWS_SUMMARY_TAG, NEWS_SUMMARY_ID));
        go(push(U, "Other", null, 1000));
        stack(1, H);
        assertNull(shadowOf(nm).getNotification(NEWS_SUMMARY_TAG, NEWS_SUMMARY_ID));
    }

    @Test
    public void clickActionGoesOnTopOnlyWithUri() {
        MlnUri v = new MlnUri("video");
        go(push(U, "t", new ClickAction(v, CONTENT), 1));
        stack(3, H, U, v);
        String a = "https://x.example/a";
        go(push(U, "t", new ClickAction(new MlnUri(a), WEB), 2));
        Intent w = stack(3, H, U).get(2);
        assertEquals(ACTION_VIEW, w.getAction());
        assertEquals(a, w.getDataString());
        go(push(U, "t", new ClickAction(v, CONTENT), 2));
        stack(1, H);
    }

    @Test
    public void groupJumpClearsTitlesAndRoutes() {
        sp().edit().putStringSet(PREF_UNREAD_PUSH_TITLES + NEWS, newHashSet("a", "b")).apply();
        MlnUri j = new MlnJumpUri("news");
        setLastLaunchCode(sp(), "5-news");
        go(b().setUri(j, "a", null, NEWS, null, null).setPushId(j, 5L).setOpenFromGroupPush(true).createIntent(app()));
        stack(2, H, j);
        assertTrue(getUnreadPushTitles(sp(), NEWS).isEmpty());
    }

    @Test
    public void quitAndBroughtToFrontStartNothing() {
        go(RouterActivity.newQuitIntent(app()));
        stack(0);
        go(b().resumeApp(true).createIntent(app()).addFlags(FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        stack(0);
    }

    @Test
    public void resetAppIdOnlyWhenDifferent() {
        app().setAppId("9999");
        app().setLoadingComplete();
        go(b().resetAppId(true).createIntent(app()));
        assertEquals(BuildConfig.APP_ID, getAppId());
        assertEquals(BuildConfig.APP_ID, app().getSavedAppId().get());
        assertFalse(isLoadingComplete());
        app().setLoadingComplete();
        go(b().resetAppId(true).createIntent(app()));
        assertTrue(isLoadingComplete());
    }

    @Test
    public void recreatedDoesNotRouteTwice() {
        Intent i = b().setUri(U, "t", null, NEWS, null, null).createIntent(app());
        Bundle st = new Bundle();
        go(i).saveInstanceState(st);
        stack(2, H, U);
        Robolectric.buildActivity(RouterActivity.class, i).create(st);
        stack(1, H);
    }

    @Test
    public void landedMainOffersSubscribeAndRecordsReason() throws Exception {
        loadApp(sampleApp());
        stack(1, H);
        MLNSession ms = MLNSession.getExistingInstance(app());
        ms.setDebugMode(true);
        go(push(U, "Final", null, 1));
        Activity m = Robolectric.buildActivity(MainActivity.class, stack(2, H, U).get(1)).setup().get();
        assertEquals("News", m.getTitle());
        assertEquals("Local", ((ListView) m.findViewById(R.id.main_list)).getItemAtPosition(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> sp().getBoolean("PushManager.TOPIC.topic-sports", false));
        String all = "";
        for (EventEntry e : ms.getDebugEntries()) {
            all += e.data;
        }
        assertTrue(all, all.contains("Category=Launch,Action=Reason,Label=Sports :: Final"));
    }
}
