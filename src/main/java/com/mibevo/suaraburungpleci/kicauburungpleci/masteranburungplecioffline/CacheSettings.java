package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.os.Environment;

/**
 * Conditions the audio cache works under.
 */
public class CacheSettings {
    /**
     * The cache folder is on external storage, so files are downloaded to it or deleted from it
     * only while it is mounted for writing.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the screens download the playlist's queued tracks on their own. No setting turns it
     * off.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
