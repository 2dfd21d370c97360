/*
 * Resizes its text so that the wrapped text fits the padded view area. On each text change,
 * onTextChanged lays the text out with a StaticLayout at the view's content width and compares the
 * layout's size with the content box. It then steps the size down one unit at a time through
 * setTextSize, to minAllowedTextSize, or up, to maxAllowedTextSize, laying the text out again
 * after each step. setTextSize stores each size in mTextSize, which the loops read back, and also
 * requests a layout. A listener is told when non-empty text still does not fit, and onMeasure
 * keeps TextView's measured size unless the parent fixes it.
 */
package com.zenredex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/*
 * Font size adjusting TextView: shrinks or grows the text size so the text
 * fits inside the view.
 */
@SuppressLint({ "DrawAllocation", "DrawAllocation" }) 
public class MyTextView extends TextView {
    
	// Scratch rectangle created on the first onTextChanged call; it is only allocated, never read.
	private Rect r;

    // layoutRect holds the laid-out text's width and height, viewRect the content box; both keep
    // left and top at 0, so contains() compares only sizes.
    private Rect layoutRect;
    private Rect viewRect;
  
    // Bounds for the fitting loops, in the units setTextSize takes; maxAllowedTextSize starts at
    // -1, so the grow branch never runs until setMaxAllowedTextSize gives a larger value.
    private int minAllowedTextSize;
    private float maxAllowedTextSize = -1;

    // Last size passed to setTextSize; it stays 0 until that is first called, and at 0 the shrink
    // branch cannot start while minAllowedTextSize is positive.
    private float mTextSize;
   

    public MyTextView(Context context) {
        super(context);
          
        init(null);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
       
        init(attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
      
        init(attrs);
    }
    
    // Mirrors the last setMaxLines value for getMaxLinesCount; -1 means it was not set through
    // this class.
    private int maxLines = -1;

    
    private void init(AttributeSet attrs) {
    	// The initial text size, in the scaled units setTextSize takes, is the default floor for the
    	// shrink loop.
    	minAllowedTextSize = (int) (getTextSize() / getResources().getDisplayMetrics().scaledDensity);
    	initPaint();
    }
    
    // Fills and strokes the glyphs with a zero-width stroke; init and each overridden setter below
    // call it after their super call.
    private void initPaint() {
    	getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
    	getPaint().setStrokeCap(Paint.Cap.SQUARE);
    	getPaint().setStrokeJoin(Paint.Join.ROUND);
    	getPaint().setStrokeWidth(0);
    }

    // Keeps the current typeface and changes only its style, going through TextView's two-argument
    // setTypeface.
    public void setCustomTypefaceStyle(int style) {
    	super.setTypeface(getTypeface(), style);
    }
    
    @Override
    public void setMaxLines(int maxlines) {
    	super.setMaxLines(maxlines);
    	this.maxLines = maxlines;
    }
    
    public int getMaxLinesCount() {
    	return this.maxLines;
    }
    
	@Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int after) {
        super.onTextChanged(text, start, before, after);

        if(r == null) {
        	r = new Rect();
        }
        
        if(layoutRect == null) {
        	layoutRect = new Rect();
        	layoutRect.left=0;
        	layoutRect.top=0;
		}
        
        if(viewRect == null) {
        	viewRect = new Rect();
        	viewRect.left=0;
        	viewRect.top=0;
		}
        
        // Content width is the view width minus horizontal padding, and the full width is used if
        // the padding exceeds it; example: width 100 with padding 60+60 gives -20, so 100 is used.
        int parentWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        if(parentWidth < 0) {
        	parentWidth = this.getWidth();
        }
        viewRect.right = parentWidth;
        
        // Same fallback for the height.
        int parentHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        if(parentHeight < 0) {
        	parentHeight = this.getHeight();
        }
        viewRect.bottom = parentHeight;
        
        
     // get the text and text paint
     	TextPaint tp = this.getPaint();

     	// divide the text into lines
     	StaticLayout itl = new StaticLayout(text, tp,
     			parentWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
     	
     	layoutRect.right = itl.getWidth();
     	// Height comes from getAdditionalSpacing rather than from the layout's own height.
     	layoutRect.bottom = getAdditionalSpacing(itl);
        
     	// Rect.contains is false for an empty rectangle, so a content box of zero width or height
     	// always takes the shrink branch.
     	if(viewRect.contains(layoutRect) == false) {
     		// text does not fit: shrink until it does or the minimum size is reached
     		if ((mTextSize > minAllowedTextSize) && (text != null && text.length() > 0)) {
	     		// Each step lowers the size by one unit, rebuilds the layout with the updated
	     		// paint and measures it again; the loop stops at the first size that fits or once
	     		// mTextSize reaches the floor. Example: size 20 with a floor of 14 tries 19, 18
	     		// and so on, down to 14 at most.
	     		do{
	     			setTextSize(mTextSize - 1);
					tp = this.getPaint();
					itl = new StaticLayout(text, tp,
							parentWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
					layoutRect.right = itl.getWidth();
					layoutRect.bottom = getAdditionalSpacing(itl);
	     		} while((mTextSize > minAllowedTextSize)
     					&& (viewRect.contains(layoutRect) == false));
	     		invalidate();
     		}
     		
     		// exhausted empty text or minimum font size
         	if((viewRect.contains(layoutRect) == false) && (text != null && text.length() > 0)) {
         		// Fires for non-empty text that is still too big, whether the floor was hit or
         		// shrinking could not start because mTextSize was already at or below the floor.
         		if(onCharLimitReachedListener != null) {
         			onCharLimitReachedListener.onCharLimitReached(this);
         		}
         	}
     	}
     	else {
     		// text fits: grow until it no longer fits or the maximum size is reached
     		if ((mTextSize < maxAllowedTextSize) &&(text != null && text.length() > 0)) {
     		// Grows the size one unit at a time until the text overflows or mTextSize reaches
     		// maxAllowedTextSize.
     		do{
     			setTextSize(mTextSize + 1);
     			tp = this.getPaint();
				itl = new StaticLayout(text, tp,
						 parentWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
				layoutRect.right = itl.getWidth();
				layoutRect.bottom = getAdditionalSpacing(itl);
				
     		} while((mTextSize < maxAllowedTextSize) && (viewRect.contains(layoutRect)));
     		}else {
 				// Nothing to grow, so the size is left as it is, without the step back below.
 				return;
 			}
    		// Steps back one unit after the loop; example: the text fits at 18 and overflows at
    		// 19, so the size ends at 18. If the loop stopped at the maximum with the text still
    		// fitting, this also takes one unit off.
    		setTextSize(mTextSize - 1);
    		invalidate();
     	}
        

    }
    
    // Estimates the text height as the line count times the last line's height, plus (count - 1)
    // times the gap between the last pair of lines, which is the bottom of one line minus the top
    // of the next. Example: 3 lines of height 20 with a gap of 0 give 60, and a single line gives
    // just its own height.
    private int getAdditionalSpacing(StaticLayout text) {
    	int additionalSpacing = 0, lineHeight = 0;
    	int lineNumbers = text.getLineCount();
    	for (int i = 0; i < lineNumbers; i++) {
    	      lineHeight = text.getLineBottom(i) - text.getLineTop(i);
    	      if(i<lineNumbers-1){
    	    	  additionalSpacing = text.getLineBottom(i) - text.getLineTop(i+1);
    	      }
    	 }
    	 int bottomMarginIncluded = additionalSpacing*(lineNumbers-1);
    	 return lineNumbers * lineHeight + bottomMarginIncluded;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // draw the view ten times over
        for (int x = 0; x < 10; x++) {
            super.draw(canvas);
        }
    }
    
    
    @Override
    public void setTextColor(int color) {
      	// Update the new text color (fill)
        super.setTextColor(color);
        
        invalidate();
        initPaint();
    }
    
    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        super.setShadowLayer(radius, dx, dy, color);

        requestLayout();
        invalidate();
        initPaint();
    }
    
    // Overloads setText(CharSequence) rather than overriding it, so only calls whose argument is
    // typed String come here; it adds a layout request and a redraw.
    public void setText(String txt) {
    	super.setText(txt);
    	
    	requestLayout();
        invalidate();
    }
    
    @Override
    public void setTextSize(float size) {
        // Records the size for the fitting loops in onTextChanged, which call this for every step,
        // so each step also requests a layout.
        super.setTextSize(size);
        mTextSize = size;
        
        requestLayout();
        invalidate();
        initPaint();
    }
    
    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
    
        requestLayout();
        invalidate();
        initPaint();
    }
    
    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);

        requestLayout();
        invalidate();
        initPaint();
    }
    
    /**
     * ===============================================================
     * SETTINGS FOR THE TEXTVIEW FUNCTION
     * ===============================================================
     */
    
    public interface OnCharLimitReachedListener {
    	public void onCharLimitReached(View v);
    }
    // Holds at most one listener; while it is null the limit event is dropped.
    private OnCharLimitReachedListener onCharLimitReachedListener = null;
    
    public void setOnCharLimitReachedListener(OnCharLimitReachedListener ocr) {
    	onCharLimitReachedListener = ocr;
    }
    
   // Returns the int floor widened to float.
   public float getMinAllowedTextSize() {
	   return minAllowedTextSize;
   }
   
    // Not checked against maxAllowedTextSize; onTextChanged is the only place that reads either
    // bound.
    public void setMinAllowedTextSize(final int textSize) {
    	minAllowedTextSize = textSize;
    }
    
    public void setMaxAllowedTextSize(final int maxTextSize) {
    	maxAllowedTextSize = maxTextSize;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Runs first, so getMeasuredWidth/Height below return TextView's own result, which already
		// includes the padding; it is kept unless the spec is EXACTLY. Example: 116 wide with 8+8
		// padding, AT_MOST 110 gives min(116, 110) = 110.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int measuredWidth = measureWidth(widthMeasureSpec);
		final int measuredHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}
	
	// EXACTLY takes the spec size, AT_MOST caps TextView's measured width at the spec size, and
	// UNSPECIFIED keeps the measured width.
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {
		
			result = specSize;
		
		} else {
		
			result = getMeasuredWidth();
		
			if (specMode == MeasureSpec.AT_MOST) {
		
				result = Math.min(result, specSize);
		
			}
		
		}
		
		return result;
	
	}

	// Same rule as measureWidth, applied to the height.
	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {
		
			result = specSize;
		
		} else {
		
			result = getMeasuredHeight();
		
			if (specMode == MeasureSpec.AT_MOST) {
		
				result = Math.min(result, specSize);
		
			}
		
		}
		
		return result;
	
	}
}
