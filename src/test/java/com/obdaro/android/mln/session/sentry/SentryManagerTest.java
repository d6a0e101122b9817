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

import org.junit.Before;
import org.junit.Test;

import timber.log.Timber;

import static com.obdaro.android.mln.session.sentry.SentryManager.isValidVersion;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

public class SentryManagerTest extends AppTestBase {
    private final Thread t = Looper.getMainLooper().getThread();

    @Before
    public void answerAll() {
        QueueDispatcher d = new QueueDispatcher();
        d.setFailFast(new MockResponse());
        server.setDispatcher(d);
    }

    private void load() throws Exception {
        loadApp(sampleApp().replace("\"settings\": {", "\"settings\": {\"SENTRY_DSN\": \"http://p:s@localhost:"
                + server.getPort() + "/1?async=false&compression=false&buffer.enabled=false&uncaught.handler.enabled=false\","));
    }

    private JsonObject sent() throws Exception {
        RecordedRequest r;
        do r = server.takeRequest(5, SECONDS); while (!r.getPath().endsWith("/store/"));
        return JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject();
    }

    private static String s(JsonObject o, String k) {
        return o.get(k).getAsString();
    }

    @Test
    public void configuresOnceContentLoaded() throws Exception {
        load();
        SentryClient c = Sentry.getStoredClient();
        assertEquals("v4.33.3", c.getTags().get("MajorRelease"));
        assertFalse(c.getTags().containsKey("DebugAppId"));
        assertEquals("v4.33.3.4", c.getRelease());
        assertEquals("1", c.getDist());
        assertEquals("v4.33.3", c.getEnvironment());
        Timber.i("crumb");
        Timber.e(new IllegalStateException("logged"), "oops");
        JsonObject e = sent();
        assertEquals("logged", s(e, "message"));
        assertEquals("2205", s(e.getAsJsonObject("tags"), "AppId"));
        assertEquals(MobileLocalNews.getUUID(app()), s(e.getAsJsonObject("sentry.interfaces.User"), "id"));
        JsonObject b = e.getAsJsonObject("breadcrumbs").getAsJsonArray("values").get(0).getAsJsonObject();
        assertEquals("crumb", s(b, "message"));
        assertEquals("info", s(b, "level"));
        Thread.UncaughtExceptionHandler h = t.getUncaughtExceptionHandler();
        assertNotSame(t.getThreadGroup(), h);
        app().setAppId("77");
        MLNSession.configureSentry(app());
        assertSame(h, t.getUncaughtExceptionHandler());
        assertEquals("77", Sentry.getStoredClient().getTags().get("DebugAppId"));
    }

    @Test
    public void crashSendsOneFatalEventThenRunsPreviousHandler() throws Exception {
        List<Throwable> prev = new ArrayList<>();
        t.setUncaughtExceptionHandler((th, x) -> prev.add(x));
        load();
        MobileLocalNews.getPushModule().getPushManager().getTopicManager().setSubscribed("topic-sports", true);
        IllegalStateException x = new IllegalStateException("boom");
        t.getUncaughtExceptionHandler().uncaughtException(t, x);
        JsonObject e = sent();
        StackTraceElement f = x.getStackTrace()[0];
        String tx = f.getClassName() + "." + f.getMethodName() + " (" + f.getFileName() + ":" + f.getLineNumber() + ")";
        assertEquals("fatal", s(e, "level"));
        assertEquals("boom", s(e, "message"));
        assertEquals(tx, s(e, "transaction"));
        assertEquals("IllegalStateException from " + tx, e.getAsJsonArray("fingerprint").get(0).getAsString());
        assertEquals("boom", s(e.getAsJsonArray("sentry.interfaces.Exception").get(0).getAsJsonObject(), "value"));
        assertEquals("v4.33.3.4", s(e, "release"));
        assertEquals("v4.33.3", s(e, "environment"));
        JsonObject ex = e.getAsJsonObject("extra");
        assertTrue(ex.get("PushEnabled").getAsBoolean());
        assertTrue(s(ex, "DetectedChannel").startsWith("Channel{id=wx-downtown, name=Downtown"));
        assertEquals("wx-downtown", s(ex, "SelectedChannelId"));
        assertEquals("[\"Downtown (wx-downtown) channelPush:true, userPush:false\","
                + "\"Northeast (wx-northeast) channelPush:true, userPush:false\"]", ex.get("WeatherChannels").toString());
        assertEquals("[\"Sports Alerts (topic-sports) userPush:true\"]", ex.get("TopicChannels").toString());
        assertEquals(asList(x), prev);
        OutOfMemoryError o = new OutOfMemoryError("oom");
        t.getUncaughtExceptionHandler().uncaughtException(t, o);
        e = sent();
        assertEquals("oom", s(e, "message"));
        assertTrue(s(e.getAsJsonObject("extra"), "Heap Info").startsWith("Heap used"));
        assertEquals(asList(x, o), prev);
    }

    @Test
    public void isValidVersionComparesFourPartsNumerically() {
        assertTrue(isValidVersion(null, null));
        assertFalse(isValidVersion("1.0.0.0", null));
        assertTrue(isValidVersion("4.9.0.0", "v4.10.0.0"));
        assertFalse(isValidVersion("4.10.0.0", "4.9.9.9"));
        assertTrue(isValidVersion("4.33.3.4", "v4.33.3.4"));
        assertFalse(isValidVersion("4.33.3.5", "v4.33.3.4"));
        assertFalse(isValidVersion("1.4", "5.3.2.1"));
    }
}
