/*
 * Runnable that reports a failed track-info lookup: it dismisses dialog 3 on the owning activity
 * and shows a long toast with the unable_to_get_track_info message.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

final class Audio238565_ErrorToast
    implements Runnable
{

    final Audio238565 owner;

    Audio238565_ErrorToast(Audio238565 audio)
    {
        super();
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
