/*
 * A ScrollView that intercepts a touch event only when its own check and a GestureDetector both
 * report true. The detector's listener returns false from onScroll, so scroll callbacks never
 * count as a yes.
 */
package com.zenredex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	private GestureDetector mGestureDetector;

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
	}

	public CustomScrollView(Context context) {
		super(context);
		requestDisallowInterceptTouchEvent(true);
		if (!isInEditMode()) { // hooks not available in UI editor
			mGestureDetector = new GestureDetector(context, new YScrollDetector());
			// No fading edge is drawn at the scroll ends.
			setFadingEdgeLength(0);
		}
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		requestDisallowInterceptTouchEvent(true);
		if (!isInEditMode()) { // hooks not available in UI editor
			mGestureDetector = new GestureDetector(context, new YScrollDetector());
			setFadingEdgeLength(0);
		}
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		requestDisallowInterceptTouchEvent(true);
		if (!isInEditMode()) { // hooks not available in UI editor
			mGestureDetector = new GestureDetector(context, new YScrollDetector());
			setFadingEdgeLength(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) { return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev); }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
