package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * Fills the info fields from the item alone, then shows dialog 2.
 */
final class Audio238573_ShowTrackInfoTask
implements Runnable {
    final AudioItem val$item;
    final Audio238573 this$0;

    Audio238573_ShowTrackInfoTask(Audio238573 audio238573, AudioItem audioItem) {
        this.this$0 = audio238573;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Only title and description come from the item. Every other field is blank.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
