package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.IntentService;
import android.content.Intent;

/**
 * What AudioCacheLoader and AudioCacheSaver share: they handle one cache index file at a time on a
 * worker thread, a load or save still running when the service is stopped ends as CANCELLED, and
 * each reply carries the FILENAME it is about.
 */
abstract class AudioCacheFileService extends IntentService {
    volatile boolean cancelled = false;
    /**
     * The service's name, which is also the middle of its broadcast actions.
     */
    private final String name;

    AudioCacheFileService(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Sends the service's broadcast "what" (LOADED, SAVED, CANCELLED or ERROR) about filename,
     * with the cache when there is one to hand on.
     */
    final void broadcast(String what, String filename, AudioCacheMap cache) {
        Intent intent = new Intent();
        intent.setAction("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline." + name + ".broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME", filename);
        if (cache != null)
            intent.putExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUDIO_CACHE", cache);
        sendBroadcast(intent);
    }
}
