/*
 * Callback for one item's stream-metadata fetch. Received metadata goes to showTrackInfo together
 * with the item given at construction, and the error HTML is kept only for certain codes.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238568_DownloadListener implements MetadataFetchTask.DownloadCallback {
    final Audio238568 audio;
    final AudioItem item;

    Audio238568_DownloadListener(Audio238568 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other error codes are
        // ignored.
        switch (errorCode) {
            // The switch has no default and no break after the assignment. Because nothing
            // follows, any other code simply leaves the switch.
            case -3:
            case -1:
                audio.lastBadHtml = html;
        }
    }
}
