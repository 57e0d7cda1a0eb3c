/*
 * Runnable that closes dialog 3 on its Audio238568 owner and then shows the
 * unable_to_get_track_info string in a long toast, with the owner as the toast's context.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

final class Audio238568_ErrorToast implements Runnable {
    final Audio238568 audio;

    Audio238568_ErrorToast(Audio238568 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
