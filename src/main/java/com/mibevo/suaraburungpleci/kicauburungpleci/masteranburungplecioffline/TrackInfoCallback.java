/*
 * Fills the Audio238561 track-info fields for one AudioItem from a TrackInfo result, clears the
 * task and pending item, then replaces dialog 3 with dialog 2. Apart from artist, album and year,
 * it does the same as ShowTrackInfoTask.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class TrackInfoCallback implements MetadataCallback {
    final Audio238561 owner;
    final AudioItem item;

    TrackInfoCallback(Audio238561 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;

        // A null result falls back to blanks, which gives the same state as ShowTrackInfoTask.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
