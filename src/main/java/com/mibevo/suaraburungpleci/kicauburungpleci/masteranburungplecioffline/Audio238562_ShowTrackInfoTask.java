/*
 * Runnable that opens dialog 2 for an item using only its title and description, after removing
 * dialog 3.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238562_ShowTrackInfoTask implements Runnable {
	final Audio238562 owner;
	final AudioItem item;

	Audio238562_ShowTrackInfoTask(Audio238562 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Both static accessors are called with the owner before any track field is assigned.
		Audio238562.access$5100(owner);
		Audio238562.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings rather than null.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio238562.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
