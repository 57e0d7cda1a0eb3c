/*
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever shown and the ad
 * container stays empty.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class AdHelper {
    public static void attach(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }

    public static void stop(Context context) {
    }

    /** An interstitial is done (shown, closed or failed); nothing waits on it here. */
    public static void onInterstitialDone() {
    }
}
