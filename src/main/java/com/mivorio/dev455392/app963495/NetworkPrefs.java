package com.mivorio.dev455392.app963495;

import android.os.Environment;

/**
 * Caching settings. The app has no settings screen, so both kinds of caching are on.
 */
public class NetworkPrefs {
    public static boolean isOfflineCachingEnabled() {
        return true;
    }

    // Queued items are downloaded again.
    public static boolean isOnlineCachingEnabled() {
        return true;
    }

    // The cache folder is on external storage, so it can be written only while that is mounted.
    public static boolean isCacheWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
