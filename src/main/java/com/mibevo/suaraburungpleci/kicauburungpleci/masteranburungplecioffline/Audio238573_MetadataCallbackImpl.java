/*
 * Fills the Audio238573 owner's track-info fields from a looked-up TrackInfo for one item and
 * opens dialog 2, after closing dialog 3 and dropping infoTask; gettingTrackInfo is cleared only
 * after showingTrackInfo is set.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238573_MetadataCallbackImpl
implements MetadataCallback {
    final AudioItem item;
    final Audio238573 owner;

    Audio238573_MetadataCallbackImpl(Audio238573 audio238573, AudioItem audioItem) {
        this.owner = audio238573;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // Null track info leaves artist, album and genre empty. The stream status is always empty.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        // Title and description always come from the item, never from the TrackInfo.
        this.owner.trackInfoDescription = this.item.description;
        // trackInfoScrollY is reset to 0 for every item shown.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfo = null;
        this.owner.showDialog(2);
    }
}
