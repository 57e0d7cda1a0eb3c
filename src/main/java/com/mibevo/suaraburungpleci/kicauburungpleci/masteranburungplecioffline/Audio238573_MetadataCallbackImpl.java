package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * Track-info callback bound to one item.
 */
final class Audio238573_MetadataCallbackImpl
implements MetadataCallback {
    final AudioItem val$item;
    final Audio238573 this$0;

    Audio238573_MetadataCallbackImpl(Audio238573 audio238573, AudioItem audioItem) {
        this.this$0 = audio238573;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The info fields are filled in between.
        this.this$0.removeDialog(3);
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null track info leaves artist, album and genre empty. The stream status is always empty.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackInfo = null;
        this.this$0.showDialog(2);
    }
}
