/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

final class Audio238570_ErrorToast implements Runnable {
	final Audio238570 activity;
	
	
	Audio238570_ErrorToast(Audio238570 audio238570) {
		this.activity = audio238570;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
