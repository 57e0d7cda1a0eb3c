/*
 * Passes a MetadataFetchTask result to an Audio238561. Metadata goes to showTrackInfo for the
 * stored item; error codes -3 and -1 store the returned html in lastBadHtml, and other codes are
 * ignored.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class MetadataDownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Audio238561 owner;
    final AudioItem item;

    MetadataDownloadCallback(Audio238561 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata data) {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String html, int result) {
        switch (result) {
            case -3:
                // Fall through
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
