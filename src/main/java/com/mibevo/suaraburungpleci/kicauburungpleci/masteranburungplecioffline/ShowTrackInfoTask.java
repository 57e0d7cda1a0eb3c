/*
 * Fills the Audio238561 track-info fields from one AudioItem's title and description, with blank
 * artist, album, year and shoutcast text. It clears the pending task and item, resets scrolling,
 * then replaces dialog 3 with dialog 2.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class ShowTrackInfoTask implements Runnable {
    final Audio238561 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio238561 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.trackInfoTask = null;

        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
