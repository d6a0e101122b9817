/*
 * Receives launch intents from push notifications, quit requests and plain app starts, decides
 * from their extras whether and where to navigate, starts the matching activity stack, and then
 * finishes without showing anything itself. IntentBuilder packs a URI, title, audience, push type,
 * click action, push id and creation timestamp into extras, and onCreate reads them back under the
 * same keys. The creation timestamp is kept in saved state, so a recreated instance that is handed
 * the same intent again drops its extras instead of routing twice. Persistence keeps the last
 * handled push id and the unread push titles between launches.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.push.MLNPushNotification;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.util.List;

import org.threeten.bp.Instant;

import timber.log.Timber;

public class RouterActivity extends AppCompatActivity {

  public static final String TAG = "RouterActivity";

  /**
   * Every key is prefixed with TAG. The click-action keys build on EXTRA_LAUNCH_CLICK_ACTION, so a
   * click action travels as two extras, a URI and a screen type, and onCreate rebuilds it from
   * them.
   */
  private static final String EXTRA_PUSH_ID = TAG + ".EXTRA_PUSH_ID";
  private static final String EXTRA_OPEN_FROM_GROUP = TAG + ".EXTRA_OPEN_FROM_GROUP";
  private static final String EXTRA_LAUNCH_URI = TAG + ".EXTRA_LAUNCH_URI";
  private static final String EXTRA_INTENT_TIMESTAMP = TAG + ".EXTRA_INTENT_TIMESTAMP";
  private static final String EXTRA_LAUNCH_TITLE = TAG + ".EXTRA_LAUNCH_TITLE";
  private static final String EXTRA_LAUNCH_CROSS_SUBSCRIBE = TAG + ".EXTRA_LAUNCH_CROSS_SUBSCRIBE";
  private static final String EXTRA_LAUNCH_CLICK_ACTION = TAG + ".EXTRA_LAUNCH_CLICK_ACTION";
  private static final String EXTRA_CA_SCREEN_TYPE = EXTRA_LAUNCH_CLICK_ACTION + ".EXTRA_CA_SCREEN_TYPE";
  private static final String EXTRA_CA_URI = EXTRA_LAUNCH_CLICK_ACTION + ".EXTRA_CA_URI";
  private static final String EXTRA_RESET_APP_ID = TAG + ".EXTRA_RESET_APPID";
  private static final String EXTRA_QUIT_APP = TAG + ".EXTRA_QUIT_APP";
  private static final String EXTRA_LAUNCH_AUDIENCE = TAG + ".EXTRA_LAUNCH_AUDIENCE";
  private static final String EXTRA_OPEN_REASON = TAG + ".EXTRA_OPEN_REASON";
  private static final String EXTRA_PUSH_TYPE = TAG + ".EXTRA_PUSH_TYPE";
  /**
   * This key is for the saved instance state Bundle, not for an intent extra.
   */
  private static final String SS_LAST_OPEN_LAUNCH_TIME = TAG + ".SS_LAST_OPEN_LAUNCH_TIME";

  /**
   * Holds the creation time, in epoch milliseconds, of the intent whose extras were last acted on,
   * and -1 when none has been. It is written to saved state and compared in onCreate.
   */
  private long lastOpenedLaunchTime = -1;

  /**
   * Uses resumeApp(false), so the intent carries the task-clearing flags. onCreate then sees the
   * quit extra and finishes without launching anything, which leaves the cleared task empty.
   */
  public static Intent newQuitIntent(Context context) {
    Intent i = new RouterActivity.IntentBuilder(MobileLocalNews.getClock().instant())
                               .resumeApp(false)
                               .createIntent(context);
    i.putExtra(EXTRA_QUIT_APP, true);
    Timber.d("Created quit app intent");
    return i;
  }
  /**
   * Returns the reason that doRouting attached to the top intent of a routed stack. It is null
   * when nothing was routed or the reason was empty.
   */
  @Nullable
  public static String getLaunchReason(Intent intent) {
    return intent.getStringExtra(EXTRA_OPEN_REASON);
  }

  /**
   * Besides tagging the intent, this tells MLNSession to record the reason for the next launch.
   */
  private void addLaunchReason(Intent i, String reason) {
    i.putExtra(EXTRA_OPEN_REASON, reason);
    MLNSession.recordNextLaunchReason();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Lets a recreated instance recognise the intent it has already handled.
    outState.putLong(SS_LAST_OPEN_LAUNCH_TIME, lastOpenedLaunchTime);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Timber.d("Received RouterActivity Intent");
    super.onCreate(savedInstanceState);
    MlnUri uri = null;
    ClickAction clickAction = null;
    Bundle b = null;
    boolean quitApp = false;
    String pushTitle = null;
    String crossSubscribeId = null;
    String audience = null;
    PushType pushType = null;
    boolean resetAppId = false;

    Intent intent = getIntent();

    b = intent.getExtras();

    // Stays -1 when there are no extras or no timestamp extra.
    long launchUnixTimestamp = -1;
    if (b != null) {
      launchUnixTimestamp = b.getLong(EXTRA_INTENT_TIMESTAMP, -1);
    }

    long savedUnixTimestamp = -1;
    if (savedInstanceState != null) {
      savedUnixTimestamp = savedInstanceState.getLong(SS_LAST_OPEN_LAUNCH_TIME, -1);
    }

    // For example, an intent created at 1000 ms is handled and 1000 is saved. If the activity is
    // recreated with the same intent, both values are 1000 and the extras are discarded. A saved
    // value of -1 never matches.
    if (
        //if the timestamps match
        savedUnixTimestamp > -1 && savedUnixTimestamp == launchUnixTimestamp
    ) {
      Timber.i("Throwing away Intent Extras because timestamp matches");
      b = null;
    } else {
      // The field is updated only when the extras are kept, so a duplicate leaves the earlier
      // value in place.
      lastOpenedLaunchTime = launchUnixTimestamp;
    }

    if (b != null) {
      SharedPreferences sp = MobileLocalNews.getSharedPreferences(this);

      quitApp = b.getBoolean(EXTRA_QUIT_APP, false);
      resetAppId = b.getBoolean(EXTRA_RESET_APP_ID, false);
      boolean openFromGroup = b.getBoolean(EXTRA_OPEN_FROM_GROUP, false);
      pushTitle = intent.getStringExtra(EXTRA_LAUNCH_TITLE);
      audience = intent.getStringExtra(EXTRA_LAUNCH_AUDIENCE);
      uri = (MlnUri)intent.getSerializableExtra(EXTRA_LAUNCH_URI);
      String pushId = intent.getStringExtra(EXTRA_PUSH_ID);
      // This is the push id handled last, as stored by an earlier launch.
      String lastPushId = Persistence.getLastLaunchCode(sp);
      pushType = (PushType)intent.getSerializableExtra(EXTRA_PUSH_TYPE);
      crossSubscribeId = intent.getStringExtra(EXTRA_LAUNCH_CROSS_SUBSCRIBE);
      MlnUri caUri = (MlnUri)intent.getSerializableExtra(EXTRA_CA_URI);
      ClickAction.ScreenType caScreenType = (ClickAction.ScreenType)intent.getSerializableExtra(EXTRA_CA_SCREEN_TYPE);
      // A click action is rebuilt only when both of its parts are present.
      if (caUri != null && caScreenType != null) {
        clickAction = new ClickAction(caUri, caScreenType);
      }

      // A jump URI opened from a grouped notification clears the unread titles for that push type
      // and keeps its URI. The stored push id is left unchanged. A missing URI, or a push id equal
      // to the last handled one, falls back to a normal app open. Any other push records its id,
      // so a repeat of the same push also opens normally.
      if (uri instanceof MlnJumpUri && openFromGroup) {
        Persistence.clearUnreadPushTitles(sp, pushType);
      } else if (uri == null || lastPushId.equals(pushId)) {
        //we will just do the normal opening of app, but
        // reset uri to null so we don't end up loading the
        // correct page over top of saved instance state
        uri = null;
      } else {
        Persistence.setLastLaunchCode(sp, pushId);
      }
    }

    // There are three outcomes: quit, resume the existing task, or route.
    if (quitApp) {
      Timber.i("Finishing router without launching anything because we were told to quit.  Intent TS=%s", launchUnixTimestamp);
    } else if (uri == null && isIntentResuming(intent)) {
      Timber.i("Resuming application that is being brought back to the front");
    } else {
      // When routing, the title of the opened push is removed from the unread list. The summary
      // notification is cleared once no unread titles remain for that type.
      checkResetAppId(resetAppId);
      doRouting(uri, crossSubscribeId, clickAction, pushTitle, audience);
      if (pushType != null && pushTitle != null) {
        SharedPreferences sp = MobileLocalNews.getSharedPreferences(this);
        Persistence.removeUnreadPushTitle(sp, pushType, pushTitle);
        List<String> titles = Persistence.getUnreadPushTitles(sp, pushType);
        if (titles == null || titles.isEmpty()) {
          MLNPushNotification.clearSummary(RouterActivity.this, pushType);
        }
      }
    }

    // Every branch ends here, because the router never stays on screen.
    finish();
  }

  /**
   * Only acts when a reset was requested and the current id differs from the build's own APP_ID.
   */
  private void checkResetAppId(boolean resetAppId) {
    if (resetAppId && !BuildConfig.APP_ID.equals(MobileLocalNews.getAppId())) {
      Timber.i("Resetting appId as requested");
      MobileLocalNews.getInstance(RouterActivity.this).setAppId(BuildConfig.APP_ID);
    }
  }

  private void doRouting(@Nullable MlnUri uri, @Nullable String crossSubscribeId, @Nullable ClickAction clickAction, @Nullable String pushTitle,
                         @Nullable String audience) {
    // A click action without a URI is dropped before the navigation stack is built.
    if (uri == null) {
      //dont route a clicker if the uri is null
      clickAction = null;
    }
    List<Intent> intents = MlnUriIntents.navStack(RouterActivity.this, clickAction, uri);

    if (uri != null) {
      // The last intent in the stack is the screen the user lands on, so the cross-subscribe id
      // and launch reason go onto it.
      Intent target = intents.get(intents.size() - 1);
      if (crossSubscribeId != null) {
        target.putExtra(CrossSubscribableActivity.EXTRA_CROSS_SUBSCRIBE_ID, crossSubscribeId);
      }

      // For example, audience "Sports" with title "Score" gives "Sports :: Score". An empty result
      // becomes null below.
      String reason = (audience != null ? (audience + " :: ") : "") + pushTitle;
      if (reason.length() == 0) {
        reason = null;
      }
      SharedPreferences sp = MobileLocalNews.getSharedPreferences(RouterActivity.this);
      // Stamps the current clock time as the moment a push was opened.
      Persistence.setLastPushOpened(sp, MobileLocalNews.getClock().instant());
      addLaunchReason(target, reason);
    }
    Timber.i("Launching app with uri %s (reason=%s), stack=%s, crossSubscribe?=%s , to(clickAction=%s)", uri, pushTitle, intents, crossSubscribeId, clickAction);
    MlnUriIntents.launchIntents(RouterActivity.this, intents);
  }

  /**
   * Checks only the flag bit and ignores the extras.
   */
  private boolean isIntentResuming(Intent intent) {
    return (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
  }

  /**
   * Optional values default to null or false. createIntent writes some of them even when null and
   * writes the rest only when set. The creation time is fixed when the builder is constructed.
   */
  public static class IntentBuilder {
    @Nullable private MlnUri pushUri = null;
    @Nullable private String pushTitle = null;
    @Nullable private String pushAudience = null;
    @Nullable private PushType pushType = null;
    @Nullable private String crossSubId = null;
    @Nullable private ClickAction clickAction = null;
    @Nullable private String pushId = null;
    private boolean openFromGroupPush = false;
    private boolean resetAppId = false;
    private boolean resumeApp = false;
    private final long intentCreationTime;

    /**
     * This epoch-millisecond value becomes EXTRA_INTENT_TIMESTAMP, which onCreate compares against
     * saved state.
     */
    public IntentBuilder(Instant intentCreationTime) {
      this.intentCreationTime = intentCreationTime.toEpochMilli();
    }

    public IntentBuilder setUri(@NonNull MlnUri pushUri, @NonNull String pushTitle, @Nullable String pushAudience, @Nullable PushType pushType,
                                @Nullable String crossSubId, @Nullable ClickAction clickAction) {
      this.pushUri = pushUri;
      this.pushTitle = pushTitle;
      this.pushAudience = pushAudience;
      this.pushType = pushType;
      this.crossSubId = crossSubId;
      this.clickAction = clickAction;
      return this;
    }


    /**
     * Joins the timestamp and the URI, for example 1500 and "x" give "1500-x". onCreate compares
     * this id with the stored last launch code to detect a repeated push.
     */
    public IntentBuilder setPushId(MlnUri pushUri, Long pushTimeStamp) {
      this.pushId = pushTimeStamp.toString() + "-" + pushUri.toString();
      return this;
    }

    public IntentBuilder setOpenFromGroupPush(boolean openFromGroupPush) {
      this.openFromGroupPush = openFromGroupPush;
      return this;
    }

    public IntentBuilder resetAppId(boolean resetAppId) {
      this.resetAppId = resetAppId;
      return this;
    }

    public IntentBuilder resumeApp(boolean resumeApp) {
      this.resumeApp = resumeApp;
      return this;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is always set. Unless resumeApp is true, CLEAR_TOP and CLEAR_TASK are
     * added so the router starts in a fresh task. Because resumeApp defaults to false, a builder
     * that never calls it resets the app.
     */
    public Intent createIntent(Context context) {
      Intent intent = new Intent(context, RouterActivity.class);
      int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
      if(!resumeApp){
        Timber.d("createIntent -> will reset the app");
        flags = flags | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
      }else{
        Timber.d("createIntent -> app will resume");
      }

      intent.setFlags(flags);
      Timber.d("createIntent -> Adding Push Uri to intent %s(%s) uri %s with cross subscribe %s", pushTitle, pushType, pushUri, crossSubId);
      // The URI, title, push type, cross-subscribe id, push id and timestamp are written even when
      // null. The audience, click action, group flag and reset flag are added only when set, and
      // onCreate reads them with defaults.
      intent.putExtra(EXTRA_LAUNCH_URI, pushUri);
      intent.putExtra(EXTRA_LAUNCH_TITLE, pushTitle);
      if (pushAudience != null) {
        intent.putExtra(EXTRA_LAUNCH_AUDIENCE, pushAudience);
      }
      intent.putExtra(EXTRA_PUSH_TYPE, pushType);
      if (clickAction != null) {
        intent.putExtra(EXTRA_CA_URI, clickAction.getContentUri());
        intent.putExtra(EXTRA_CA_SCREEN_TYPE, clickAction.getScreenType());
      }
      intent.putExtra(EXTRA_LAUNCH_CROSS_SUBSCRIBE, crossSubId);
      intent.putExtra(EXTRA_PUSH_ID, pushId);
      intent.putExtra(EXTRA_INTENT_TIMESTAMP, intentCreationTime);
      if (openFromGroupPush) {
        Timber.d("createIntent -> open from group");
        intent.putExtra(EXTRA_OPEN_FROM_GROUP, true);
      }
      if (resetAppId) {
        Timber.d("createIntent -> Will reset the app id");
        intent.putExtra(EXTRA_RESET_APP_ID, true);
      }

      return intent;
    }
  }
}
