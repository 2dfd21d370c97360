/*
 * Image view that lets the user draw over it. Each move event makes a straight segment from the
 * previous touch point to the current one, in a new Path using the current paint, adds it to a
 * CommandManager and triggers a redraw.
 */
package com.zenredex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	/**
	 * Last touch position; -1 means no touch yet, and the first event seeds it with its own
	 * coordinates.
	 */
	private float                 mX = -1;
	private float                 mY = -1;
	private Paint                 mPaint; 
	private CommandManager        commandManager = new CommandManager();
	public MyImageView(Context context) {
		super(context);
		init(context);
	}
	public MyImageView(Context context,AttributeSet attrset){
		super (context, attrset);
		init(context);
	}
	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){

		setFocusable(true);
		setFocusableInTouchMode(true);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(3);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		DrawingPath dp          = new DrawingPath(new Path(), mPaint);
		// Positions within this view, where the strokes are drawn.
		float x = event.getX();
		float y = event.getY();
		if(mX == -1 || mY == -1){
			mX = x;
			mY = y;
		}
		switch (event.getAction()) {
		// Nothing is drawn on down. The end of the handler stores the down point, so the first
		// move's segment starts there rather than at the previous gesture's end.
		case MotionEvent.ACTION_DOWN:
			dp      = new DrawingPath(new Path(),mPaint);
			break;

		case MotionEvent.ACTION_MOVE:
			dp.path.moveTo(mX, mY);
			dp.path.lineTo(x, y);
			commandManager.addCommand(dp);
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			
			break;
		}
		mX = x;
		mY = y;
		return true;
	}
	/**
	 * Replaces the Paint object instead of recoloring it, so segments created afterwards use the
	 * new color.
	 */
	public void setPaintColor(int color){
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setColor(color);
	}
}
