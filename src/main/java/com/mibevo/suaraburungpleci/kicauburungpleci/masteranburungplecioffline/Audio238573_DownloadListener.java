package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * Fetch callback bound to one item.
 */
final class Audio238573_DownloadListener
implements MetadataFetchTask.DownloadCallback {
    final AudioItem val$item;
    final Audio238573 this$0;

    Audio238573_DownloadListener(Audio238573 audio238573, AudioItem audioItem) {
        this.this$0 = audio238573;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // Hands the fetched metadata, with the captured item, back to the outer class.
        this.this$0.onTrackInfoReady(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message. Every other code is ignored.
        switch (code) {
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.this$0.lastBadHtml = message;
    }
}
