/*
 * Stores a looked-up TrackInfo for one item in the Audio238568 owner's track-info fields and opens
 * dialog 2, after closing dialog 3 and dropping metadataTask.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238568_MetadataCallbackImpl implements MetadataCallback {
    final Audio238568 audio;
    final AudioItem item;

    Audio238568_MetadataCallbackImpl(Audio238568 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Deprecation warnings are suppressed because removeDialog and showDialog are deprecated
     * Activity methods.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);

        audio.metadataTask = null;

        audio.trackInfoTitle = item.title;

        // A null TrackInfo yields empty artist, album and year, while title and description still
        // come from the item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        // The scroll offset is reset before showingTrackInfo is set and the pending item cleared.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.pendingTrackInfo = null;

        audio.showDialog(2);
    }
}
