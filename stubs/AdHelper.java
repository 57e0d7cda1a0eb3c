/*
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever shown.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Context;

public class AdHelper {
    public static void stop(Context context) {
    }

    /** An interstitial is done (shown, closed or failed); nothing waits on it here. */
    public static void onInterstitialDone() {
    }
}
