package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * Audio238563_DownloadListener.
 * 
 */
final class Audio238563_DownloadListener implements MetadataFetchTask.DownloadCallback {
    
    /**
     * The Audio.player object hosting the listener.
     */
    private final Audio238563 owner;
    
    /**
     * The audioItem.
     */
    private final AudioItem item;
    
    /**
     * Creates a new Audio238563_DownloadListener object.
     * 
     * @param context
     *            The context in which the app is running.
     * @param i
     *            The audioItem.
     */
    Audio238563_DownloadListener(final Audio238563 context, 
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
    public final void onMetadata(final StreamMetadata ti) {
        // Display is delegated to the owner, together with this listener's item.
        owner.showTrackInfo(item, ti);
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
