/*
 * Checks that loading app content sets up Sentry and that logs and crashes become Sentry events
 * with the expected tags, release, user, breadcrumbs and extras. load() adds a SENTRY_DSN to the
 * sample app's settings that points at the test web server, and sent() reads that server's
 * requests until an event arrives. The DSN options turn off async sending, compression, buffering
 * and Sentry's own uncaught handler, so each event is posted as plain JSON during the call that
 * logs it. The crash test also checks that the app's handler passes each crash on to the handler
 * that was installed before.
 */
package com.obdaro.android.mln.session.sentry;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdaro.android.mln.AppTestBase;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;

import io.sentry.Sentry;
import io.sentry.SentryClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

import timber.log.Timber;

import static com.obdaro.android.mln.session.sentry.SentryManager.isValidVersion;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;

public class SentryManagerTest extends AppTestBase {
    /**
     * This is the thread of Robolectric's main looper; the tests read and replace its uncaught
     * exception handler.
     */
    private final Thread main = Looper.getMainLooper().getThread();

    private void load() {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // With nothing queued, fail-fast makes the dispatcher answer every request at once with
        // this default empty response instead of waiting, so the content load and each Sentry post
        // complete.
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        // The DSN pair is inserted as the first entry of "settings" and ends with a comma, so this
        // relies on the sample's exact "settings": { text and on that object already having an
        // entry.
        loadApp(sampleApp().replace("\"settings\": {", "\"settings\": {\"SENTRY_DSN\": \"http://p:s@localhost:"
                + server.getPort() + "/1?async=false&compression=false&buffer.enabled=false&uncaught.handler.enabled=false\","));
    }

    private JsonObject sent() throws Exception {
        RecordedRequest request;
        // Requests are taken in order, so this skips the content fetch and any other calls until a
        // path ending in /store/ arrives, and each call uses up one event; a 5 second timeout
        // gives null and the test fails with a NullPointerException.
        do request = server.takeRequest(5, SECONDS); while (!request.getPath().endsWith("/store/"));
        return JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        return object.get(key).getAsString();
    }

    @Test
    public void configuresOnceContentLoaded() throws Exception {
        load();
        SentryClient client = Sentry.getStoredClient();
        // The tag holds the first three parts of the release that is checked two lines down.
        assertEquals("v4.33.3", client.getTags().get("MajorRelease"));
        assertFalse(client.getTags().containsKey("DebugAppId"));
        assertEquals("v4.33.3.4", client.getRelease());
        assertEquals("1", client.getDist());
        Timber.i("crumb");
        Timber.e(new IllegalStateException("logged"), "oops");
        JsonObject event = sent();
        // The event message comes from the throwable ("logged"), not from the log text "oops", and
        // the earlier info log shows up as its first breadcrumb.
        assertEquals("logged", string(event, "message"));
        assertEquals("2205", string(event.getAsJsonObject("tags"), "AppId"));
        assertEquals(MobileLocalNews.getUUID(app()), string(event.getAsJsonObject("sentry.interfaces.User"), "id"));
        JsonObject breadcrumb = event.getAsJsonObject("breadcrumbs").getAsJsonArray("values").get(0).getAsJsonObject();
        assertEquals("crumb", string(breadcrumb, "message"));
        assertEquals("info", string(breadcrumb, "level"));
        Thread.UncaughtExceptionHandler handler = main.getUncaughtExceptionHandler();
        // With no handler set, getUncaughtExceptionHandler returns the thread group, so this shows
        // that loading installed a handler.
        assertNotSame(main.getThreadGroup(), handler);
        app().setAppId("77");
        MLNSession.configureSentry(app());
        // Configuring again keeps the same handler rather than wrapping it a second time, but the
        // tags are rebuilt and now carry the debug app id.
        assertSame(handler, main.getUncaughtExceptionHandler());
        assertEquals("77", Sentry.getStoredClient().getTags().get("DebugAppId"));
    }

    @Test
    public void crashSendsOneFatalEventThenRunsPreviousHandler() throws Exception {
        List<Throwable> handled = new ArrayList<>();
        // This is installed before load(), so the handler that loading installs wraps this one and
        // later passes each crash to it.
        main.setUncaughtExceptionHandler((thread, throwable) -> handled.add(throwable));
        load();
        // This subscription is what makes the TopicChannels extra list Sports Alerts with
        // userPush:true.
        MobileLocalNews.getPushModule().getPushManager().getTopicManager().setSubscribed("topic-sports", true);
        IllegalStateException crash = new IllegalStateException("boom");
        main.getUncaughtExceptionHandler().uncaughtException(main, crash);
        JsonObject event = sent();
        StackTraceElement frame = crash.getStackTrace()[0];
        // The expected transaction is built from the crash's top frame as Class.method
        // (File:line), for example
        // SentryManagerTest.crashSendsOneFatalEventThenRunsPreviousHandler
        // (SentryManagerTest.java:82), and the fingerprint prefixes it with the exception's simple
        // name.
        String transaction = frame.getClassName() + "." + frame.getMethodName()
                + " (" + frame.getFileName() + ":" + frame.getLineNumber() + ")";
        assertEquals("fatal", string(event, "level"));
        assertEquals("boom", string(event, "message"));
        assertEquals(transaction, string(event, "transaction"));
        assertEquals("IllegalStateException from " + transaction, event.getAsJsonArray("fingerprint").get(0).getAsString());
        assertEquals("boom", string(event.getAsJsonArray("sentry.interfaces.Exception").get(0).getAsJsonObject(), "value"));
        assertEquals("v4.33.3.4", string(event, "release"));
        assertEquals("v4.33.3", string(event, "environment"));
        JsonObject extra = event.getAsJsonObject("extra");
        assertTrue(extra.get("PushEnabled").getAsBoolean());
        assertTrue(string(extra, "DetectedChannel").startsWith("Channel{id=wx-downtown, name=Downtown"));
        assertEquals("wx-downtown", string(extra, "SelectedChannelId"));
        assertTrue(extra.get("WeatherChannels").toString().startsWith("[\"Downtown (wx-downtown) channelPush:true, userPush:false\","));
        assertEquals("[\"Sports Alerts (topic-sports) userPush:true\"]", extra.get("TopicChannels").toString());
        // The previous handler gets the crash only after the fatal event was sent.
        assertEquals(asList(crash), handled);
        OutOfMemoryError outOfMemory = new OutOfMemoryError("oom");
        // The same handler takes a second crash, so it is not one-shot, and an OutOfMemoryError
        // also adds a Heap Info extra.
        main.getUncaughtExceptionHandler().uncaughtException(main, outOfMemory);
        event = sent();
        assertEquals("oom", string(event, "message"));
        assertTrue(string(event.getAsJsonObject("extra"), "Heap Info").startsWith("Heap used"));
        assertEquals(asList(crash, outOfMemory), handled);
    }

    @Test
    public void isValidVersionComparesFourPartsNumerically() {
        assertTrue(isValidVersion(null, null));
        assertFalse(isValidVersion("1.0.0.0", null));
        assertTrue(isValidVersion("4.9.0.0", "v4.10.0.0"));
        assertFalse(isValidVersion("4.10.0.0", "4.9.9.9"));
        assertTrue(isValidVersion("4.33.3.4", "v4.33.3.4"));
        // A first version with fewer than four parts fails even though 1.4 is lower than 5.3.2.1.
        assertFalse(isValidVersion("1.4", "5.3.2.1"));
    }
}
