/*
 * Turns the master push switch on or off through the app's push module. It then logs a Push event
 * that carries the app id as its label.
 */
package com.obdaro.android.mln.push;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.google.common.base.Optional;

public final class PushUtils {

    private PushUtils() {
    }

    public static void optIn(MLNSession session) {
        setOptedIn(session, true, "OptIn");
    }

    public static void optOut(MLNSession session) {
        setOptedIn(session, false, "OptOut");
    }

    private static void setOptedIn(MLNSession session, boolean optedIn, String action) {
        // The flag is written before the event is logged. The event only reaches the debug
        // recorder while MLNSession is in debug mode.
        MobileLocalNews.getPushModule().getPushManager().setPushEnabled(optedIn);
        session.recordEvent(new GoogleAnalyticsEvent("Push", action, MobileLocalNews.getAppId(), Optional.<Long>absent()));
    }
}
