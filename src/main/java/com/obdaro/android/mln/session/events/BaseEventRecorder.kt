/*
 * Base for recorders that MLNSession drives through session start and end, activity pause and
 * resume, and single events. The base startSession only stores the session info, so overrides
 * should call it to keep readableSessionInfo set.
 */
package com.obdaro.android.mln.session.events

import android.app.Activity
import android.content.Context
import com.obdaro.android.mln.session.ReadableSessionInfo

abstract class BaseEventRecorder {

    protected var readableSessionInfo: ReadableSessionInfo? = null

    open fun startSession(context: Context, appId: String, apiKey: String, readableSessionInfo: ReadableSessionInfo?) {
        this.readableSessionInfo = readableSessionInfo
    }

    abstract fun endSession(context: Context, readableSessionInfo: ReadableSessionInfo?)

    abstract fun onActivityPaused(activity: Activity)

    abstract fun onActivityResumed(activity: Activity)

    abstract fun onEvent(event: Event)
}
