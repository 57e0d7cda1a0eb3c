package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Context;

/**
 * The app's label, which the screens share as "listening to" when no track is named.
 */
public class ListeningText {
    /** The screens pick an index once per instance; the label is the same for every index. */
    public static int getDefaultMode(Context context) {
        return 0;
    }

    public static String getText(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
