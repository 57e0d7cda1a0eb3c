package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of a theme attribute's style, such as the toolbar theme the screens tint
 * their controls with.
 */
public class ThemeAttrs {
    /** The resource id the attribute points to, 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemeContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context themeContext) {
        return getAttrColor(themeContext, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabled alpha. */
    public static int getInactiveColor(Context themeContext, int activeColor) {
        TypedArray a = themeContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return (activeColor & 0xFFFFFF) | (Math.round(alpha * (activeColor >>> 24)) << 24);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
