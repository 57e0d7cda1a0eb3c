/*
 * Runnable that reports a failed track-info lookup on the activity by showing a long toast with
 * the unable_to_get_track_info text.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

final class Audio238559_ErrorToast
    implements Runnable
{

    /**
     * The activity whose dialog is removed; it is also the toast's Context.
     */
    final Audio238559 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first, then the toast is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio238559_ErrorToast(Audio238559 audio238559)
    {
        activity = audio238559;
    }
}
