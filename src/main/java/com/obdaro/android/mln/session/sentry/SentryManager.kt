/*
 * Reports errors to Sentry, and tags them with build, device and, once the app has loaded,
 * push-channel details. configureSentry must run first: it initialises the SDK, sets tags and the
 * user on the shared context and the stored client, installs a crash handler on the given thread,
 * and plants a Timber tree. When that thread throws an uncaught exception, NewscycleCrashHandler
 * builds a FATAL event from setThrowableData and setChannelExtras. It captures the event and then
 * hands the exception to the handler it replaced. Transaction names and fingerprints come from the
 * stack frames of exceptions and their causes whose class names match DOAPP_REGEX or NCS_REGEX.
 */
package com.obdaro.android.mln.session.sentry

import android.content.Context
import android.os.Build
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.debug.DebugUtils
import com.google.common.base.Predicate
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import io.sentry.event.Breadcrumb
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.User
import io.sentry.event.interfaces.ExceptionInterface
import io.sentry.event.interfaces.SentryException
import java.util.ArrayDeque
import java.util.regex.Pattern
import rx.exceptions.CompositeException
import timber.log.Timber

/**
 * All behaviour lives in the companion object, so any state it keeps is shared by the whole
 * process.
 */
class SentryManager {
    companion object {
        private val versionRegex = "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+".toRegex()
        @JvmField
        val DOAPP_REGEX: Pattern = Pattern.compile("com.obdaro.*")
        @JvmField
        val NCS_REGEX: Pattern = Pattern.compile("com.newscycle.*")
        /**
         * Set by the first configureSentry call, so the crash handler is installed only once even
         * if configuration runs again with another thread.
         */
        private var threadId : Long? = null

        @JvmStatic
        fun addBreadcrumb(breadcrumb: Breadcrumb){
            Sentry.getContext().recordBreadcrumb(breadcrumb)
        }

        /**
         * Configure Sentry -- used to track errors, and capture breadcrumbs
         */
        @JvmStatic
        fun configureSentry(context: Context, dsn : String, thread : Thread){
            Sentry.init(dsn, AndroidSentryClientFactory(context))
            val release = BuildConfig.VERSION_NAME.split(".")
            val environment = release.subList(0, Math.min(3, release.size)).joinToString(".")
            val tags = mapOf(
                "AppId" to BuildConfig.APP_ID,
                "AppName" to "Sample News",
                "BuildDate" to BuildConfig.BUILD_DATE,
                "BuildNumber" to Integer.toString(BuildConfig.VERSION_CODE),
                "DeviceBrand" to Build.BRAND,
                "DeviceType" to Build.DISPLAY,
                "AndroidApi" to Integer.toString(Build.VERSION.SDK_INT),
                "MajorRelease" to environment
            ).toMutableMap()
            val appId = MobileLocalNews.getAppId()
            // The extra DebugAppId tag appears only when the runtime app id differs from the one
            // baked into the build.
            if(BuildConfig.APP_ID != appId) tags["DebugAppId"] = appId
            with(Sentry.getContext()) {
                // Existing tags are cleared first, so calling this again replaces the earlier tags
                // rather than merging with them.
                clearTags()
                tags.forEach { (k, v) -> addTag(k, v) }
                user = User(MobileLocalNews.getUUID(context), null, null, null)
            }

            // The stored client holds release and environment, which the crash handler copies onto
            // each fatal event.
            with(Sentry.getStoredClient()) {
                setRelease(BuildConfig.VERSION_NAME)
                dist = "1"
                this.environment = environment
                this.setTags(tags)
            }

            // Wraps the thread's current handler, so that handler still receives each exception
            // after Sentry captures it.
            if(threadId == null){
                threadId = thread.id
                thread.uncaughtExceptionHandler = NewscycleCrashHandler(thread.uncaughtExceptionHandler)
            }

            // Checks the planted trees first, so repeated configuration never plants a second
            // SenTree.
            if(Timber.forest().none { it is SenTree }) Timber.plant(SenTree())
        }

        /**
         * A simple implementation of semantic versions
         * The minVersion is compared to the appVersion, to check whether appVersion meets the same, or newer standards
         * This also only takes into account 4 versions of numbers. (ie: 1.4, 5.3.2 are NOT valid)
         * A missing minVersion always passes.
         */
        @JvmStatic
        fun isValidVersion(minVersion : String?, appVersion: String?) : Boolean {
            // A missing minimum always passes and a missing app version always fails, in that
            // order, so two nulls give true.
            if(minVersion == null) return true
            if(appVersion == null) return false

            val minMatch = versionRegex.find(minVersion)?.value
            val appMatch = versionRegex.find(appVersion)?.value
            // A string with no four-part version inside it fails the check.
            if(minMatch == null || appMatch == null) return false

            // compare each part numerically so that e.g. 4.10 ranks above 4.9
            val minParts = minMatch.split(".").map { it.toBigInteger() }
            val appParts = appMatch.split(".").map { it.toBigInteger() }
            for (i in minParts.indices) {
                val comparison = appParts[i].compareTo(minParts[i])
                if (comparison != 0) return comparison > 0
            }
            return true
        }

        /**
         * Pull the channel related information out of state, and append to the event builder as extras
         */
        @JvmStatic
        private fun setChannelExtras(eventBuilder : EventBuilder, wxModule: WeatherModule, pushModule: PushModule){
            // The cast assumes the weather module's state is a CurrentWeatherState; any other type
            // throws ClassCastException.
            val weatherState = wxModule.state as CurrentWeatherState
            // The channel found from the resolved location wins, and the default channel is used
            // when none was resolved.
            val channel = weatherState.resolvedLocationChannel.let { if(it.isPresent) it.get() else weatherState.defaultChannel }
            // A channel the user activated overrides the detected channel's id.
            val selectedChannelId = weatherState.userActivatedChannelId.let { if(it.isPresent) it.get() else channel.id }
            val pushManager = pushModule.pushManager

            eventBuilder.withExtra("PushEnabled", pushManager.isPushEnabled)
            // Every weather subscription is listed, subscribed or not, with both the channel-level
            // and user-level push flags.
            val weatherChannels : List<String> = pushManager.weatherManager.allSubscriptions.map { "${it.channel.name} (${it.channel.id}) channelPush:${it.channel.isPushEnabled}, userPush:${it.isSubscribed}" }
            val topicChannels : List<String> = pushManager.topicManager.allSubscriptions.map {
                val topicName = it.channel.name
                val topicId = it.channel.id
                // Topic subscriptions are kept only when the user is subscribed; the others map to
                // null and are filtered out.
                if(it.isSubscribed) "$topicName ($topicId) userPush:${it.isSubscribed}" else null
            }.filter { it != null }.map { it!! }

            eventBuilder.withExtra("DetectedChannel", channel.toString())
            eventBuilder.withExtra("SelectedChannelId", selectedChannelId)
            // Empty lists are left off the event instead of being sent as empty extras.
            if(weatherChannels.isNotEmpty())    eventBuilder.withExtra("WeatherChannels", weatherChannels)
            if(topicChannels.isNotEmpty())      eventBuilder.withExtra("TopicChannels", topicChannels)
        }

        /**
         * Handles extracting the stack trace, transaction name, and adding that information to the cumulative analytics
         */
        @JvmStatic
        private fun setThrowableData(eventBuilder : EventBuilder, throwable : Throwable){
            eventBuilder.withMessage(throwable.message)

            getTransactionName(throwable)?.let{
                eventBuilder.withTransaction(it)
            }

            val sentryExceptions = SentryException.extractExceptionQueue(throwable)
            val queue = ArrayDeque<SentryException>()
            // Reverses the order returned by extractExceptionQueue before wrapping it in the
            // exception interface.
            queue.addAll(sentryExceptions.reversed())

            eventBuilder.withSentryInterface(ExceptionInterface(queue))

            val fingerprints = getFingerprints(throwable)
            // With no fingerprint, Sentry's own grouping applies.
            if(fingerprints != null) {
                eventBuilder.withFingerprint(fingerprints)
            }

            if(throwable is OutOfMemoryError){
                // Heap details are attached only for OutOfMemoryError and only when DebugUtils
                // returns a value.
                val heapDebug = DebugUtils.getHeapDebugInfo()
                heapDebug?.run {
                    eventBuilder.withExtra("Heap Info", this)
                }
            }
        }

        /**
         * Return the first 'Culprit' class of a throwable.
         */
        @JvmStatic
        private fun getTransactionName(throwable: Throwable) : String? {
            var transactionName: String? = null
            when (throwable) {
                is CompositeException -> throwable.exceptions.forEach {
                    val culprits =  getCulprits(it)
                    if(transactionName == null && culprits.isNotEmpty()) {
                        // culprits[0] is the topmost matching frame of the outermost throwable
                        // that has one, because getCulprits walks the throwable before its causes.
                        transactionName = culprits[0]
                    }
                }
                else -> {
                    val culprits = getCulprits(throwable)
                    if(culprits.isNotEmpty()) {
                        transactionName = culprits[0]
                    }
                }
            }
            return transactionName
        }

        /**
         * Traverse the throwable and its causes, and return every stack frame from our own packages
         * (ie: com.newscycle.LiveMatrixView.onFlipDown (LiveMatrixView.java:#))
         */
        @JvmStatic
        private fun getCulprits(throwable: Throwable): List<String> {
            val culprits = mutableListOf<String>()
            val culpritPredicate = Predicate<String> { className ->
                DOAPP_REGEX.matcher(className).matches() || NCS_REGEX.matcher(className).matches()
            }
            // Walks the cause chain outward, so frames come in order: the throwable's own frames
            // first, then each cause's frames in turn.
            var nextCause: Throwable? = throwable
            while (nextCause != null) {
                for (element in nextCause.stackTrace) {
                    if (culpritPredicate.apply(element.className)) {
                        // Each matching frame gives its own entry, so recursion through the same
                        // method shows up more than once.
                        val culprit = "${element.className}.${element.methodName} (${element.fileName}:${element.lineNumber})"
                        culprits.add(culprit)
                    }
                }
                nextCause = nextCause.cause
            }

            return culprits
        }

        /**
         * Get the "fingerprints" of the throwable. fingerprints are used to group like errors together.
         */
        @JvmStatic
        private fun getFingerprints(throwable: Throwable) : List<String>? {
            val fingerprints = mutableListOf<String>()
            when (throwable) {
                is CompositeException ->
                    throwable.exceptions.forEach { inner ->
                        fingerprints.addAll(getCulprits(inner).map {
                            "${inner.javaClass.simpleName} from $it"
                        })
                    }
                else -> fingerprints.addAll(getCulprits(throwable).map {
                    "${throwable.javaClass.simpleName} from $it"
                })
            }

            if(fingerprints.isEmpty()){
                // Fallback when no frame matched: it uses the throwable's top frame, with its
                // class, method and file but no line number.
                val throwableSentryElement = throwable.stackTrace.getOrNull(0)
                if(throwableSentryElement != null) fingerprints.add("${throwable.javaClass.simpleName} : ${throwableSentryElement.className}.${throwableSentryElement.methodName} (${throwableSentryElement.fileName})")
            }

            // Returns null rather than an empty list when the throwable has no stack frames at
            // all.
            return if(fingerprints.isEmpty()) null else fingerprints
        }
    }

    /**
     * This class is just an extension on the Uncaught exception handler, who's main job is to push all exception
     * data into Sentry, and also log a few additional metrics for debugging.
     */
    private class NewscycleCrashHandler(val defaultHandler : Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        /**
         * Capture happens before the exception is passed on, because the previous handler normally
         * ends the process. Channel extras are added only after MobileLocalNews reports that
         * loading is complete. Release and environment are copied from the stored client, since
         * this event is built by hand instead of through the client's usual path.
         */
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            EventBuilder()
                .withLevel(Event.Level.FATAL)
                .apply {
                    setThrowableData(this, throwable)
                }
                .apply {
                    if(MobileLocalNews.isLoadingComplete()){
                        setChannelExtras(this, MobileLocalNews.getWeatherModule(), MobileLocalNews.getPushModule())
                    }
                }
                .run {
                    val storedClient = Sentry.getStoredClient()
                    storedClient.runBuilderHelpers(this)
                    withRelease(storedClient.release)
                    withEnvironment(storedClient.environment)

                    Sentry.capture(this.build())

                    defaultHandler?.uncaughtException(thread, throwable)
            }
        }
    }
}
