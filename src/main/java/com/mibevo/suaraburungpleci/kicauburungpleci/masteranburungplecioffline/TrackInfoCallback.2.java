package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * TrackInfoCallback.
 * 
 */
final class TrackInfoCallback implements InfoCallback {
    
    /**
     * The Audio.player object hosting the callback.
     */
    private final Audio238563 owner;
   
    /**
     * The audioItem.
     */
    private final AudioItem item;
    
    /**
     * Creates a new TrackInfoCallback object.
     * 
     * @param context
     *            The context in which the app is running.
     * @param i
     *            The audioItem.
     */
    TrackInfoCallback(final Audio238563 context, 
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
    public final void onResult(final TrackInfo o) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        Audio238563.clearTrackInfoViews(owner);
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
        Audio238563.applyTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        // resetTrackInfo runs after the fields are applied and before the dialog opens.
        Audio238563.resetTrackInfo(owner);
        owner.showDialog(2);
    }

   
}
