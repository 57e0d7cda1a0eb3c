/*
 * Reads the tags of a bundled audio file. doInBackground reads the first descriptor it is given,
 * and onPostExecute hands the result to the callback supplied at construction.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of a bundled audio file, opened with getAssets().openFd. */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read and any extra descriptors are ignored. An empty array throws
        // ArrayIndexOutOfBoundsException.
        return TrackInfo.read(files[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
