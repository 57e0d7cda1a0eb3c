package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * Audio238563_ShowTrackInfoTask.
 * 
 */
final class Audio238563_ShowTrackInfoTask implements Runnable {
    
    /**
     * The Audio.player object running the task.
     */
    private final Audio238563 owner;
    
    /**
     * The current track's audioItem.
     */
    private final AudioItem item;
    
    /**
     * Creates a new Audio238563_ShowTrackInfoTask object.
     * 
     * @param context
     *            The context in which the app is running.
     * @param i
     *            The current track's audioItem.
     */
    Audio238563_ShowTrackInfoTask(final Audio238563 context,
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
        // blanked. Here the pending item is cleared before the fields are set.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
