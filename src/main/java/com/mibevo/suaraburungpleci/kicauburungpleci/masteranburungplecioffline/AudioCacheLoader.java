package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Intent;

import com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file named by FILENAME from the app's files, as AudioCacheSaver writes
 * it, and broadcasts LOADED with the AudioCacheMap, or CANCELLED or ERROR. A file never saved
 * loads as an empty map.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;
        String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                for (int count = in.readInt(); count > 0 && !cancelled; --count) {
                    String fromURI = in.readUTF();
                    cache.setState(fromURI, CacheState.valueOf(in.readUTF()));
                    cache.setSaved(fromURI, in.readBoolean());
                    cache.setPath(fromURI, in.readUTF());
                    cache.setSize(fromURI, in.readInt());
                    cache.setPlaybackPosition(fromURI, in.readInt());
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet: the cache starts empty.
        } catch (IOException | IllegalArgumentException e) {
            broadcast("ERROR", filename, null);
            return;
        }
        if (cancelled)
            broadcast("CANCELLED", filename, null);
        else
            broadcast("LOADED", filename, cache);
    }
}
