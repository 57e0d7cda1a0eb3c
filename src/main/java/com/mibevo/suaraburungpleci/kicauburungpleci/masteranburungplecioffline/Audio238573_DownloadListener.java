/*
 * Passes a metadata download's outcome for one track to its Audio238573 owner, as a result to
 * onTrackInfoReady with the bound item or as error text in lastBadHtml.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238573_DownloadListener
implements MetadataFetchTask.DownloadCallback {
    final AudioItem item;
    final Audio238573 owner;

    Audio238573_DownloadListener(Audio238573 audio238573, AudioItem audioItem) {
        this.owner = audio238573;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.owner.onTrackInfoReady(this.item, streamMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Any code but -1 or -3 returns at once; those two fall out of the switch to the
        // assignment below.
        switch (code) {
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.owner.lastBadHtml = message;
    }
}
