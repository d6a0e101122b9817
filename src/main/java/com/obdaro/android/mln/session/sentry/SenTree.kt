/*
 * Planted as a Timber tree, so its log method runs for every Timber call. It maps the Android log
 * priority onto a breadcrumb level.
 */
package com.obdaro.android.mln.session.sentry

import android.util.Log
import io.sentry.Sentry
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import java.util.Date
import timber.log.Timber

/**
 * Turns every log into a Sentry breadcrumb; errors logged with a throwable are also captured.
 */
class SenTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // VERBOSE and DEBUG both become DEBUG, and any priority above ERROR, such as ASSERT,
        // becomes CRITICAL.
        val level = when (priority) {
            Log.VERBOSE, Log.DEBUG -> Breadcrumb.Level.DEBUG
            Log.INFO -> Breadcrumb.Level.INFO
            Log.WARN -> Breadcrumb.Level.WARNING
            Log.ERROR -> Breadcrumb.Level.ERROR
            else -> Breadcrumb.Level.CRITICAL
        }
        SentryManager.addBreadcrumb(BreadcrumbBuilder()
            .setLevel(level)
            .setCategory(tag ?: "Timber")
            .setMessage(message)
            .setTimestamp(Date())
            .build())
        // The breadcrumb is still added for errors that are captured. A throwable logged below
        // ERROR, for example with Timber.w, only becomes a breadcrumb.
        if (t != null && priority >= Log.ERROR) {
            Sentry.capture(t)
        }
    }
}
