/*
 * Receives a looked-up TrackInfo for one item and loads it into the Audio238560 owner's track-info
 * fields, then opens dialog 2; dialog 3 is closed and trackInfoTask dropped first.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238560_MetadataCallbackImpl implements MetadataCallback {
	final Audio238560 owner;
	
	final AudioItem item;
	
	Audio238560_MetadataCallbackImpl(Audio238560 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		return;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo metadata) {
    	owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// With a null TrackInfo the dialog still opens, showing the item's title and description
		// and empty artist, album and year.
		if ( metadata != null ) {
			owner.trackInfoArtist = metadata.artist;
	    	owner.trackInfoAlbum = metadata.album;
	    	owner.trackInfoYear = metadata.year;
	    } else {
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
	    }
    	owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set before the pending item is cleared.
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
    	return;
    }
    
}
