/*
 * Immutable category, action, label and optional value of an analytics event, recorded through
 * MLNSession like any other Event.
 */
package com.obdaro.android.mln.session.google.analytics;

import com.obdaro.android.mln.session.events.Event;
import com.google.common.base.Optional;

public class GoogleAnalyticsEvent implements Event {

    private final String category;
    private final String action;
    private final String label;
    /**
     * Absent when the event carries no number, as in both the push opt-in events and the
     * launch-reason events.
     */
    private final Optional<Long> value;

    public GoogleAnalyticsEvent(String category, String action, String label, Optional<Long> value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    public String getEventCategory() {
        return category;
    }

    public String getEventAction() {
        return action;
    }

    public String getEventLabel() {
        return label;
    }

    public Optional<Long> getEventValue() {
        return value;
    }
}
