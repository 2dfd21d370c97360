/*
 * Builds a meme-style poster inside a black layout: a bevelled image centered at the top, a title
 * and a description stacked below it, and an invisible one-pixel-high text view. Images are loaded
 * from a file path through an ImageLoader. Its callback scales the bitmap to fill the parent
 * width, then caps it by the room left under the texts and by the screen width, and finally
 * rebuilds the layout params. onSizeChanged recomputes that remaining height and allocates a blank
 * bitmap that onDraw paints behind the children. saveToFile captures the rendered view as a JPEG
 * on a worker thread and reports success through an ImageCreatedListener. The displayed path
 * survives instance-state saving so the image can be loaded again.
 */
package com.zenredex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenredex.util.Common;
import com.zenredex.util.ImageCreatedListener;
import com.zenredex.util.ImageLoader;
import com.zenredex.util.ImageLoader.OnImageLoadedListener;
import com.zenredex.util.Log;
import com.zenredex.util.MyApplication;
import com.sphinx.lolpics.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class MotivationalPostersView extends RelativeLayout{
	
	
	
	public TextView mTitleTextView;
	public TextView mDescriptionTextView;

	private Paint    mPaint;
	private Paint    mBitmapPaint;
	/**
	 * Blank ARGB_8888 bitmap, reallocated on every size change and drawn in onDraw; nothing in
	 * this class draws into it.
	 */
	private Bitmap mBitmap;
	private int color = Color.WHITE;
	private BevelImageView mImageView;
	/**
	 * Start as WRAP_CONTENT and are replaced by pixel sizes in the image-loaded callback;
	 * positionViews turns them into the image's layout params.
	 */
	private int imgWidth = LayoutParams.WRAP_CONTENT;
	private int imgHeight = LayoutParams.WRAP_CONTENT;
	private int titleTextViewWidth = LayoutParams.MATCH_PARENT;
	private int titleTextViewHeight = LayoutParams.WRAP_CONTENT;
	private int descriptionTextViewWidth = LayoutParams.MATCH_PARENT;
	private ImageLoader imageLoader;
	/**
	 * Height left for the image: the parent's height minus both text views' heights and the
	 * vertical padding. Set by onSizeChanged or setParentHeight and used to cap the loaded image's
	 * height.
	 */
	private int parentHeight;
	Rect bounds = new Rect();
	private TextView mDummyTextView;
	/**
	 * Absolute path of the last requested file; it is kept in saved state so restoreImage,
	 * reloadImage and state restore can load it again.
	 */
	private String displayedPath = null;
	public ImageCreatedListener listener;
	public ImageCreatedListener getListener() {
		return listener;
	}
	public void setListener(ImageCreatedListener listener) {
		this.listener = listener;
	}
	public MotivationalPostersView(Context context) {
		super(context);
		init(context, null);
	}

	public MotivationalPostersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	MotivationalPostersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	/**
	 * Asset paths of fonts; only the first entry is applied, to both text views.
	 */
	private static final String fonts[] = {
        "font/arial.ttf",
        "font/times.ttf",
        "font/scriptbl.ttf",
        "font/badabb__.ttf",
        "font/oratorstd.otf",
        "font/stencilstd.otf",
        "font/mvboli.ttf",};
	/**
	 * Passed to TextView.setTextSize, so these are scaled pixels.
	 */
	private static final int DEFAULT_TEXT_SIZE_FOR_TITLE = 28;
	private static final int DEFAULT_TEXT_SIZE_FOR_DESCRIPTION =14;
	
	/**
	 * createViews must run before positionViews and before attributes are applied, because both
	 * use the child views it creates.
	 */
	private void init(Context context , AttributeSet attrset) {
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);

		mPaint.setStrokeWidth(3);
		mPaint.setColor(Color.BLACK);

		setBackgroundColor(Color.BLACK);
		createViews();
		positionViews();
		
		if(attrset != null){
			// Attributes are read from the CustomImageEditorView styleable.
			TypedArray styledAttributes = context.obtainStyledAttributes(attrset, R.styleable.CustomImageEditorView);
			if(styledAttributes != null){
				Drawable drawable = styledAttributes.getDrawable(R.styleable.CustomImageEditorView_ciev_image);
				mImageView.setImageDrawable(drawable);
				String topText = styledAttributes.getString(R.styleable.CustomImageEditorView_ciev_topText);
				if(topText != null){
					mTitleTextView.setText(topText);
				}
				String bottomText  = styledAttributes.getString(R.styleable.CustomImageEditorView_ciev_bottomText);
				if(bottomText != null){
					mDescriptionTextView.setText(bottomText);
				}
				styledAttributes.recycle();
			}
		}
		// Gives the layout editor's preview placeholder content, since no image is loaded there.
		if(isInEditMode()){
			setImageResource(R.drawable.no_image);
			setTopText("Top Text");
			setBottomText("Buttom Text");
		}
		// Any exception while creating or configuring the loader is swallowed, leaving imageLoader
		// possibly unset.
		try {
			imageLoader = new ImageLoader();
			// Image size should be appropriate
			imageLoader.setRequiredImageSize(getResources().getDisplayMetrics().widthPixels);
			imageLoader.setOnImageLoadedListener(new OnImageLoadedListener() {

				@Override
				public void onImageLoaded(Bitmap loadedImage) {
					if (loadedImage != null && !loadedImage.isRecycled()){
						mImageView.setImageBitmap(loadedImage);
						DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
						imgWidth = loadedImage.getWidth();
						imgHeight = loadedImage.getHeight();

						// Scales the longer side up to at least the parent width, keeping the
						// aspect ratio. Example: a 400x300 image in a 1080-wide parent gives
						// maxSize 1080 and height 300/400*1080 = 810, so 1080x810.
						if (imgWidth > imgHeight) {
							int maxSize = Math.max(loadedImage.getWidth(), ((View)getParent()).getWidth());
							imgHeight = (int) ((double) imgHeight / (double) imgWidth * (double) maxSize);
							imgWidth = maxSize;
						} else {
							int maxSize = Math.max(loadedImage.getHeight(), ((View)getParent()).getWidth());
							imgWidth = (int) ((double) imgWidth / (double) imgHeight * (double) maxSize);
							imgHeight = maxSize;
						}

                        // Then caps height at parentHeight and width at the screen width,
                        // rescaling the other side each time. Example: 1080x810 with parentHeight
                        // 600 becomes 800x600, which fits a 1080-wide screen unchanged.
                        if (imgHeight > parentHeight) {
                            imgWidth = (int) (imgWidth / (float) imgHeight * parentHeight);
                            imgHeight = parentHeight;
                        }
                        if (imgWidth > displayMetrics.widthPixels) {
                            imgHeight = (int) (imgHeight / (float) imgWidth * displayMetrics.widthPixels);
                            imgWidth = displayMetrics.widthPixels;
                        }

						com.zenredex.util.Log.v("", "Setting size: "+imgWidth+", "+imgHeight);
						// The new pixel size is applied before the bitmap is forwarded to the
						// external listener.
						positionViews();
						if (onImageLoadedListener != null) {
							onImageLoadedListener.onImageLoaded(loadedImage);
						}
					}
				}
			});
		} catch (Exception e) {
		}
	}
	private OnImageLoadedListener onImageLoadedListener;
	public void setOnImageLoadedListener(OnImageLoadedListener listener) {
		this.onImageLoadedListener = listener;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// The remaining height is recomputed from the current text heights. The new size is then
    	// clamped to it and to the parent's width, with 1 as the floor because Bitmap.createBitmap
    	// rejects zero or negative sizes.
    	parentHeight = ((View)getParent()).getHeight() - (mTitleTextView.getHeight()+mDescriptionTextView.getHeight()+getPaddingTop()+getPaddingBottom());
    	if(h > parentHeight){
    		h = parentHeight;
    	}
    	if(w > ((View)getParent()).getWidth())
    		w = ((View)getParent()).getWidth();
    	
    	if(h <= 0) h = 1;
    	if(w <= 0) w = 1;
    	
		// The superclass receives the clamped size, not the one the framework reported.
		super.onSizeChanged(w, h, oldw, oldh);
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn first, before the children are drawn over it.
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		super.onDraw(canvas);
	}
    /**
     * Kept in a field so the worker thread can reach it after saveToFile returns.
     */
    private Bitmap drawingCache;
	/**
	 * Captures the view's drawing cache and writes it as JPEG on a background thread. The text
	 * views stay disabled until the write succeeds. A file that cannot be opened throws
	 * FileNotFoundException here, before they are disabled.
	 */
	public void saveToFile(final File imageFile) throws FileNotFoundException  {
		final FileOutputStream out = new FileOutputStream(imageFile);
		mTitleTextView.setEnabled(false);
		mDescriptionTextView.setEnabled(false);
		requestLayout();
		invalidate();
		setDrawingCacheEnabled(true);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		buildDrawingCache();
		drawingCache = getDrawingCache();
		// With the description hidden, the capture is cropped at the bottom by the description's
		// height. Example: a 1000px-high view with a 120px description gives an 880px-high JPEG.
		if(mDescriptionTextView.getVisibility() == View.GONE)
			drawingCache = Bitmap.createBitmap(drawingCache,0, 0, getWidth(), getHeight() - mDescriptionTextView.getHeight());
		
        // Created on the calling thread, so the success callback and re-enabling run on that
        // thread's looper, not on the worker.
        final Handler handler = new Handler();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					try {
						// Quality 100 is JPEG's highest. The stream is closed in finally whether
						// or not compression throws.
						drawingCache.compress(Bitmap.CompressFormat.JPEG, 100, out);
					} finally {
						out.close();
					}
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.imageSavedSuccessfully();
							mTitleTextView.setEnabled(true);
							mDescriptionTextView.setEnabled(true);
						}
					});
					
				}
				catch (Exception e) {
					// Errors from compress or close end here, and nothing is posted back.
					e.printStackTrace();
				}
				
			}
		}).start();
	}

    /**
     * Rebuilds every child's layout params from the current sizes. The image is centered at the
     * top, the title sits 3dp below it, and the description sits under the title with a -0.5dp
     * margin that pulls it up slightly.
     */
    private void positionViews() {
		LayoutParams p = new LayoutParams(imgWidth, imgHeight);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mImageView.setLayoutParams(p);
		
		LayoutParams tp = new LayoutParams(titleTextViewWidth, titleTextViewHeight);
		tp.addRule(RelativeLayout.BELOW, R.id.imageview);
		tp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tp.topMargin = (int) Common.dipToPixel(getContext(), 3);
		mTitleTextView.setLayoutParams(tp);
		
		
		LayoutParams bp = new LayoutParams(descriptionTextViewWidth, LayoutParams.WRAP_CONTENT);
		bp.addRule(RelativeLayout.BELOW, R.id.top_textview);
		bp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    bp.topMargin = (int) Common.dipToPixel(getContext(), -0.5f);
		mDescriptionTextView.setLayoutParams(bp);
		mDummyTextView.setLayoutParams(new LayoutParams(titleTextViewWidth, 1));
		mDummyTextView.setVisibility(INVISIBLE);
		invalidate();

	}

	/**
	 * Padding is 20dp on the left, top and right and 0 at the bottom. The ids set here are the
	 * targets of the BELOW rules in positionViews.
	 */
	private void createViews() {
		Context context = getContext();
		mImageView = new BevelImageView(context);
		
		int padding = (int) Common.dipToPixel(context, 20);
		setPadding(padding, padding, padding, 0);
		mImageView.setId(R.id.imageview);

		
		mDummyTextView = new LinesRestrictedTextView(context);
		
		mTitleTextView = new TextView(context);
		
		mTitleTextView.setTextSize(DEFAULT_TEXT_SIZE_FOR_TITLE);
		mTitleTextView.setId(R.id.top_textview);
		mTitleTextView.setGravity(Gravity.CENTER);
        mTitleTextView.setTextColor(Color.WHITE);
		mTitleTextView.setText("Title");
        // setBackground exists only from API 16, so older versions clear the background through
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mTitleTextView.setBackground(null);
        else
            mTitleTextView.setBackgroundDrawable(null);
		mTitleTextView.setSingleLine(false);
		
		mDescriptionTextView = new TextView(context);
		
		mDescriptionTextView.setTextSize(DEFAULT_TEXT_SIZE_FOR_DESCRIPTION);
		mDescriptionTextView.setId(R.id.bottom_textview);
		mDescriptionTextView.setGravity(Gravity.CENTER);
        mDescriptionTextView.setTextColor(Color.WHITE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mDescriptionTextView.setBackground(null);
        else
            mDescriptionTextView.setBackgroundDrawable(null);
		mDescriptionTextView.setSingleLine(false);
		mDescriptionTextView.setText("Subtitle");
		
		mTitleTextView.setTypeface(MyApplication.getInstance().getCustomFont(fonts[0]));
		mDescriptionTextView.setTypeface(MyApplication.getInstance().getCustomFont(fonts[0]));
		addView(mImageView);
		addView(mTitleTextView);
		addView(mDescriptionTextView);
		addView(mDummyTextView);
	}
	
	public void setImageResource(int resId) {
		mImageView.setImageResource(resId);
	}

	public void setImageResource(Bitmap bitmap) {
		mImageView.setImageBitmap(bitmap);
	}
	
	public void setImageDrawable(Drawable drawable){
		mImageView.setImageDrawable(drawable);
	}
	/**
	 * Loading is asynchronous; sizing and layout happen later, in the ImageLoader callback set up
	 * in init.
	 */
	public void setImageFromFile(File file , boolean showProgress){
		
		displayedPath = file.getAbsolutePath();
		imageLoader.displayImage(file.getAbsolutePath());
	}
	
	public void setImageMatrix(Matrix matrix) {
		mImageView.setImageMatrix(matrix);
	}

	public Paint getTopTextPaint() {
		return mTitleTextView.getPaint();
	}

	public Paint getBottomTextPaint() {
		return mDescriptionTextView.getPaint();
	}

	public void setTopText(int resid) {
		mTitleTextView.setText(getContext().getString(resid));
	}

	/**
	 * text.toString() drops any spans, so styled text arrives as plain text.
	 */
	public void setTopText(CharSequence text) {
		mTitleTextView.setText(text.toString());
	}

	public void setTopText(CharSequence text, TextView.BufferType type) {
		mTitleTextView.setText(text.toString(), type);
	}

	public void setTopText(int resid, TextView.BufferType type) {
		mTitleTextView.setText(getContext().getString(resid), type);
	}

	public void setTopText(char[] text, int start, int len) {
		mTitleTextView.setText(text, start, len);
	}

	public void setBottomText(int resid) {
		mDescriptionTextView.setText(getContext().getString(resid));
	}

	public void setBottomText(CharSequence text) {
		mDescriptionTextView.setText(text.toString());
	}

	public void setBottomText(CharSequence text, TextView.BufferType type) {
		mDescriptionTextView.setText(text.toString(), type);
	}

	public void setBottomText(int resid, TextView.BufferType type) {
		mDescriptionTextView.setText(getContext().getString(resid), type);
	}

	public void setBottomText(char[] text, int start, int len) {
		mDescriptionTextView.setText(text, start, len);
	}

	public void setTopTextGravity(int gravity) {
		mTitleTextView.setGravity(gravity);
	}

	public void setBottomTextGravity(int gravity) {
		mDescriptionTextView.setGravity(gravity);
	}

	public void setTopTextColor(int color) {

		mTitleTextView.setTextColor(color);
	}

	public void setBottomTextColor(int color) {
		mDescriptionTextView.setTextColor(color);
	}

	public CharSequence getTopText() {
		return mTitleTextView.getText();
	}
	
	public CharSequence getBottomText() {
		return mDescriptionTextView.getText();
	}
	
	/**
	 * Claims every touch event that reaches this layout, so none pass to views behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	public void setPaintColor(int color){
		mPaint.setColor(color);
		mImageView.setPaintColor(color);
	}
	public void setImageMaxHeight(int height){
		mImageView.setAdjustViewBounds(true);
		mImageView.setMaxHeight(height);
	}
	public TextView getTopTextView(){
		return mTitleTextView;
	}
	public TextView getBottomTextView(){
		return mDescriptionTextView;
	}
	/**
	 * Applies one color to both texts, the image's bevel, its background drawable (multiplied) and
	 * the stroke paints of this view and the image view.
	 */
	public void setColor(int color){
		this.color = color;
		mTitleTextView.setTextColor(color);
		mDescriptionTextView.setTextColor(color);
		Drawable drawable = mImageView.getBackground();
		mImageView.setBevelColor(color);
		if(drawable != null){
			drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		
		setPaintColor(color);
		invalidate();
	}
	public int getColor(){
		return this.color;
	}
	/**
	 * Uses the same formula as onSizeChanged, but with a height the caller supplies. The text
	 * heights are 0 until the text views have been laid out.
	 */
	public void setParentHeight(int height){
		parentHeight = height - (mTitleTextView.getHeight()+mDescriptionTextView.getHeight()+getPaddingTop()+getPaddingBottom());
	}

	/**
	 * Does nothing when no file has been requested.
	 */
	public void restoreImage() {
		if(!TextUtils.isEmpty(displayedPath)){
			imageLoader.displayImage(displayedPath);
		}
	}
	/**
	 * Drops the image view's bitmap reference; any exception is ignored.
	 */
	public void clearMemoryCache(){
		try{
			mImageView.setImageBitmap(null);
		}catch(Exception ignored){
			
		}
	}
	/**
	 * Measures the children normally, then adds padding to the result and clamps it against each
	 * spec.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	     super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	     setMeasuredDimension(measureWidth(widthMeasureSpec),
	       measureHeight(heightMeasureSpec));
		
	    
	}


	private int measureWidth(int measureSpec) {
	     int preferred = getMeasuredWidth()+getPaddingLeft()+getPaddingRight();
	     return getMeasurement(measureSpec, preferred);
	}


	private int measureHeight(int measureSpec) {
	     int preferred = getMeasuredHeight()+getPaddingTop()+getPaddingBottom();
	     return getMeasurement(measureSpec, preferred);
	}


	/**
	 * UNSPECIFIED falls to the default and takes the preferred size. Example: preferred 900 under
	 * AT_MOST 800 gives 800.
	 */
	private int getMeasurement(int measureSpec, int preferred) {
	     int specSize = MeasureSpec.getSize(measureSpec);
	     int measurement = 0;
	    
	     switch(MeasureSpec.getMode(measureSpec)) {
	     case MeasureSpec.EXACTLY:
	          // The size of this view has been given.
	          measurement = specSize;
	          break;
	     case MeasureSpec.AT_MOST:
	          // Take the minimum of the preferred size and what
	          // we were told to be.
	          measurement = Math.min(preferred, specSize);
	          break;
	     default:
	          measurement = preferred;
	          break;
	     }

	     return measurement;
	}
	/**
	 * Wraps the superclass state and the displayed path in one Bundle; onRestoreInstanceState
	 * unwraps the same two keys.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		super.onSaveInstanceState();
		Bundle bundle = new Bundle();
        bundle.putString("displayed_image", displayedPath);
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
	
		return bundle;
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A Bundle is treated as this class's own saved state. The image reload starts before the
		// wrapped superclass state is restored.
		if(state != null && state instanceof Bundle){
			Bundle bundle = (Bundle) state;
			displayedPath = bundle.getString("displayed_image");
			if(!TextUtils.isEmpty(displayedPath)){
			        imageLoader.displayImage(displayedPath);
			}
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
		}
		else
			super.onRestoreInstanceState(state);
	
	}
	public ImageView getImageView(){
		return mImageView;
	}
	public void reloadImage() {
		if(!TextUtils.isEmpty(displayedPath)){
			imageLoader.displayImage(displayedPath);
	    }
	}
}
