package com.zenredex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that may be pulled past its ends and springs back to them. */
public class OverScrollView extends ScrollView {

	public OverScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Starts the newly sized content from its top. */
	public void initScrollView() {
		scrollTo(0, 0);
	}

	/** Lets the content be pulled past its ends, with the usual spring back. */
	public void initBounce() {
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}
}
