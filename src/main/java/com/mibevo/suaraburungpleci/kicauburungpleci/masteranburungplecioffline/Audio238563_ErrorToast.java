package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.widget.Toast;

/**
 * Audio238563_ErrorToast.
 * 
 */
final class Audio238563_ErrorToast implements Runnable {
    
    /**
     * The Audio.player object running the task.
     */
    private final Audio238563 owner;
    
    /**
     * Creates a new Audio238563_ErrorToast object.
     * 
     * @param context
     *            The context in which the app is running.
     */
    Audio238563_ErrorToast(final Audio238563 context) {

        owner = context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // Removes dialog 3 first, then reports the failure with a long toast.
        owner.removeDialog(3);
        Toast.makeText(
        		owner, 
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
    }

}
