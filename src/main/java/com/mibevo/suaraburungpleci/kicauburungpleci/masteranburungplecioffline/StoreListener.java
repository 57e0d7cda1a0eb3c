package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.CacheItem.CacheState;

/**
 * Told of every state change an AudioCacheStore makes to one of its items.
 */
public interface StoreListener {
    void onStateChanged(String key, CacheState state);
}
