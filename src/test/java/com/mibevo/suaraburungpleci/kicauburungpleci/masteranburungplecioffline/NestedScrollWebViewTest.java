/*
 * Checks that NestedScrollWebView takes part in nested scrolling. A touch down starts a vertical
 * nested scroll with the parent, a move offers the drag to the parent before the view scrolls
 * itself, and lifting the finger ends the nested scroll. Parent is a FrameLayout that accepts
 * vertical scrolls and records and consumes every dy it is offered.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest {

    /** A parent that takes vertical nested scrolls and consumes what it is offered first. */
    static class Parent extends FrameLayout {
        int offeredDy;

        Parent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts only scrolls whose axes include the vertical one.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            offeredDy += dy;
            // Consumes all of dy, leaving nothing for the web view itself.
            consumed[1] = dy;
        }
    }

    @Test
    public void verticalDragIsOfferedToParentFirst() {
        Context context = RuntimeEnvironment.getApplication();
        Parent parent = new Parent(context);
        // A null attribute set.
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);

        long t = SystemClock.uptimeMillis();
        web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        assertEquals(true, web.hasNestedScrollingParent());
        // The finger moves from y 500 to 480, so dy = 500 - 480 = 20, and the parent is offered
        // 20.
        web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 480, 0));
        assertEquals(20, parent.offeredDy);
        web.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 480, 0));
        assertEquals(false, web.hasNestedScrollingParent());
    }
}
