/*
 * Gives each test a fresh MockWebServer whose root URL is written to the mln.content.url system
 * property. loadApp drives LoadingActivity against one queued answer, and idleUntil polls the main
 * looper for a condition. After each test the server stops and the listed statics, Picasso's
 * singleton, Timber trees and the main thread's uncaught handler are cleared, so the next test
 * starts cold.
 */
package com.obdaro.android.mln;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.obdaro.android.mln.app.activity.LoadingActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import timber.log.Timber;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps static fields between tests while it makes a new Application for each: this
 * resets the app's statics after each test, and loads content from a MockWebServer as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase extends Assert {

    /**
     * Recreated for each test by startServer; tests enqueue answers on it before anything fetches.
     */
    protected MockWebServer server;

    protected static MobileLocalNews app() {
        return (MobileLocalNews) RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences preferences() {
        return MobileLocalNews.getSharedPreferences(app());
    }

    /**
     * Reads the sample app JSON by a path relative to the working directory, so tests must run
     * from the directory holding stubs; a missing file surfaces as UncheckedIOException.
     */
    protected static String sampleApp() {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/content-server/apps/2205.json")), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
        // Each test's server has a new port, so the property is rewritten every time.
        System.setProperty("mln.content.url", server.url("/").toString());
    }

    @After
    public void resetStatics() throws Exception {
        server.shutdown();
        // Only non-static-final fields are reset: booleans to false, ints to 0, everything else to
        // null. field.set rejects null for any other primitive type.
        for (Class<?> holder : new Class<?>[]{MobileLocalNews.class, MLNSession.class, SentryManager.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
                }
            }
        }
        // Cleared so the next test's app can install its own Picasso instance rather than find the
        // previous one.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // A tree planted by one test would otherwise keep receiving later tests' logs.
        Timber.uprootAll();
        // Drops any handler set on the main thread, so it does not outlive this test's app.
        Looper.getMainLooper().getThread().setUncaughtExceptionHandler(null);
    }

    /** Runs the loading screen against the server's next answer until loading completes. */
    protected Activity loadApp(String json) {
        // Queued before the activity is set up, so the first request loading makes gets this
        // answer.
        server.enqueue(new MockResponse().setBody(json));
        Activity loading = Robolectric.buildActivity(LoadingActivity.class,
                LoadingActivity.newIntent(app(), null)).setup().get();
        idleUntil(MobileLocalNews::isLoadingComplete);
        // Returns the loading screen, not the next one, so callers can read or discard the intent
        // it started.
        return loading;
    }

    protected static void idleUntil(BooleanSupplier condition) {
        // Polls for up to 10 seconds. Each round idles the main looper, then parks 20 ms so
        // background threads can post work.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
        // Checked again after the deadline, so a condition met in the last round still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
