package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Simple class that check what's the maximum texture size of the platform.
 *
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default, so this flag must be cleared for the one-time
        // measurement in onDraw to run.
        this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // isHardwareAccelerated needs API 14. On a software canvas the stored limits stay
        // unchanged.
        if (Build.VERSION.SDK_INT >= 14) {
            if (canvas.isHardwareAccelerated()) {
                BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
                BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            }
        }

        // After doing this once, there's no need to do this again. So let's make sure we never
        // do this again to avoid more overhead.
        this.setWillNotDraw(true);
    }
}
