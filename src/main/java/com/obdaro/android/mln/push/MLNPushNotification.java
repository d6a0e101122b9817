/*
 * Cancels the grouped summary notification for news or weather pushes. Each summary is addressed
 * by its own tag and id pair, and cancel must match both of them.
 */
package com.obdaro.android.mln.push;

import android.app.NotificationManager;
import android.content.Context;

import com.obdaro.android.mln.content.data.PushType;

public final class MLNPushNotification {

    public static final String NEWS_SUMMARY_TAG = "MLNPushNotification.SUMMARY_NEWS";
    public static final int NEWS_SUMMARY_ID = 1;
    public static final String WEATHER_SUMMARY_TAG = "MLNPushNotification.SUMMARY_WEATHER";
    public static final int WEATHER_SUMMARY_ID = 2;

    private MLNPushNotification() {
    }

    public static void clearSummary(Context context, PushType type) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any type other than NEWS clears the weather summary.
        if (type == PushType.NEWS) {
            manager.cancel(NEWS_SUMMARY_TAG, NEWS_SUMMARY_ID);
        } else {
            manager.cancel(WEATHER_SUMMARY_TAG, WEATHER_SUMMARY_ID);
        }
    }
}
