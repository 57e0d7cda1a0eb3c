/*
 * Receives the result of a metadata fetch for one audio item. On success it hands the metadata to
 * the activity to display; on failure with reason -3 or -1 it stores the received text in the
 * activity's lastBadHtml, and other reasons are ignored.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238570_DownloadListener implements MetadataFetchTask.DownloadCallback {
	final Audio238570 activity;
	final AudioItem item;
	
	
	Audio238570_DownloadListener(final Audio238570 audio238570, final AudioItem audio238570_item) {
		this.activity=audio238570;
		this.item=audio238570_item;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		activity.showTrackInfo(item, streamMetadata);
	}
	@Override
	public final void onError(String receivedResponseData, int reason) {
		switch (reason) {
		case -3: {
			// keep a copy of the received data:
			activity.lastBadHtml = receivedResponseData;
			break;
		}
		case -1: {
			// keep a copy of the received data:
			activity.lastBadHtml = receivedResponseData;
		}
		}
	}
}
