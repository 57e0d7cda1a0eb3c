package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a toast.
 */
final class Audio238573_ErrorToast
implements Runnable {
    final Audio238573 this$0;

    Audio238573_ErrorToast(Audio238573 audio238573) {
        this.this$0 = audio238573;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
