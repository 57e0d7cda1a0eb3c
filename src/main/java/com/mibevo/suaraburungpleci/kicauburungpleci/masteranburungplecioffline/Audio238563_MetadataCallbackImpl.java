package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * Audio238563_MetadataCallbackImpl.
 * 
 */
final class Audio238563_MetadataCallbackImpl implements MetadataCallback {
    
    /**
     * The Audio.player object hosting the callback.
     */
    private final Audio238563 owner;
   
    /**
     * The audioItem.
     */
    private final AudioItem item;
    
    /**
     * Creates a new Audio238563_MetadataCallbackImpl object.
     * 
     * @param context
     *            The context in which the app is running.
     * @param i
     *            The audioItem.
     */
    Audio238563_MetadataCallbackImpl(final Audio238563 context, 
                      final AudioItem i) {

    	owner     = context;
        item      = i;
    }

    /**
     * On result.
     * 
     * @param o
     *            The TrackInfo.
     */
    @Override
    public final void onTrackInfo(final TrackInfo o) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        
        // A null result blanks artist, album and year, so values from an earlier track never
        // remain. Title and description always come from the item.
        if (o != null) {
            final TrackInfo ti = o;
            
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
            
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared after the fields are set and before the dialog opens.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }

   
}
