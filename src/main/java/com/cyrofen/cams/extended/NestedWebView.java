/*
 * A WebView that takes part in nested scrolling as a child, so a scrolling parent can react to
 * vertical drags inside it. onTouchEvent offers each vertical move to the parent first, shifts
 * events by how far the parent moved the view, and passes on any downward drag the page cannot
 * absorb. The nested-scrolling interface methods all forward to one NestedScrollingChildHelper.
 */
package com.cyrofen.cams.extended;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedWebView extends WebView implements NestedScrollingChild {
    private NestedScrollingChildHelper childHelper;

        public NestedWebView(Context context) {
        super(context);
        initChildHelper();
    }

        public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

        public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    private void initChildHelper() {
        // The helper must exist before setNestedScrollingEnabled is called, because this class's
        // override forwards to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @SuppressWarnings("deprecation")
    @Override
        public boolean onTouchEvent(MotionEvent event) {
        boolean   returnValue = false;

        // nestedYOffset is cleared at each new gesture and then added to every event while the
        // parent moves the view. y is read before that shift.
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            nestedYOffset = 0;
        }
        int y = (int) event.getY();
        event.offsetLocation(0, nestedYOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                lastTouchY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Copy used on the MOVE path, taken after the offset shift above like the other
                // events, so window shifts can be applied without altering the original event.
                MotionEvent eventCopy = MotionEvent.obtain(event);
                // Positive deltaY means the finger moved up. The parent gets first claim: what it
                // consumes is removed from deltaY, and its window shift is applied to the copy and
                // accumulated.
                int deltaY = lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    eventCopy.offsetLocation(0, scrollOffset[1]);
                    nestedYOffset += scrollOffset[1];
                }

                int oldY   = getScrollY();
                // Subtracting the window shift makes the next delta measure finger movement only,
                // not the view being moved under the finger.
                lastTouchY = y - scrollOffset[1];

                // 向下拖动时，把 WebView 自身滚不动的部分交给父布局
                if (deltaY < 0) {
                    // Works out how much of a downward drag the page can take before reaching the
                    // top. With oldY 5 and deltaY -20, newScrollY is 0, consumed is -5, and -15
                    // goes to the parent as unconsumed.
                    int newScrollY = Math.max(0, oldY + deltaY);
                    int consumed = newScrollY - oldY;
                    deltaY -= consumed;
                    if (dispatchNestedScroll(0, consumed, 0, deltaY, scrollOffset)) {
                        lastTouchY -= scrollOffset[1];
                        eventCopy.offsetLocation(0, scrollOffset[1]);
                        nestedYOffset += scrollOffset[1];
                    }
                }
                // The WebView still scrolls itself from the shifted copy. The copy is recycled
                // right after because obtain took it from the pool.
                returnValue = super.onTouchEvent(eventCopy);
                eventCopy.recycle();
                break;
            // A second finger lifting is passed to the WebView, which had its pointer-down, and does
            // not end the nested scroll.
            case MotionEvent.ACTION_POINTER_UP:
                returnValue = super.onTouchEvent(event);
                break;
            // A second finger going down ends the nested scroll, as do UP and CANCEL, and every
            // such event still reaches the WebView.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
        }

        return returnValue;
    }

        @Override
        public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

        @Override
        public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

        @Override
        public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

        @Override
        public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

        @Override
        public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

        @Override
        public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                    dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

        @Override
        public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

        @Override
        public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

        @Override
        public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * lastTouchY is the previous touch y in view coordinates, and nestedYOffset is the total
     * window shift during the current gesture.
     */
    private   int   lastTouchY;
    private   int   nestedYOffset;

    /**
     * Output arrays reused across moves and filled by the helper, so no arrays are allocated per
     * move. Index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
}
