/*
 * Holds only its owner activity, which is both the context for the toast and the host of dialog 3.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a toast.
 */
final class Audio238573_ErrorToast
implements Runnable {
    final Audio238573 owner;

    Audio238573_ErrorToast(Audio238573 audio238573) {
        this.owner = audio238573;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The text comes from a string resource id, shown for LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
