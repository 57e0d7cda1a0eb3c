/*
 * Loads a looked-up TrackInfo for one item into the Audio238562 owner's track-info fields and
 * opens dialog 2, closing dialog 3 first.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238562_MetadataCallbackImpl implements MetadataCallback {
	final Audio238562 owner;
	final AudioItem item;

	Audio238562_MetadataCallbackImpl(Audio238562 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio238562.access$5100(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo gives empty artist, album and year; title and description always come
		// from the item.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio238562.access$4900(owner);
		owner.showingTrackInfo = true;
		// access$5300 runs after showingTrackInfo is set and before the dialog opens.
		Audio238562.access$5300(owner);
		owner.showDialog(2);
	}
}
