/*
 * Runnable that closes dialog 3 on its Audio238572 owner, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

final class Audio238572_ErrorToast 
implements Runnable {
    final Audio238572 owner;

Audio238572_ErrorToast(Audio238572 audio)
{
    owner = audio;
}

@Override
public final void run()
{
    owner.removeDialog(3);
    Toast.makeText(owner, 
    				  R.string.unable_to_get_track_info, 
    				  Toast.LENGTH_LONG)
		.show();
}
}
