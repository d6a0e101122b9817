/*
 * Android application object that starts process-wide services and holds static state the rest of
 * the app reads through static getters. onCreate sets up ThreeTen time zone data, reads device and
 * app properties, and then builds one OkHttp client. That client backs both the Picasso singleton
 * and the static network service. Later, callers set the app id, subscribe to updateAppSettings to
 * build a ContentWarden, and pass the result to setAppContent. Getters guarded by checkNotNull
 * throw a NullPointerException until their matching setter has run.
 */
package com.obdaro.android.mln.application;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.android.tools.data.PlayServicesUtils;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.warden.CategoryConverter;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.content.warden.MlnContentSource;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUserAgent;
import com.google.android.gms.security.ProviderInstaller;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.newscycle.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.UUID;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;
import org.threeten.bp.ZoneId;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Extending MultiDexApplication installs multidex support before onCreate runs.
 */
public class MobileLocalNews extends MultiDexApplication {

    public static final String TAG = "MobileLocalNews";
    /**
     * Resolves to "MobileLocalNews.shared-preferences"; the saved app id, the UUID and the tester
     * proxy settings are all kept in this one private file.
     */
    public static final String SHARED_PREFS_NAME = TAG + ".shared-preferences";
    private static final String PREF_SAVED_APP_ID = TAG + ".SAVED_APP_ID";
    /**
     * 20 * 1024 * 1024 bytes; the most the OkHttp disk cache in startServices may hold.
     */
    private static final int CACHE_SIZE_20MB = 20971520;
    private static OkNetwork networkService;
    private static String appId, osVersion, phoneModel;
    private static Location detectedLocation;
    /**
     * Read from Persistence once, in setApplicationProperties.
     */
    private static int stableSegmentId;
    /**
     * Stays false until setLoadingComplete; setAppId sets it back to false so the loading flow has
     * to run again.
     */
    private static boolean loadingComplete = false;

    private static WeatherModule weatherModule;
    private static PushModule pushModule;
    private static AdModule adModule;
    private static Clock clock;
    private static AppThemeTinter appThemeTinter;


    public static String getAppId() {
        return appId;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getPhoneModel() {
        return phoneModel;
    }

    public static int getStableSegmentId() {
        return stableSegmentId;
    }

    public static Location getDetectedLocation() {
        return detectedLocation;
    }

    private static ContentRetriever content;
    private static ArticleTemplate articleTemplate;
    private static SettingRetriever settings;

    /**
     * Built in startServices during onCreate, so buildHttpClient must not be called before
     * onCreate.
     */
    private OkHttpClient httpClient;
    private boolean webViewDebugEnabled;
    private Subscription jodaInitSub;

    public static ArticleTemplate getArticleTemplate() {
        return articleTemplate;
    }

    /**
     * A null context fails at once with a NullPointerException carrying this message, not later
     * inside the framework.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        Preconditions.checkNotNull(context, "Cannot fetch shared preferences from a null context");

        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @SuppressLint("CommitPrefEdits")
    public static String getUUID(Context context) {
        final String NEWSCYCLE_UUID_KEY = "NEWSCYCLE_UUID_KEY";
        SharedPreferences preferences = getSharedPreferences(context);
        // The first call finds no value, generates a random UUID and stores it with apply, which
        // writes asynchronously; later calls return the stored value.
        String uuid = preferences.getString(NEWSCYCLE_UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            Timber.i("Creating new UUID:%s", uuid);
            preferences.edit().putString(NEWSCYCLE_UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    @MainThread
    public static Clock getClock() {
        // The clock is created on first use and kept, so it stays fixed to the default zone in
        // effect at that first call.
        if (clock == null) {
            clock = Clock.systemDefaultZone();
        }
        return clock;
    }

    public static OkNetwork getNetworkService() {
        return networkService;
    }

    public static AppThemeTinter getAppThemeTinter() {
        return appThemeTinter;
    }

    public OkHttpClient.Builder buildHttpClient() {
        // newBuilder starts from the shared client's settings, so clients built from it keep the
        // user agent interceptor, cache and proxy.
        return httpClient.newBuilder();
    }

    public static ContentRetriever getContentRetriever() {
        // Throws until setAppContent has stored a ContentWarden; setAppId sets this back to null.
        return Preconditions.checkNotNull(content, "Content was accessed before being set");
    }

    public static SettingRetriever getSettingRetriever() {
        return Preconditions.checkNotNull(settings, "Settings were accessed before being set");
    }

    public static WeatherModule getWeatherModule() {
        return Preconditions.checkNotNull(weatherModule, "Weather module accessed before being set");
    }


    public static boolean isLoadingComplete() {
        return loadingComplete;
    }

    public static PushModule getPushModule(){
        return Preconditions.checkNotNull(pushModule, "Push module accessed before being set");
    }

    public static AdModule getAdModule() {
        return Preconditions.checkNotNull(adModule, "Ad module accessed before being set");
    }


    public static MobileLocalNews getInstance(Context context) {
        // The cast assumes the application context is an instance of this class; any other type
        // throws ClassCastException.
        return (MobileLocalNews) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any ZoneId use, including the lookup on the next line.
        AndroidThreeTen.init(this);
        // Loads the default zone rules once on an io thread so that later zone lookups are
        // quicker; the result is discarded, and the subscription is kept only so onTerminate can
        // unsubscribe.
        jodaInitSub = Observable.fromCallable(() -> ZoneId.systemDefault().getRules()).subscribeOn(Schedulers.io()).subscribe();
        // Debug logging is planted only in test builds; in other builds the Timber calls below
        // have no tree.
        if (BuildConfig.TEST_MODE) {
            Timber.plant(new Timber.DebugTree());
        }
        setApplicationProperties();
        startServices();
        // Web contents debugging starts off; the field set with it is what getWebviewDebugEnable
        // reports.
        setWebviewDebugEnable(false);
        enableTooling();

        Timber.i("****************************************************************");
        Timber.i("Starting Newscycle Mobile App");
        Timber.i("(AppID: %s, AppName: %s, Version: %s)", BuildConfig.APP_ID, "Example News", BuildConfig.VERSION_NAME);
        Timber.i("****************************************************************");
        Timber.v("Stable id is %s", getStableSegmentId());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so on devices this
        // cleanup does not run.
        jodaInitSub.unsubscribe();
        jodaInitSub = null;
    }

    /**
     * Clears content and the loading flag on every call, even with the same id. Debug overrides
     * are cleared and the id is saved only when it differs from the saved one. For example, with
     * "A" saved, "B" clears overrides and saves "B", while "A" writes nothing.
     */
    public void setAppId(String appId) {
        content = null;
        loadingComplete = false;
        if (!Objects.equal(appId, getSavedAppId().orNull())) {
            SharedPreferences sharedPreferences = getSharedPreferences(this);
            // Make sure to remove any overridden segmentation data when changing app ids!
            Persistence.clearDebugOverrides(sharedPreferences);
            sharedPreferences.edit().putString(PREF_SAVED_APP_ID, appId).apply();
        }
        MobileLocalNews.appId = appId;

    }

    /**
     * Absent until setAppId has stored an id; the built-in fallback used at startup is never
     * written here.
     */
    public Optional<String> getSavedAppId() {
        return Optional.fromNullable(getSharedPreferences(this).getString(PREF_SAVED_APP_ID, null));
    }

    public void setAppThemeTint(AppThemeTinter tinter) {
        appThemeTinter = tinter;
    }

    /**
     * The app id, the hidden-content preference and Play Services availability are read when this
     * is called. Nothing is fetched until a subscriber arrives, and subscribeOn moves that work
     * onto an io thread.
     */
    public Observable<ContentWarden> updateAppSettings() {
        return createWarden(getNetworkService(),
                getAppId(),
                Persistence.shouldShowHiddenContent(getSharedPreferences(this)),
                PlayServicesUtils.isGooglePlayServicesAvailable(MobileLocalNews.this))
                .subscribeOn(Schedulers.io());
    }

    /**
     * One ContentWarden serves as both the content and the settings retriever, and exception
     * logging is configured only once content has arrived.
     */
    public void setAppContent(ContentWarden appContent) {
        Timber.i("Setting App Content from LoadingActivity");
        content = appContent;
        settings = appContent;
        startExceptionLogging();
    }

    public void setDetectedLocation(Location newDetectedLocation) {
        // A null update keeps the previous value, which stays null until a first non-null location
        // arrives.
        if (newDetectedLocation != null) {
            Timber.i("Updating location to %s", newDetectedLocation);
            detectedLocation = newDetectedLocation;
        } else {
            Timber.i("Using default locations because location update was null");
        }
    }

    public void setArticleTemplate(ArticleTemplate template) {
        articleTemplate = template;
    }

    public void setLoadingComplete() {
        loadingComplete = true;
    }

    public void setWeatherModule(WeatherModule module) {
        // Rejecting null here means getWeatherModule can only throw before the first call, never
        // after it.
        weatherModule = Preconditions.checkNotNull(module, "Major issue, cannot set weather module to null!");
    }

    public void setPushModule(PushModule module) {
        pushModule = Preconditions.checkNotNull(module, "Major issue, cannot set push module to null!");
    }

    public void setAdModule(AdModule module){
        adModule = Preconditions.checkNotNull(module, "Major issue, cannot set ad module to null!");
    }

    private void setApplicationProperties() {
        SharedPreferences sharedPrefs = getSharedPreferences(this);
        String modelDescription = MoreObjects.firstNonNull(Build.MODEL, "UnknownModel");
        // \W removes every character outside ASCII letters, digits and underscore, so "Pixel 7
        // Pro" becomes "Pixel7Pro"; the result is then cut to at most 30 characters.
        modelDescription = modelDescription.replaceAll("\\W", "");
        if (modelDescription.length() > 30) {
            modelDescription = modelDescription.substring(0, 30);
        }
        try {
            // After that filtering, URL encoding leaves the text unchanged.
            modelDescription = URLEncoder.encode(modelDescription, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("Unable to encode device description: %s - %s", modelDescription, e.getMessage());
        }

        // With no saved id this falls back to the built-in id, the same id sent in the user agent
        // and logged at startup.
        appId = sharedPrefs.getString(PREF_SAVED_APP_ID, BuildConfig.APP_ID);
        // Falls back to a placeholder when the platform reports no release string.
        osVersion = MoreObjects.firstNonNull(Build.VERSION.RELEASE, "UnknownVersion");
        phoneModel = modelDescription;
        stableSegmentId = Persistence.getStableSegmentationId(sharedPrefs);
    }

    public void setWebviewDebugEnable(boolean val) {
        // This WebView setting is static and applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(val);
        webViewDebugEnabled = val;
    }

    public boolean getWebviewDebugEnable() {
        return webViewDebugEnabled;
    }

    private void startExceptionLogging() {
        MLNSession.configureSentry(this);
    }

    /**
     * Builds the networking stack used everywhere else: one client, shared by image loading and
     * content requests.
     */
    private void startServices() {
        // attempt to update the security provider
        ProviderInstaller.installIfNeededAsync(getBaseContext(), new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                Timber.i("Installed Security Provider");
            }

            @Override
            public void onProviderInstallFailed(int i, Intent intent) {
                Timber.w("Failed to install Security provider RC=%d", i);
            }
        });
        // A null cache directory means the client runs with no disk cache.
        File httpCacheDirectory = CacheUtils.getCacheDir(this, "network");
        Cache cache = null;
        if (httpCacheDirectory != null) {
            cache = new Cache(httpCacheDirectory, CACHE_SIZE_20MB);
        }
        // Null unless the tester proxy preference is on; OkHttp treats a null proxy as no explicit
        // proxy.
        Proxy debugProxy = getProxy();
        if (debugProxy != null) {
            Timber.d("Starting network services with proxy at address %s", debugProxy.address());
        } else {
            Timber.d("Starting network services");
        }
        OkHttpClient.Builder builder = new OkHttpClient
                .Builder()
                .addInterceptor(new OkUserAgent(Build.VERSION.RELEASE, BuildConfig.APP_ID, BuildConfig.VERSION_NAME))
                .proxy(debugProxy);
        if (cache != null) builder.cache(cache);
        this.httpClient = builder.build();
        Picasso.Builder picassoBuilder = new Picasso.Builder(this);
        // Picasso downloads through the same client, so images share its cache, proxy and user
        // agent.
        picassoBuilder.downloader(new OkHttp3Downloader(httpClient));
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops the alpha channel.
        picassoBuilder.defaultBitmapConfig(Bitmap.Config.RGB_565);
        if (BuildConfig.TOOLED_MODE) {
            picassoBuilder.loggingEnabled(true);
            picassoBuilder.indicatorsEnabled(true);
        }
        // Picasso allows the singleton to be set only once, and only before Picasso.with is first
        // called; otherwise it throws IllegalStateException.
        Picasso.setSingletonInstance(picassoBuilder.build());
        networkService = new OkHttpNetworkClient(httpClient);
    }

    private void enableTooling() {
        // Violations are only logged and are checked only in tooled builds; they never crash the
        // app.
        if (BuildConfig.TOOLED_MODE) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
    }

    @Nullable
    public Proxy getProxy() {
        SharedPreferences prefs = getSharedPreferences(this);
        // Once the proxy is enabled, host and port are both required; a missing value throws
        // NullPointerException, and a port such as "abc" makes parseInt throw
        // NumberFormatException, while "8888" gives port 8888.
        if (prefs.getBoolean(getString(R.string.PREFS_TESTER_ENABLE_PROXY), false)) {
            String host = prefs.getString(getString(R.string.PREFS_TESTER_PROXY_HOST), null);
            String port = prefs.getString(getString(R.string.PREFS_TESTER_PROXY_PORT), null);
            Preconditions.checkNotNull(host, "Must specify the proxy host to enable the proxy");
            Preconditions.checkNotNull(port, "Must specify the proxy port to enable the proxy");
            // The InetSocketAddress constructor tries to resolve the host name at once.
            InetSocketAddress debugHost = new InetSocketAddress(host, Integer.parseInt(port));
            return new Proxy(Proxy.Type.HTTP, debugHost);
        }
        return null;
    }

    private Observable<ContentWarden> createWarden(OkNetwork network, String appId, boolean showHiddenChannels, boolean playServicesAvailable) {
        // Turning on hidden content switches off the dead and empty filters. Unknown categories
        // are always dropped, only android device types are kept, and radar is dropped when Play
        // Services is missing.
        final CategoryConverter converter = new CategoryConverter.Builder()
                .filterDead(!showHiddenChannels)
                .filterEmpty(!showHiddenChannels)
                .filterDeviceTypes("android")
                .filterUnknown(true)
                .filterUnsupportedRadar(!playServicesAvailable)
                .build();
        MlnContentSource mlnService = new MlnContentSource(network, converter);
        return ContentWarden.createForApp(mlnService, appId, ContentWarden.AppType.ANDROID)
                .doOnNext(new Action1<ContentWarden>() {
                    @Override
                    public void call(ContentWarden contentWarden) {
                        // Counts only the top-level categories; for example, 5 categories with 3
                        // subcategories each log 5 and 15.
                        int numCategories = Iterables.size(contentWarden.getCategories());
                        int numSubCategories = FluentIterable.from(contentWarden.getCategories())
                                .transformAndConcat(Categories.TO_SUBCATS)
                                .size();
                        Timber.i("**** ContentWarden created for AppId %s with %d categories and %d subcategories",
                                appId, numCategories, numSubCategories);
                    }
                });
    }
}
