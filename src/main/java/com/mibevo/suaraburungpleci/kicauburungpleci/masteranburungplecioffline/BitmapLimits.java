package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * The largest bitmap the platform can draw, as measured once by MaxTextureSizeLinearLayout.
 */
public class BitmapLimits {
    public static int maxHeight = 2048;
    public static int maxWidth = 2048;
}
