package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * What a live stream's server tells in its status page: the seven fields of a SHOUTCAST v1
 * 7.html page. empty() is the one result that stands for "nothing known"; callers compare with ==.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the source is on the air, 0 when it is not. */
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title now playing; "" when the server gives none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
