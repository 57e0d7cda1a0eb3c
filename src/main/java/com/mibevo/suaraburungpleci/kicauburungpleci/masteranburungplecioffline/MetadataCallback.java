package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/** Receives, on the UI thread, the tags AssetInfoTask or FileInfoTask read. */
interface MetadataCallback {

    /** The tags, or null when they cannot be read or there are none. */
    void onTrackInfo(TrackInfo trackInfo);
}
