/*
 * A ViewPager that also reports taps: every event passed through dispatchTouchEvent is first shown
 * to a GestureDetector, whose listener turns confirmed single taps and double taps into calls on
 * the HackyViewPagerListener, then goes through the pager's normal dispatch so swiping still
 * works. Both intercept and dispatch catch IllegalArgumentException from the pager and answer
 * false, dropping that event. The tap callbacks call the listener without a null check, so a
 * listener has to be set before the user can tap.
 */
package com.zenredex.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

    public HackyViewPagerListener listener;
    GestureDetector gestureDetector;

    public interface HackyViewPagerListener {
        public void didTapViewPager();

        public void didDoubleTapViewPager();
    }

    public void setHackyViewPagerListener(HackyViewPagerListener listener) {
        this.listener = listener;
    }

    public HackyViewPager(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * We had to dispatch the touch event and not operate solely on the onInterceptTouchEvent()
     * to respond to taps. That way we'd have both tap and scroll behaviours
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            gestureDetector.onTouchEvent(ev);
            // The detector's return value is ignored, so dispatch to the pager proceeds whether or
            // not a gesture was recognised.
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            listener.didTapViewPager();
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            listener.didDoubleTapViewPager();
            return super.onDoubleTap(event);
        }
    }
}
