/*
 * Routes the outcome of a metadata download for one track back to its Audio238560 owner: a result
 * goes to showTrackInfo together with the item given at construction, and errors are filtered by
 * code.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238560_DownloadListener implements MetadataFetchTask.DownloadCallback {
	final Audio238560 owner;
	final AudioItem item;
	
	Audio238560_DownloadListener(Audio238560 serviceActivity, AudioItem item) {
		this.owner = serviceActivity;
		this.item = item;
		return;
	}
	
    @Override
    public final void onMetadata(StreamMetadata metadata) {
    	owner.showTrackInfo(item, metadata);
		return;
	}
	
    @Override
    public final void onError(String html, int code) {
    	switch ( code ) {
    	case -3:
    	case -1:
    		/* Remember the value that failed with these codes. */
    		owner.lastBadHtml = html;
    		break;
    	// Other codes are ignored.
    	default:
    		break;
    	}
    	return;
    }
}
