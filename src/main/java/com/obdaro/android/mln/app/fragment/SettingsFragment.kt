/*
 * Hosts the app's settings screen: it inflates a preference hierarchy stored in the app's private
 * shared preferences, keeps references to each item, and routes every click and value change
 * through this fragment's listener callbacks. A SettingsPresenter taken from the host activity
 * drives what is shown through the SettingsView methods, such as hiding push groups, setting the
 * weather unit and autoplay value, or showing debug items; the fragment reports user changes back
 * to it. The presenter is fetched in onActivityCreated, attached in onResume and detached in
 * onPause, so view calls only arrive while the screen is resumed. Tapping the version entry counts
 * toward a debug mode that reveals a debug menu and a feedback item, which collects process and
 * logcat output off the main thread and attaches it to a support email.
 */
package com.obdaro.android.mln.app.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.app.presenter.SettingsPresenter
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.debug.DebugActivity
import com.obdaro.android.mln.debug.DebugUtils
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.settings.OssInfoActivity
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Preconditions
import com.google.common.base.Throwables

import java.io.File
import java.io.IOException
import java.nio.charset.Charset

import okio.Okio

import rx.Observable
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Acts as the presenter's view and as the listener for every preference; onClick is empty.
 */
class SettingsFragment : PreferenceFragmentCompat(),
    Preference.OnPreferenceClickListener,
    Preference.OnPreferenceChangeListener,
    View.OnClickListener,
    SettingsPresenter.SettingsView {

    // push
    private lateinit var pushCategory: PreferenceCategory
    /**
     * Push items; some are only hidden or disabled by presenter calls and have no listener here.
     */
    private lateinit var pushSwitch: SwitchPreference
    private lateinit var pushSettings: Preference
    private lateinit var customizeAlerts: Preference
    private lateinit var pushSound: SwitchPreference
    private lateinit var pushVibration: SwitchPreference

    // content
    private lateinit var appSettingsCategory: PreferenceCategory
    private lateinit var tempUnits: ListPreference
    private lateinit var autoPlay: ListPreference

    // app info
    private lateinit var infoCategory: PreferenceCategory
    private lateinit var helpPreference: Preference
    private lateinit var feedbackPreference: Preference
    private lateinit var debugPreference: Preference
    private lateinit var appVersion: Preference
    private lateinit var termsOfService: Preference
    private lateinit var privacyPolicy: Preference
    private lateinit var openSource: Preference
    private lateinit var devTeam: Preference
    /**
     * Counts taps on the version entry; it is reset to 0 or set to CLICKS_TO_ENABLE_DEBUG whenever
     * setDebugMode runs.
     */
    private var debugClickCount: Int = 0
    /**
     * Set in onActivityCreated, so it must not be touched from onCreatePreferences.
     */
    private lateinit var presenter: SettingsPresenter


    /**
     * Resource strings that are the stored list values; they are compared against incoming values
     * in onPreferenceChange and used to set selections in updateSelectedUnits.
     */
    private lateinit var enabledValue:String
    private lateinit var wifiValue:String
    private lateinit var disabledValue:String
    private lateinit var celsiusValue:String
    private lateinit var fahrenheitValue:String

    /**
     * Must be implemented by the host activity; onActivityCreated fails with IllegalStateException
     * otherwise.
     */
    interface Callbacks {
        fun openNotificationSettings()
        fun getSettingsPresenter(): SettingsPresenter
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The preference file name and mode must be set before inflation so the inflated items
        // read and persist their values in that file.
        preferenceManager.sharedPreferencesName = MobileLocalNews.SHARED_PREFS_NAME
        preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
        setPreferencesFromResource(R.xml.preferences, rootKey)
        enabledValue = getString(R.string.enabled_value)
        wifiValue = getString(R.string.wifi_only_value)
        disabledValue = getString(R.string.disabled_value)
        celsiusValue = getString(R.string.celsius_value)
        fahrenheitValue = getString(R.string.fahrenheit_value)

        // push
        pushCategory = findPreference(getString(R.string.PREFS_PUSH_CATEGORY))!!
        // Each lookup uses !!, so a key missing from the XML crashes with a NullPointerException
        // at creation.
        pushSwitch = findPreference(getString(R.string.ns_news_alerts))!!
        pushSettings = findPreference(getString(R.string.ns_system_settings))!!
        customizeAlerts = findPreference(getString(R.string.ns_customize_alerts))!!
        pushSound = findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND))!!
        pushVibration = findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE))!!

        // content
        appSettingsCategory = findPreference(getString(R.string.PREFS_APP_SETTINGS_CATEGORY))!!
        autoPlay = findPreference(getString(R.string.cnt_autoplay))!!
        tempUnits = findPreference(getString(R.string.PREFS_SETTING_WEATHER_UNITS))!!

        // about
        infoCategory = findPreference(getString(R.string.PREFS_ABOUT_CATEGORY))!!
        helpPreference = findPreference(getString(R.string.PREFS_HELP))!!
        debugPreference = findPreference(getString(R.string.PREFS_DEBUG_MENU_KEY))!!
        // The debug and feedback items start hidden and are only shown by setDebugMode(true).
        debugPreference.isVisible = false
        feedbackPreference = findPreference(getString(R.string.PREFS_FEEDBACK_KEY))!!
        feedbackPreference.isVisible = false
        appVersion = findPreference(getString(R.string.PREFS_APP_VERSION))!!
        termsOfService = findPreference(getString(R.string.PREFS_TERMS_OF_SERVICE))!!
        privacyPolicy = findPreference(getString(R.string.PREFS_PRIVACY_POLICY))!!
        openSource = findPreference(getString(R.string.PREFS_OPEN_SOURCE_SOFTWARE))!!
        devTeam = findPreference(getString(R.string.PREFS_DEVELOPMENT_TEAM))!!

        // setup listeners
        // push
        pushSwitch.onPreferenceChangeListener = this
        customizeAlerts.onPreferenceClickListener = this
        pushSettings.onPreferenceClickListener = this

        // preferences
        tempUnits.onPreferenceChangeListener = this
        autoPlay.onPreferenceChangeListener = this

        // about
        helpPreference.onPreferenceClickListener = this
        debugPreference.onPreferenceClickListener = this
        feedbackPreference.onPreferenceClickListener = this
        // Shows the build version name as the summary; tapping it goes to appVersionHit.
        appVersion.summary = BuildConfig.VERSION_NAME
        appVersion.onPreferenceClickListener = this
        termsOfService.onPreferenceClickListener = this
        privacyPolicy.onPreferenceClickListener = this
        openSource.onPreferenceClickListener = this
        devTeam.onPreferenceClickListener = this
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Host checks happen here rather than in onAttach, and the presenter is taken from the
        // host rather than created.
        Preconditions.checkState(activity is Callbacks, "Activity must implement Callbacks")
        presenter = (activity as Callbacks).getSettingsPresenter()
    }

    override fun onResume() {
        super.onResume()
        // Pushes the stored debug flag to the presenter first, which can call back into
        // setDebugMode and restore the debug items' visibility.
        if (null != activity) {
            presenter.setDebugMode(MLNSession.getExistingInstance(activity).inDebugMode())
        }
        // Attaching here and detaching in onPause keeps presenter calls limited to the resumed
        // fragment.
        presenter.attachView(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.detachView()
    }

    /**
     * Only hides; passing false leaves the item's current visibility unchanged.
     */
    override fun hideDoAppBranding(shouldHide: Boolean) {
        if (shouldHide){
            devTeam.isVisible = false
        }
    }

    override fun hidePushPreference() {
        pushCategory.isVisible = false
    }

    override fun hideSoundVibrate() {
        pushSound.isVisible = false
        pushVibration.isVisible = false
    }

    override fun hideTopics() {
        customizeAlerts.isVisible = false
    }

    override fun hidePushSwitch() {
        pushSwitch.isVisible = false
    }

    override fun hidePushSettings() {
        pushSettings.isVisible = false
    }

    override fun setPushEnabled(shouldEnable: Boolean) {
        pushSwitch.isChecked = shouldEnable
    }

    /**
     * Sound and vibration stay visible but are greyed out when disabled.
     */
    override fun setPushOptionsEnabled(shouldEnable: Boolean) {
        pushSound.isEnabled = shouldEnable
        pushVibration.isEnabled = shouldEnable
    }

    override fun hideWeatherPreference() {
        tempUnits.isVisible = false
    }

    override fun updateSelectedUnits(units: WeatherService.Units) {
        val unitsStr = when(units){
            WeatherService.Units.METRIC -> celsiusValue
            WeatherService.Units.IMPERIAL -> fahrenheitValue
            else -> throw IllegalArgumentException("Unknown unit:$units")
        }
        // For example METRIC selects celsiusValue, and the summary then shows that entry's display
        // label rather than the raw value.
        tempUnits.value = unitsStr
        tempUnits.summary = tempUnits.entry
    }

    override fun updateAutoPlay(autoPlayValue: String) {
        autoPlay.value = autoPlayValue
        // The value must match one of the list's entry values for entry to be non-null in the
        // summary.
        autoPlay.summary = autoPlay.entry
    }

    override fun onClick(view: View?) {
        // Intentional no op.
    }

    override fun setDebugMode(shouldShow: Boolean) {
        // Without an attached activity the call does nothing at all, including the visibility
        // changes.
        val context = activity?:return
        val updated = MLNSession.getExistingInstance(context)
        // Only writes the session flag when it differs, so repeated calls with the same value do
        // no write.
        if (shouldShow != updated.inDebugMode()) {
            updated.setDebugMode(shouldShow)
        }
        if (shouldShow) {
            debugPreference.isVisible = true
            feedbackPreference.isVisible = true
            // Setting the count to the threshold makes further version taps go past it, so they
            // show build info instead of enabling debug again.
            debugClickCount = CLICKS_TO_ENABLE_DEBUG
        } else {
            debugPreference.isVisible = false
            feedbackPreference.isVisible = false
            debugClickCount = 0
        }
    }

    /**
     * Matches on the clicked item's key against each stored item's key; unmatched keys are
     * ignored.
     */
    override fun onPreferenceClick(clickedPreference: Preference): Boolean {
        val settingRetriever = MobileLocalNews.getSettingRetriever()
        when (clickedPreference.key) {
            customizeAlerts.key ->
                launchAlertCustomization()
            pushSettings.key ->
                launchSystemSettings()
            helpPreference.key ->
                launchHelp(settingRetriever)
            appVersion.key ->
                appVersionHit()
            termsOfService.key ->
                launchTermsOfService(settingRetriever)
            privacyPolicy.key ->
                launchPrivacyPolicy(settingRetriever)
            openSource.key ->
                launchOSS()
            devTeam.key ->
                launchDevTeamSite()
            debugPreference.key ->
                launchDebugMenu()
            feedbackPreference.key ->
                launchContactSupport(settingRetriever)
        }
        // Returning true marks every click as handled.
        return true
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // The session is needed only by the push branch but is fetched for every change.
        val mln = MLNSession.getExistingInstance(activity)

        when(preference.key){
            pushSwitch.key -> {
                val isOptedIn = newValue as Boolean
                if (isOptedIn) {
                    PushUtils.optIn(mln)
                } else {
                    PushUtils.optOut(mln)
                }
                // Opt-in or opt-out runs before the presenter is told, so the presenter sees the
                // new state.
                presenter.setPushEnabled(isOptedIn)
            }
            tempUnits.key -> {
                val unitsValue = newValue as String
                // Converts the stored list value to the service enum; any other value throws and
                // the change is not saved.
                val units = when(unitsValue){
                    celsiusValue -> WeatherService.Units.METRIC
                    fahrenheitValue -> WeatherService.Units.IMPERIAL
                    else -> throw IllegalArgumentException("Unknown units value:$unitsValue")
                }
                presenter.setWeatherUnits(units)
            }
            autoPlay.key -> {
                val autoPlayValue = newValue as String
                // Only accepts the three known values and forwards the same string; an unknown
                // value throws.
                val playValue = when(autoPlayValue){
                    enabledValue -> enabledValue
                    wifiValue -> wifiValue
                    disabledValue -> disabledValue
                    else -> throw IllegalArgumentException("Unknown autoPlay value:$autoPlayValue")
                }
                presenter.setAutoPlay(playValue)
            }
            else -> {
                // Unknown keys are logged, yet the method still returns true.
                Timber.e("Unknown preference:${preference.key}: -> val:$newValue")
            }
        }
        // Returning true lets the preference persist newValue to the shared preferences.
        return true
    }

    private fun launchSystemSettings() {
        // The app notification settings screen action exists only from Android O; older versions
        // get a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent()
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
            startActivity(intent)
        } else {
            Toast.makeText(activity, "This action is unsupported on this device OS.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchAlertCustomization() {
        // Chooses the customization type from whether the push module supports push.
        val type = if (MobileLocalNews.getPushModule().doesAppSupportPush()) {
            PushCustomizationActivity.PushType.TOPIC
        } else {
            PushCustomizationActivity.PushType.WX
        }
        startActivity(PushCustomizationActivity.getLaunchIntent(requireContext(), type))
    }

    private fun launchContactSupport(settings: SettingRetriever) {
        // Falls back to a built-in address when the setting is absent.
        val email = settings.getSettingForKey("SUPPORT_EMAIL").or("help@support.example")
        sendEmail(email)
    }

    private fun launchHelp(settings: SettingRetriever) {
        val url = settings.getSettingForKey("SUPPORT_WEBSITE").orNull()
        // With no support URL setting, a toast is shown instead of opening a browser.
        if (null != url) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            Toast.makeText(activity, "Unable to open FAQ Page. Url missing.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Worked example with the threshold of 10: taps 1 to 6 show build info, taps 7, 8 and 9 show
     * 3, 2 and 1 remaining, tap 10 enables debug mode, and any later tap shows build info again.
     */
    private fun appVersionHit() {
        debugClickCount++
        val msg:String
        if (debugClickCount == CLICKS_TO_ENABLE_DEBUG) {
            presenter.setDebugMode(true)
            msg = getString(R.string.enable_debug_mode)
        } else if (debugClickCount >= CLICKS_TO_ENABLE_DEBUG - 3 && debugClickCount < CLICKS_TO_ENABLE_DEBUG) {
            msg = getString(R.string.entering_debug_mode, CLICKS_TO_ENABLE_DEBUG - debugClickCount)
        } else {
            msg = getString(R.string.build_info, BuildConfig.BUILD_DATE, BuildConfig.VERSION_CODE)
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun launchTermsOfService(settings: SettingRetriever) {
        // A missing or empty URL setting makes loadUrl do nothing, with no message to the user.
        loadUrl(settings.getSettingForKey("MLN_TERMS").orNull())
    }

    private fun launchPrivacyPolicy(settings: SettingRetriever) {
        loadUrl(settings.getSettingForKey("MLN_PRIVACY_POLICY").orNull())
    }

    private fun launchOSS() {
        startActivity(Intent(activity, OssInfoActivity::class.java))
    }

    private fun launchDevTeamSite() {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse("http://www.developer.example")
        this.startActivity(browserIntent)
    }

    private fun launchDebugMenu() {
        // Skipped silently when the fragment is detached.
        activity?.let {
            startActivity(DebugActivity.newIntent(it))
        }
    }

    /**
     * Creates and sends the feedback email.
     *
     * @param emailAddress
     * The recipient of the email.
     */
    private fun sendEmail(emailAddress: String) {
        // requireContext throws if the fragment is not attached when the feedback item is tapped.
        val context = requireContext()
        Toast.makeText(context, "Building E-mail...", Toast.LENGTH_SHORT).show()

        // Logs are written into the app's external files directory under logs, which the
        // FileProvider must expose for the attachment to work.
        val tempDir = context.getExternalFilesDir("logs")
        // Deferring runs the process calls and file writing on the IO scheduler when subscribed,
        // not on the calling thread.
        Observable.defer {
            try {
                val logFile = writeDebugLogs(tempDir)
                return@defer Observable.just(logFile)
            } catch (e: IOException) { // Return empty observable on error
                // An IOException yields an empty stream; toSingle turns that into an error, so
                // onError sends the email without an attachment.
                return@defer Observable.empty<File>()
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .toSingle()
            .subscribe(object: SingleSubscriber<File>(){
                override fun onSuccess(value: File) {
                    sendFeedbackEmail(emailAddress, value)
                }

                // Runs on the main thread because of observeOn, so building and starting the
                // chooser is allowed here.
                override fun onError(error: Throwable?) {
                    Timber.e(error, "Failed to get log files")
                    sendFeedbackEmail(emailAddress, null)
                }

            })
    }

    @Throws(IOException::class)
    private fun writeDebugLogs(tempDir: File): File {
        var pids: String
        try {
            val pidProcess = ProcessBuilder("ps").start()
            pids = Okio.buffer(Okio.source(pidProcess.inputStream))
                .readByteString().toByteArray().toString(Charset.defaultCharset())
        } catch (e: IOException) {
            pids = "Failed to get pids.\n $e \n ${Throwables.getStackTraceAsString(e)}"
        }

        var logcat: String
        try {
            // The command line is split on spaces into separate process arguments.
            val logcatProcess = ProcessBuilder("logcat -d -v threadtime -b all".split(" ")).start()
            logcat = Okio.buffer(Okio.source(logcatProcess.inputStream))
                .readByteString().toByteArray().toString(Charset.defaultCharset())
        } catch (e: IOException) {
            logcat = "Failed to get logs.\n $e \n ${Throwables.getStackTraceAsString(e)}"
        }

        // Creates a uniquely named file with a Feedback prefix and .txt suffix in the given
        // directory.
        val logFile = File.createTempFile("Feedback", ".txt", tempDir)
        val sink = Okio.buffer(Okio.sink(logFile))
        sink.writeString("-----------------------------] PIDS [----------------------\n", Charset.defaultCharset())
        sink.writeString(pids, Charset.defaultCharset())
        sink.writeString("\n\n\n", Charset.defaultCharset())
        sink.writeString("-----------------------------] LOGS [----------------------\n", Charset.defaultCharset())
        sink.writeString(logcat, Charset.defaultCharset())
        sink.writeString("\n", Charset.defaultCharset())
        // Closing flushes the buffered sink; without it the file could be left incomplete.
        sink.close()
        return logFile
    }

    /**
     * The body is a separator block for the user to write above, followed by the debug text blob.
     */
    private fun sendFeedbackEmail(emailAddress: String, logfile: File? = null) {
        var body = "\n\n${getString(R.string.email_separator)} \n"
        body += "${getString(R.string.email_replace_line)} \n"
        body += "${getString(R.string.email_separator)} \n\n\n"
        body += DebugUtils.getDebugTextBlob(activity).toString()

        val shareBuilder = ShareCompat.IntentBuilder.from(activity)
            .addEmailTo(emailAddress)
            .setType("message/rfc822")
            .setSubject(
                getString(
                    R.string.email_support_title,
                    "Sample Station",
                    BuildConfig.VERSION_NAME
                )
            )
            .setText(body)
        // The log file is attached only if present and readable, through a content URI from the
        // app's FileProvider authority.
        if (null != logfile && logfile.canRead()) {
            shareBuilder.addStream(
                FileProvider.getUriForFile(
                    requireContext(),
                    BuildConfig.FILE_PROVIDER,
                    logfile
                )
            )
        }
        // Lets the user pick the mail app; the message/rfc822 type narrows the choice to email
        // handlers.
        shareBuilder.startChooser()
    }

    private fun loadUrl(url: String?) {
        // Null or empty URLs are ignored.
        if (!url.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }
    }

    companion object {
        @JvmField
        val TAG: String = SettingsFragment::class.java.simpleName

        /**
         * Number of version taps needed to turn on debug mode; appVersionHit derives its countdown
         * from it.
         */
        const val CLICKS_TO_ENABLE_DEBUG = 10

        @JvmStatic
        fun newInstance(): SettingsFragment {
            val f = SettingsFragment()
            // An empty arguments bundle is set so callers can add arguments later without a null
            // check.
            f.arguments = Bundle()
            return f
        }
    }
}
