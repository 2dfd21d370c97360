/*
 * Image view measured as a square whose side comes from the height spec alone, so the width spec
 * is ignored.
 */
package com.zenredex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
		
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize uses the spec size for EXACTLY and AT_MOST, and otherwise the suggested
		// minimum height; example: AT_MOST 300 gives 300 by 300.
		int dim = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec );
		setMeasuredDimension(dim, dim);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, h, oldw, oldh);
	}

	

}
