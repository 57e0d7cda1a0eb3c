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

		activity.trackInfoTask=null;
		activity.trackInfoTitle=item.title;
		// A null track shows empty artist, album and genre rather than the values left by an
		// earlier lookup.
		if (track != null) {
			activity.trackInfoArtist=track.artist;
			activity.trackInfoAlbum=track.album;
			activity.trackInfoYear=track.genre;
		} else {
			activity.trackInfoArtist="";
			activity.trackInfoAlbum="";
			activity.trackInfoYear="";
		}
		activity.trackInfoShoutcast="";
		activity.trackInfoDescription=item.description;
		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY=0;
		activity.showingTrackInfo=true;
				
		activity.pendingTrackInfoItem=null;
		activity.showDialog(2);
	}
}
