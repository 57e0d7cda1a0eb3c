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

		activity.resetTrackInfo();
		// Here prepareTrackInfo runs before the info fields are set, unlike in
		// Audio238570_MetadataCallbackImpl.
		activity.prepareTrackInfo();
		activity.infoTitle = item.title;
		// show only the item's own details, without fetched metadata:
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
