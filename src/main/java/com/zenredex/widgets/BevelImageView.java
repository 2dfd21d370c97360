/*
 * Draws a two-dip stroked frame just inside the view's edges, then the current drawable stretched
 * over the view minus a fixed margin, in place of the parent's own drawing. Each constructor
 * creates the paint and calls init, which sets a gray colour and the stroke width from display
 * metrics; setBevelColor changes the frame colour for later draws. onMeasure lets the parent
 * measure first, then adds padding to that size unless the size is exact.
 */
package com.zenredex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.zenredex.util.Common;

public class BevelImageView extends MyImageView {
	private Paint bevelPaint;
	/**
	 * Stroke width in pixels, also used as the inset of the frame rectangle. At density 2.0, 2 dip
	 * gives 4 pixels.
	 */
	private int strokeWidth;
	private DisplayMetrics dm;

	public BevelImageView(Context context) {
		super(context);
		bevelPaint = new Paint();
		init(context);
	}

	public BevelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bevelPaint = new Paint();
		init(context);
	}

	public BevelImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bevelPaint = new Paint();
		init(context);
	}

	private void init(Context context) {
		dm = this.getResources().getDisplayMetrics();
		bevelPaint.setColor(Color.GRAY);
		bevelPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		bevelPaint.setStyle(Paint.Style.STROKE);
		strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2, dm);
		bevelPaint.setStrokeWidth(strokeWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn unless the view is visible, and super.onDraw is not called, so the
		// parent's drawing, including any scaling of the drawable, is skipped.
		if (getVisibility() == View.VISIBLE) {
			int viewW = getWidth();
			int viewH = getHeight();
			// The margin is split evenly: with a 100 by 100 view and a padding of 24 pixels, the
			// image is 76 by 76 and starts at 12, 12.
			int padding = (int) Common.dipToPixel(getContext(), 12);
			int imageW = viewW - padding;
			int imageH = viewH - padding;

			// Inset by a full stroke width, so a 4 pixel stroke centred on this rectangle spans 2
			// to 6 pixels from each edge and is not clipped.
			canvas.drawRect(strokeWidth, strokeWidth, viewW - strokeWidth, viewH
					- strokeWidth, bevelPaint);

			Drawable drawable = getDrawable();
			if (drawable != null) {
				int left = (viewW - imageW) / 2;
				int top = (viewH - imageH) / 2;
				// These bounds ignore the drawable's own size and aspect ratio and stretch it over
				// the whole area.
				drawable.setBounds(left, top, left + imageW, top + imageH);
				drawable.draw(canvas);
			}
		}
	}

	public void setBevelColor(int color) {
		bevelPaint.setColor(color);
	}

	@Override
	protected void onMeasure(int w, int h) {
		super.onMeasure(w, h);
		setMeasuredDimension(measureWidth(w), measureHeight(h));
	}

	private int measureWidth(int w) {
		int mode = MeasureSpec.getMode(w);
		int result = MeasureSpec.getSize(w);

		if (mode != MeasureSpec.EXACTLY) {
			// getMeasuredWidth reads the size super.onMeasure just set. For example, 80 plus 10
			// padding on each side gives 100, and an AT_MOST limit of 90 cuts it to 90.
			result = getPaddingLeft() + getPaddingRight() + getMeasuredWidth();
			if (mode == MeasureSpec.AT_MOST)
				result = Math.min(result, MeasureSpec.getSize(w));
		}
		return result;
	}

	private int measureHeight(int h) {
		int mode = MeasureSpec.getMode(h);
		int result = MeasureSpec.getSize(h);

		if (mode != MeasureSpec.EXACTLY) {
			result = getPaddingTop() + getPaddingBottom() + getMeasuredHeight();
			if (mode == MeasureSpec.AT_MOST)
				result = Math.min(result, MeasureSpec.getSize(h));
		}
		return result;
	}
}
