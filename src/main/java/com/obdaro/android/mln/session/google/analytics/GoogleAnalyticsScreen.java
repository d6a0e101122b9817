/*
 * Screen-view event. MLNSession makes one from each resumed activity's title, so the name can be
 * the text null.
 */
package com.obdaro.android.mln.session.google.analytics;

import com.obdaro.android.mln.session.events.Event;

public class GoogleAnalyticsScreen implements Event {

    private final String screenName;

    public GoogleAnalyticsScreen(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }
}
