package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AudioCacheMap given as AUDIO_CACHE to the cache index file named by FILENAME in the
 * app's files, and broadcasts SAVED, CANCELLED or ERROR. The file is written beside its place and
 * moved there when complete, so an earlier index stays whole until then.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;
        String filename = intent.getStringExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.FILENAME");
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.extra.AUDIO_CACHE");
        File file = getFileStreamPath(filename);
        File part = new File(file.getPath() + ".part");
        String result = "SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)));
            try {
                out.writeInt(cache.items.size());
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    if (cancelled)
                        break;
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.path);
                    out.writeInt(item.size);
                    out.writeInt(item.playbackPosition);
                }
            } finally {
                out.close();
            }
            if (cancelled)
                result = "CANCELLED";
            else if (!part.renameTo(file))
                result = "ERROR";
        } catch (IOException e) {
            result = "ERROR";
        }
        part.delete();
        broadcast(result, filename, null);
    }
}
