package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline.CacheItem.CacheState;

/**
 * The audio cache index, keyed by the URI a file is downloaded from. The setters create the
 * entry when the URI is not in the store yet.
 */
public interface AudioCacheStore {
    String getDirectory();
    void setListener(StoreListener listener);
    boolean contains(String fromURI);
    /**
     * True when the entry is marked saved, i.e. its file was downloaded to getPath.
     */
    boolean isCached(String fromURI);
    CacheState getState(String fromURI);
    void setState(String fromURI, CacheState state);
    String getPath(String fromURI);
    String getName(String fromURI);
    void setPath(String fromURI, String path);
    void setSaved(String fromURI, boolean saved);
    String generatePath(String fromURI);
    CacheItem getItem(String fromURI);
    void setSize(String fromURI, int size);
    void setSizeAndState(String fromURI, int size, CacheState state);
    void setPlaybackPosition(String fromURI, int position);
}
