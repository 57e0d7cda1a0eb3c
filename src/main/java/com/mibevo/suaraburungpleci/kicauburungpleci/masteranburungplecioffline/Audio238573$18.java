package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * Fills the info fields from the item alone, then shows dialog 2.
 */
final class Audio238573$18
implements Runnable {
    final AudioItem val$item;
    final Audio238573 this$0;

    Audio238573$18(Audio238573 audio238573, AudioItem audioItem) {
        this.this$0 = audio238573;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio238573.access$5100(this.this$0);
        Audio238573.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Only title and path come from the item. Every other field is blank.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audio238573.access$4900(this.this$0);
        this.this$0.infoAvailable = true;
        this.this$0.showDialog(2);
    }
}
