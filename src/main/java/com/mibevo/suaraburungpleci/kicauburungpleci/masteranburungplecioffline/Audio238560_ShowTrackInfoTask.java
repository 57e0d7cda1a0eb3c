/*
 * Runnable that opens dialog 2 for an item that has no fetched tags, so it uses only the item's
 * own title and description.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238560_ShowTrackInfoTask implements Runnable {
    final Audio238560 owner;
    final AudioItem item;
    
    Audio238560_ShowTrackInfoTask(Audio238560 serviceActivity, AudioItem item) {
    	this.owner = serviceActivity;
    	this.item = item;
    	return;
    }
	
	@Override
	public final void run() {
		/* Show the track info with only the item's title and description. */
		owner.removeDialog(3);
		// The owner's task and pending item are both cleared before any field is written, so
		// neither is set when dialog 2 opens.
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast become empty strings, never null, so nothing from an
		// earlier track stays on screen.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		return;
	}

}
