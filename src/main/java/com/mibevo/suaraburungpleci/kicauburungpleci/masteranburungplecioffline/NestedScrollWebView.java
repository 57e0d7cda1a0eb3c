/*
 * WebView that acts as a nested scrolling child, so a scrolling parent can take part of each
 * vertical drag before and after the WebView scrolls itself. Every NestedScrollingChild method
 * forwards to one NestedScrollingChildHelper, which both constructors create first. onTouchEvent
 * drives the flow: ACTION_DOWN starts a nested scroll, each ACTION_MOVE offers the drag to the
 * parent, and the end of the gesture stops it. The parent may shift this view while the finger
 * moves, so the shifts are summed per gesture and added to a copy of each event, which WebView
 * receives instead of the original.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Each NestedScrollingChild override forwards here, so this must be set before any of them
     * runs; initChildHelper sets it in both constructors.
     */
    private NestedScrollingChildHelper childHelper;
    /**
     * Y of the previous event, reduced by any parent shift, so the next move's delta counts only
     * the finger's travel.
     */
    private int lastTouchY;
    /**
     * Output array reused on every dispatch; index 1 holds how far the parent moved this view
     * vertically in the window.
     */
    private final int[] offsetInWindow = new int[2];
    /**
     * Sum of all parent shifts since the last ACTION_DOWN, added to each event copy.
     */
    private int scrollOffset;
    /**
     * Output array for pre-scroll; index 1 is the pixels the parent took.
     */
    private final int[] consumed = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initChildHelper();
    }

    private void initChildHelper() {
        this.childHelper = new NestedScrollingChildHelper(this);
        this.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is touch input (ViewCompat.TYPE_TOUCH), matching startNestedScroll and
        // stopNestedScroll.
        return this.childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // This copy is shifted by the parents' offsets and then handed to
        // WebView in place of event.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        int action = event.getActionMasked();
        if(action == MotionEvent.ACTION_DOWN) {
            // Shifts from an earlier gesture must not move the new one.
            this.scrollOffset = 0;
        }

        int y = (int)event.getY();
        trackedEvent.offsetLocation(0.0F, (float)this.scrollOffset);
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = y;
                // Only vertical scrolling is shared with parents.
                this.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(trackedEvent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A second finger going down or up ends the nested scroll just like lifting or
                // cancelling.
                this.stopNestedScroll();
                result = super.onTouchEvent(trackedEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive means the finger moved up; lastTouchY 500 and y 480 give 20. This local
                // shadows the field, which is this.consumed.
                int consumed = this.lastTouchY - y;
                if(this.dispatchNestedPreScroll(0, consumed, this.consumed, this.offsetInWindow)) {
                    // A parent taking 12 of those 20 pixels leaves 8 for this view.
                    consumed -= this.consumed[1];
                    trackedEvent.offsetLocation(0.0F, (float)this.offsetInWindow[1]);
                    this.scrollOffset += this.offsetInWindow[1];
                }

                int oldY = this.getScrollY();
                this.lastTouchY = y - this.offsetInWindow[1];
                // Only the top edge is clamped: with oldY 5 and a delta of -20, newScrollY is 0,
                // this view takes -5 and -15 goes on to the parent as unconsumed.
                int newScrollY = Math.max(0, oldY + consumed);
                consumed -= newScrollY - oldY;
                if(this.dispatchNestedScroll(0, newScrollY - oldY, 0, consumed, this.offsetInWindow)) {
                    this.lastTouchY -= this.offsetInWindow[1];
                    trackedEvent.offsetLocation(0.0F, (float)this.offsetInWindow[1]);
                    this.scrollOffset += this.offsetInWindow[1];
                }

                // Any other action skips this call, so WebView never sees it and false is
                // returned.
                result = super.onTouchEvent(trackedEvent);
                break;
            default:
                break;
        }

        // The copy from obtain() is recycled; the original event belongs to the caller.
        trackedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll(0);
    }
}
