/*
 * Runnable that closes dialog 3 on its Audio238560 owner, then shows the unable_to_get_track_info
 * string as a long toast using the owner as context.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

final class Audio238560_ErrorToast implements Runnable {
	final Audio238560 owner;
	
	Audio238560_ErrorToast(Audio238560 owner) {
		this.owner = owner;
		return;
	}
	
    @Override
    public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	return;
    }
    
}
