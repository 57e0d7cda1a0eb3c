package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238570_MetadataCallbackImpl implements MetadataCallback {
	final Audio238570 activity;
	final AudioItem item;
	
	Audio238570_MetadataCallbackImpl(Audio238570 audio238570, AudioItem audio238570_item) {
		this.activity=audio238570;
		this.item=audio238570_item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);

		activity.resetTrackInfo();
		activity.infoTitle=item.title;
		// A null track shows empty artist, album and genre rather than the values left by
		// resetTrackInfo.
		if (track != null) {
			activity.infoArtist=track.artist;
			activity.infoAlbum=track.album;
			activity.infoGenre=track.genre;
		} else {
			activity.infoArtist="";
			activity.infoAlbum="";
			activity.infoGenre="";
		}
		activity.infoComment="";
		activity.infoDescription=item.description;
		// Views are refreshed from the fields just set, before the dialog is shown.
		activity.refreshTrackInfoViews();
		activity.trackInfoShowing=true;
				
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}
}
