package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * TrackInfoListener.
 * 
 */
final class TrackInfoListener implements TrackInfoFetcher.Listener {
    
    /**
     * The Audio.player object hosting the listener.
     */
    private final Audio238563 owner;
    
    /**
     * The audioItem.
     */
    private final AudioItem item;
    
    /**
     * Creates a new TrackInfoListener object.
     * 
     * @param context
     *            The context in which the app is running.
     * @param i
     *            The audioItem.
     */
    TrackInfoListener(final Audio238563 context, 
                      final AudioItem i) {
        owner 		= context;
        item 	= i;
    }

    /**
     * On result.
     * 
     * @param ti
     *            The track info.
     */
    @Override
    public final void onResult(final ListenerResult ti) {
        // Display is delegated to the owner, together with this listener's item.
        Audio238563.showTrackInfo(owner, item, ti);
    }

    /**
     * On error.
     * 
     * @param html
     *            The HTML string.
     * @param responseCode
     *            The response code.
     */
    @Override
    public final void onError(
            final String html, 
            final int responseCode) {
    	
        // Only codes -3 and -1 keep the HTML on the owner; every other code is ignored.
        switch (responseCode) {
        
        case -3:
        case -1:
        	owner.lastBadHtml = html;
        	break;
        }
    }    
}
