/*
 * Listener for one item's fetch. A result is handed, together with that item, to the owner through
 * a static accessor, and error messages are filtered by code.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

final class Audio238562_DownloadListener implements ListenerHost.Listener {
	final Audio238562 owner;
	final AudioItem item;

	Audio238562_DownloadListener(Audio238562 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(ListenerResult listenerresult) {
		Audio238562.access$3100(owner, item, listenerresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		switch (i) {
		// The order of case labels does not affect matching: -3 and -1 still reach the assignment
		// even though default is written first.
		default:
			break;

		case -3: 
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}
}
