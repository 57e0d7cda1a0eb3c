package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * One entry of the audio cache: the state of a URI's download or playback, whether its file is
 * saved in the cache, where that file is, its size and the position playback resumes from.
 */
public class CacheItem {
    /**
     * Receivers get it by name (STATUS extra) and turn it back with valueOf.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Set by setSaved once the file is downloaded, cleared when the file is deleted or gone.
     */
    public boolean downloaded = false;
    public String path = "";
    public int size = 0;
    public int playbackPosition = 0;

    static CacheItem empty() {
        return new CacheItem();
    }
}
