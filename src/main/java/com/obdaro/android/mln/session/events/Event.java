package com.obdaro.android.mln.session.events;

/**
 * Marker for anything recorded through MLNSession.recordEvent.
 */
public interface Event {
}
