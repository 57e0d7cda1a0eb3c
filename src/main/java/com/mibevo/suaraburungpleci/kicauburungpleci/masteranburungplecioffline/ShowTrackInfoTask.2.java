package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * ShowTrackInfoTask.
 * 
 */
final class ShowTrackInfoTask implements Runnable {
    
    /**
     * The Audio.player object running the task.
     */
    private final Audio238563 owner;
    
    /**
     * The current track's audioItem.
     */
    private final AudioItem item;
    
    /**
     * Creates a new ShowTrackInfoTask object.
     * 
     * @param context
     *            The context in which the app is running.
     * @param i
     *            The current track's audioItem.
     */
    ShowTrackInfoTask(final Audio238563 context,
                      final AudioItem i) {

        owner 	 = context;
        item 	 = i;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Shows only what the item itself holds, its title and description, with the other fields
        // blanked. Here resetTrackInfo runs before the fields are set and applied.
        owner.removeDialog(3);
        Audio238563.clearTrackInfoViews(owner);
        Audio238563.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio238563.applyTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
