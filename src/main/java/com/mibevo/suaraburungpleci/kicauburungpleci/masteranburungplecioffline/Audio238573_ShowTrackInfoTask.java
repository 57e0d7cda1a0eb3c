/*
 * Ends a pending track-info request on its owner: it closes dialog 3, clears the owner's
 * in-progress fields, loads the item's title and description into the owner's track-info fields,
 * then shows dialog 2.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238573_ShowTrackInfoTask
implements Runnable {
    final AudioItem item;
    final Audio238573 owner;

    Audio238573_ShowTrackInfoTask(Audio238573 audio238573, AudioItem audioItem) {
        this.owner = audio238573;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.gettingTrackInfo = null;
        this.owner.trackInfoTitle = this.item.title;
        // Only title and description come from the item. Every other field is blank.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Starts the shown text at the top rather than where earlier track info was scrolled.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
