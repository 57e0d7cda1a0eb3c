package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * The type of the screens' cache field, which they clear when the cache service disconnects.
 */
public interface CacheCallback {
}
