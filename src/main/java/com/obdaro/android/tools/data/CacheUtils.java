/*
 * Finds or makes a named folder inside the app's cache directory.
 */
package com.obdaro.android.tools.data;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;

import timber.log.Timber;

public final class CacheUtils {

    private CacheUtils() {
    }

    /**
     * The folder {@code name} under the app's cache dir, made if missing; null when it cannot be
     * made.
     */
    @Nullable
    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // An existing directory is returned as it is. mkdirs fails, and the method returns null,
        // when for example a plain file already has that name.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Timber.w("Unable to create cache dir %s", dir);
            return null;
        }
        return dir;
    }
}
