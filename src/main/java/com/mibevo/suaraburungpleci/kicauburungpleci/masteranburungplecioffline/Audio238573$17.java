package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * Track-info callback bound to one item.
 */
final class Audio238573$17
implements MetadataCallback {
    final AudioItem val$item;
    final Audio238573 this$0;

    Audio238573$17(Audio238573 audio238573, AudioItem audioItem) {
        this.this$0 = audio238573;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The info fields are filled in between.
        this.this$0.removeDialog(3);
        Audio238573.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Null track info leaves artist, album and genre empty. The comment is always empty.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audio238573.access$4900(this.this$0);
        // Set before dialog 2 is shown.
        this.this$0.infoAvailable = true;
        Audio238573.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
