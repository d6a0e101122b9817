/*
 * Event that names an activity class and a lifecycle step. MLNSession records one with action
 * onCreate for every created activity.
 */
package com.obdaro.android.mln.session.events.internal;

import com.obdaro.android.mln.session.events.Event;

public class InternalActivityEvent implements Event {

    public final String className;
    public final String action;

    public InternalActivityEvent(String className, String action) {
        this.className = className;
        this.action = action;
    }
}
