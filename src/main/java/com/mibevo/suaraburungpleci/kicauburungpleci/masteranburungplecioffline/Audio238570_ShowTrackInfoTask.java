package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * Shows only the item's own title and description, with no fetched metadata.
 */
final class Audio238570_ShowTrackInfoTask implements Runnable {
	final Audio238570 activity;
	final AudioItem item;
	
	Audio238570_ShowTrackInfoTask(Audio238570 audio238570, AudioItem audio238570_item) {
		this.activity = audio238570;
		this.item = audio238570_item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.trackInfoTask = null;
		// Here the pending item is cleared before the info fields are set, unlike in
		// Audio238570_MetadataCallbackImpl.
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// show only the item's own details, without fetched metadata:
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
