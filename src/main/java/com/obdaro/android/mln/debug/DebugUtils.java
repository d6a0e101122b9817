package com.obdaro.android.mln.debug;

import android.content.Context;
import android.os.Build;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;

import java.util.Locale;

public final class DebugUtils {

    private DebugUtils() {
    }

    /**
     * App and device details followed by the session's debug event log, one entry per line.
     */
    public static StringBuilder getDebugTextBlob(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("App: ").append(MobileLocalNews.getAppId()).append(" - ").append(BuildConfig.APP_NAME).append('\n');
        sb.append("Version: ").append(BuildConfig.VERSION_NAME).append('\n');
        sb.append("Build: ").append(BuildConfig.VERSION_CODE).append('\n');
        sb.append("OS: Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Model: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("UUID: ").append(MobileLocalNews.getUUID(context)).append('\n');
        sb.append("Segment: ").append(MobileLocalNews.getStableSegmentId()).append('\n');
        sb.append("Push: ").append(MobileLocalNews.isLoadingComplete()
                ? (MobileLocalNews.getPushModule().getPushManager().isPushEnabled() ? "enabled" : "disabled")
                : "unknown (loading)").append('\n');
        sb.append("\nEvents:\n");
        for (DebugEventRecorder.EventEntry entry : MLNSession.getExistingInstance(context).getDebugEntries()) {
            sb.append(entry.time).append(' ').append(entry.type).append(' ').append(entry.data).append('\n');
        }
        return sb;
    }

    public static String getHeapDebugInfo() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        return String.format(Locale.US, "Heap used %dKB, free %dKB, total %dKB, max %dKB",
                (total - free) / 1024, free / 1024, total / 1024, runtime.maxMemory() / 1024);
    }
}
