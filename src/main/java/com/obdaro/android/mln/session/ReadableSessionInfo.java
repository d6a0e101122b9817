/*
 * Immutable id and start time of one session. MLNSession fills them with a random UUID string and
 * the app clock's current time when a session opens.
 */
package com.obdaro.android.mln.session;

import org.threeten.bp.ZonedDateTime;

/**
 * One foreground session: from the app's first started activity to its last stopped one.
 */
public class ReadableSessionInfo {

    private final String sessionId;
    private final ZonedDateTime startDate;

    public ReadableSessionInfo(String sessionId, ZonedDateTime startDate) {
        this.sessionId = sessionId;
        this.startDate = startDate;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ZonedDateTime getStartDate() {
        return startDate;
    }
}
