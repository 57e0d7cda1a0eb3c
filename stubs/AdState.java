/*
 * Stand-in for the ad service's interstitial states, which InterstitialHelperBase's getState()
 * returns; the ad service is not rebuilt here, so only the distinct values matter.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

public class AdState {
    public static final int FAILED = 1;
    public static final int CLOSED = 2;
    public static final int DEFERRED = 3;
    public static final int ALREADY_SHOWN = 4;
}
