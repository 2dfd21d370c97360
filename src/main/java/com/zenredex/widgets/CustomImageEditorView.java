/*
 * Shows an image with a top and a bottom caption and exports the result as a PNG. init builds the
 * image view and two MyTextView captions, applies the optional XML image and text, and registers
 * an ImageLoader callback. That callback derives image and caption sizes from the loaded bitmap,
 * the parent width, parentHeight and the screen width, then calls positionViews to rebuild every
 * child's layout params. memeCaptionType selects captions overlaid on the image (1) or stacked
 * above and below it on black (other values), and saveToFile crops the drawing cache to match.
 * displayedPath remembers the loaded file so it can be reloaded and survives instance state save
 * and restore.
 */
package com.zenredex.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenredex.activities.CreateMemeActivity;
import com.zenredex.util.Common;
import com.zenredex.util.ImageCreatedListener;
import com.zenredex.util.ImageLoader;
import com.zenredex.util.Log;
import com.zenredex.util.MyApplication;
import com.sphinx.lolpics.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class CustomImageEditorView extends RelativeLayout {
	private static final String TAG = "CustomImageEditorView";

	/**
	 * Both sizes are converted from sp to pixels once, at class load, with the system display
	 * metrics rather than this view's context.
	 */
	private static final int DEFAULT_TEXT_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, Resources.getSystem().getDisplayMetrics());
	private static final int MIN_TEXT_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, Resources.getSystem().getDisplayMetrics());
	// default fonts
	private static final String[] fonts = { "font/arial.ttf", "font/times.ttf", "font/scriptbl.ttf", "font/badabb__.ttf", "font/oratorstd.otf", "font/stencilstd.otf", "font/mvboli.ttf" };

	public CreateMemeActivity activity;
	/**
	 * 1 overlays the captions on the image with transparent backgrounds; any other value stacks
	 * them above and below it on black. positionViews and saveToFile both read it, so after
	 * changing it call positionViews before saving.
	 */
	public int memeCaptionType = 1;
	public ImageView mImageView;
	public MyTextView mTopTextView;
	public MyTextView mBottomTextView;
	public ImageLoader lil;
	public ImageCreatedListener listener;

	public CreateMemeActivity getActivity() {return activity;}
	public void setActivity(CreateMemeActivity activity) {this.activity = activity;}
	public CustomImageEditorView(Context context) { super(context);this.init(context, null); }
	public CustomImageEditorView(Context context, AttributeSet attrs) { super(context, attrs);this.init(context, attrs); }
	public CustomImageEditorView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle);this.init(context, attrs); }
	public ImageCreatedListener getListener() {return listener;}
	public void setListener(ImageCreatedListener listener) {this.listener = listener;}

	private int bottomTextSize;
	private int topTextSize;
	private int padding;
	/**
	 * Starts as 24dp in pixels; onSizeChanged and setParentHeight replace it. Only the next image
	 * load reads it, as the cap on the scaled image height.
	 */
	private int parentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, Resources.getSystem().getDisplayMetrics());
	private int color = Color.WHITE;
	/**
	 * These start as WRAP_CONTENT so the positionViews call in init produces wrap-content params;
	 * the loader callback overwrites them with pixel sizes.
	 */
	private int imgWidth = LayoutParams.WRAP_CONTENT;
	private int imgHeight = LayoutParams.WRAP_CONTENT;
	private int textViewWidth = LayoutParams.WRAP_CONTENT;
	private int textViewHeight = LayoutParams.WRAP_CONTENT;
	/**
	 * Null until setImageFromFile or a restored state sets it; restoreImage, reloadImage and state
	 * restore skip loading while it is null or empty.
	 */
	private String displayedPath = null;

	private ImageLoader.OnImageLoadedListener onImageLoadedListener;

	private void init(final Context context, AttributeSet attrs) {
		setBackgroundColor(Color.TRANSPARENT);
		topTextSize = bottomTextSize = DEFAULT_TEXT_SIZE;
		// padding must be set before createViews, which applies it to the captions, and
		// createViews must precede positionViews, which sets params on the views it creates.
		padding = (int) Common.dipToPixel(context, 5.0f);
		
		// Perform inflation
		createViews();
		positionViews();

		// Read attributes from XML
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomImageEditorView);
			if (ta != null) {
				{	// loads image
					Drawable drawable = ta.getDrawable(R.styleable.CustomImageEditorView_ciev_image);
					mImageView.setImageDrawable(drawable);
					// FIT_CENTER here replaces the CENTER_INSIDE set in createViews, but only when
					// XML attributes are present.
					mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				{	// loads text from xml
					String textTop = ta.getString(R.styleable.CustomImageEditorView_ciev_topText);
					mTopTextView.setText(textTop);
					String textBottom = ta.getString(R.styleable.CustomImageEditorView_ciev_bottomText);
					mBottomTextView.setText(textBottom);
				}
				ta.recycle();
			}
		}

		if (this.isInEditMode()) { // if view running in UI editor mode set some dummy data
			setImageResource(R.drawable.adduser);
			setTopText("Top Text");
			setBottomText("Buttom Text");
		}

		try {
			lil = new ImageLoader();
			lil.setOnImageLoadedListener(new ImageLoader.OnImageLoadedListener() {
				@Override public void onImageLoaded(Bitmap bm) {
					// A null or recycled bitmap is ignored, keeping the previous image, sizes and
					// layout.
					if (bm == null || bm.isRecycled()) return;
					mImageView.setImageBitmap(bm);
					DisplayMetrics metrics = getResources().getDisplayMetrics();

					{	// scale image size to the available space
						// The longer side is first scaled up to at least the parent's width,
						// keeping the aspect ratio; it is never shrunk here. Example: an 800x400
						// bitmap in a 1080-wide parent gives max 1080, so imgHeight = 400/800*1080
						// = 540 and imgWidth = 1080. The portrait branch compares the bitmap
						// height with the parent width, so 400x800 gives 540x1080. getParent()
						// must be a View, so the view has to be attached when the callback runs.
						imgWidth = bm.getWidth();
						imgHeight = bm.getHeight();
						if (imgWidth > imgHeight) {
							int max = Math.max(bm.getWidth(), ((View) getParent()).getWidth());
							imgHeight = (int) (imgHeight / (double) imgWidth * max);
							imgWidth = max;
						} else {
							int max = Math.max(bm.getHeight(), ((View) getParent()).getWidth());
							imgWidth = (int) (imgWidth / (double) imgHeight * max);
							imgHeight = max;
						}
						
                        // Next the height is capped at parentHeight, with the width scaled by the
                        // same ratio. Continuing the example with parentHeight 500: imgWidth =
                        // 1080/540*500 = 1000 and imgHeight = 500.
                        if(imgHeight > parentHeight) {
                            imgWidth = (int) ((float) imgWidth / imgHeight * parentHeight);
                            imgHeight = parentHeight;
                        }
                        
						// Finally the width is capped at the screen width, with the height scaled
						// to match; on a 1080-pixel screen the 1000x500 example passes unchanged.
						if(imgWidth>metrics.widthPixels){
							imgHeight = (int) ((float) imgHeight / imgWidth * metrics.widthPixels);
							imgWidth = metrics.widthPixels;
						}
						
						Log.v("","Setting size: " + imgWidth + ", " + imgHeight);

						textViewWidth = imgWidth;
						// Captions span the image width. Each caption box is 60% of the image
						// height for a landscape bitmap and 40% otherwise, plus top and bottom
						// padding, e.g. 500 * 0.6 + 2 * padding; stacked mode ignores this height
						// and uses wrap content.
						textViewHeight = (int) (imgHeight * (bm.getWidth() > bm.getHeight() ? 0.6f : 0.4f)) + padding * 2;
					}

					// positionViews applies the new sizes before the external listener runs, so
					// that listener sees the updated layout params.
					positionViews();
					if (onImageLoadedListener != null)
						onImageLoadedListener.onImageLoaded(bm);
				}
			});
			lil.setRequiredImageSize(getResources().getDisplayMetrics().widthPixels);
		} catch (Exception e) {}
	}
	
	/**
	 * Recursively gives every view in the tree except EditTexts a touch listener that hides the
	 * soft keyboard, replacing any touch listener already set on them. Returning false lets the
	 * touch still reach the view. Call setActivity first, since the listener reads the activity
	 * field when a touch happens.
	 */
	public void setupUI(View view) {
		//Set up touch listener for non-text box views to hide keyboard.
		if(!(view instanceof EditText)) {
		    view.setOnTouchListener(new OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	CustomImageEditorView.hideSoftKeyboard(activity);
		            return false;
		        }
		    });
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
		    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		        View innerView = ((ViewGroup) view).getChildAt(i);
		        setupUI(innerView);
		    }
		}
	}

	public static void hideSoftKeyboard(Activity activity) {    
	    InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    // The decor view's token identifies the activity's window, so no particular focused view
	    // is needed.
	    inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The reported size is clamped to the parent's size and to at least 1 pixel before
		// reaching super; e.g. w=1200, h=1800 inside a 1080x1700 parent becomes 1080x1700. The
		// clamped height becomes parentHeight for the next image load, and the current image is
		// not resized.
		if (h > ((View) getParent()).getHeight()) {
			h = ((View) getParent()).getHeight();
		}
		if (w > ((View) getParent()).getWidth()) {
			w = ((View) getParent()).getWidth();
		}
		if (h <= 0) h = 1;
		if (w <= 0) w = 1;
		super.onSizeChanged(w, h, oldw, oldh);
		parentHeight = h;
	}

	// Position views on screen
	public void positionViews() {
		RelativeLayout.LayoutParams relativeParams;

		// Overlay mode: the image sits at the top centre, and both captions are pinned to its
		// edges and to its left and right, so they cover its width; the -2dp margins push them
		// slightly past the image's top and bottom.
		if (memeCaptionType == 1) {
			// set Layout parameters for image view
			relativeParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
			relativeParams.addRule(ALIGN_PARENT_TOP);
			relativeParams.addRule(CENTER_HORIZONTAL);
			mImageView.setLayoutParams(relativeParams);

			// set Layout parameters for top text view
			relativeParams = new RelativeLayout.LayoutParams(textViewWidth, textViewHeight);
			relativeParams.addRule(CENTER_HORIZONTAL);
			relativeParams.addRule(ALIGN_TOP, R.id.imageview);
			relativeParams.addRule(ALIGN_LEFT, R.id.imageview);
			relativeParams.addRule(ALIGN_RIGHT, R.id.imageview);
			relativeParams.topMargin = (int) Common.dipToPixel(getContext(), -2f);
			mTopTextView.setLayoutParams(relativeParams);
			
			// set Layout parameters for bottom text view
			relativeParams = new RelativeLayout.LayoutParams(textViewWidth, textViewHeight);
			relativeParams.addRule(CENTER_HORIZONTAL);
			relativeParams.addRule(ALIGN_BOTTOM, R.id.imageview);
			relativeParams.addRule(ALIGN_LEFT, R.id.imageview);
			relativeParams.addRule(ALIGN_RIGHT, R.id.imageview);
			relativeParams.bottomMargin = (int) Common.dipToPixel(getContext(), -2f);
			mBottomTextView.setLayoutParams(relativeParams);
			mBottomTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			mTopTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			// Transparent caption backgrounds let the image show through under the text.
			mBottomTextView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			mTopTextView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		
		else {
			// set Layout parameters for image view
			relativeParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
			// Stacked mode: the top caption is at the parent's top, the image below it and the
			// bottom caption below the image, with wrap-content heights so each strip grows with
			// its text.
			relativeParams.addRule(CENTER_HORIZONTAL);
			relativeParams.addRule(BELOW, R.id.top_textview);
			mImageView.setLayoutParams(relativeParams);

			// set Layout parameters for top text view
			relativeParams = new RelativeLayout.LayoutParams(textViewWidth, LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(CENTER_HORIZONTAL);
			relativeParams.addRule(ALIGN_PARENT_TOP);
			relativeParams.addRule(ALIGN_LEFT, R.id.imageview);
			relativeParams.addRule(ALIGN_RIGHT, R.id.imageview);
			mTopTextView.setLayoutParams(relativeParams);
			
			
			// set Layout parameters for bottom text view
			relativeParams = new RelativeLayout.LayoutParams(textViewWidth, LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(CENTER_HORIZONTAL);
			relativeParams.addRule(BELOW, R.id.imageview);
			relativeParams.addRule(ALIGN_LEFT, R.id.imageview);
			relativeParams.addRule(ALIGN_RIGHT, R.id.imageview);
			mBottomTextView.setLayoutParams(relativeParams);
			// Gravity is the reverse of overlay mode, so each caption's text sits against the
			// image edge.
			mBottomTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			mTopTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			// Black backgrounds form solid strips above and below the image, which saveToFile
			// includes in its crop.
			mBottomTextView.setBackgroundColor(getResources().getColor(android.R.color.black));
			mTopTextView.setBackgroundColor(getResources().getColor(android.R.color.black));
		}

		TextPaint p = mTopTextView.getPaint();
		TextPaint proposedPaint = new TextPaint(p);
		proposedPaint.setTextSize(topTextSize);
		
		TextPaint pp = mBottomTextView.getPaint();
		TextPaint proposedPaintBottom = new TextPaint(pp);
		proposedPaintBottom.setTextSize(bottomTextSize);

		proposedPaint.setTextSize(MIN_TEXT_SIZE);
		proposedPaint.setTextSize(topTextSize);
		proposedPaintBottom.setTextSize(MIN_TEXT_SIZE);
		proposedPaintBottom.setTextSize(bottomTextSize);
	}

	private void createViews() {
		Context context = getContext();
		
		// Create ImageView
		mImageView = new ImageView(context);
		// The RelativeLayout rules in positionViews refer to these ids, so they must stay unique
		// among the children.
		mImageView.setId(R.id.imageview);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// Create top text view
		mTopTextView = new MyTextView(context);
		mTopTextView.setTypeface(MyApplication.getInstance().getCustomFont("font/impact.ttf"));
		mTopTextView.setMinAllowedTextSize(MIN_TEXT_SIZE);
		mTopTextView.setTextSize(topTextSize);
		mTopTextView.setId(R.id.top_textview);
		mTopTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		mTopTextView.setClickable(true); // hook to take input event
		// The top caption gets no top padding and the bottom caption no bottom padding, so text
		// reaches the outer edges of the image.
		mTopTextView.setPadding(padding, 0, padding, padding);
		// A 4-pixel black blur with no offset is drawn behind the caption glyphs.
		mTopTextView.setShadowLayer(4f, 0, 0, Color.BLACK);

		// Create bottom text view
		mBottomTextView = new MyTextView(context);
		mBottomTextView.setTypeface(MyApplication.getInstance().getCustomFont("font/impact.ttf"));
		mBottomTextView.setMinAllowedTextSize(MIN_TEXT_SIZE);
		mBottomTextView.setTextSize(bottomTextSize);
		mBottomTextView.setId(R.id.bottom_textview);
		mBottomTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mBottomTextView.setClickable(true); // hook to take input event
		mBottomTextView.setPadding(padding, padding, padding, 0);
		mBottomTextView.setShadowLayer(4f, 0, 0, Color.BLACK);

		try {
			// fonts[0] replaces the impact typeface; if loading it throws, the exception is
			// ignored and impact stays.
			mTopTextView.setTypeface(MyApplication.getInstance().getCustomFont(fonts[0]));
			mBottomTextView.setTypeface(MyApplication.getInstance().getCustomFont(fonts[0]));
		} catch (Exception e) {}

		// Children draw in add order, so the captions paint over the image in overlay mode.
		addView(mImageView);
		addView(mTopTextView);
		addView(mBottomTextView);
	}

	/**
	 * Draws the view content on the calling thread and saves it as PNG to the given file on a
	 * background thread, notifying the listener on success. A file that cannot be opened throws
	 * FileNotFoundException here.
	 */
	public void saveToFile(final File file) throws FileNotFoundException {
		// The stream is opened before any drawing, so a bad path fails before the cache is built.
		final FileOutputStream out = new FileOutputStream(file);
		requestLayout();
		invalidate();
		// The Handler binds to the calling thread's Looper, so call this from a thread that has
		// one, normally the UI thread; the success callback is posted back there.
		final Handler handler = new Handler();
		setDrawingCacheEnabled(true);
		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		buildDrawingCache();
		Bitmap b = getDrawingCache();
		// Overlay mode keeps only the image view's rectangle. Otherwise the crop starts at the top
		// caption's corner and is as wide as the image and as tall as image plus both captions,
		// e.g. 100 + 500 + 80 = 680 rows.
		if(memeCaptionType == 1) {
			b = Bitmap.createBitmap(b, mImageView.getLeft(), mImageView.getTop(),mImageView.getWidth(),mImageView.getHeight());
		}else{
			b = Bitmap.createBitmap(b, mTopTextView.getLeft(), mTopTextView.getTop(),
									mImageView.getWidth(),mImageView.getHeight()+mTopTextView.getHeight()+mBottomTextView.getHeight());
		}
		destroyDrawingCache();
		final Bitmap image = b;
		// Only compression and closing run on the new thread; the bitmap was already captured
		// above.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					try {
						image.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
					// listener must be non-null. It is called only if compress and close did not
					// throw; failures are printed without notifying it.
					handler.post(new Runnable() {@Override public void run() { listener.imageSavedSuccessfully(); }});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * These setters bypass the loader, so image sizes, layout params and displayedPath stay
	 * unchanged.
	 */
	public void setImageResource(int resId) { mImageView.setImageResource(resId); }
	public void setImageResource(Bitmap resId) { mImageView.setImageBitmap(resId); }
	public void setImageDrawable(Drawable drawable) {mImageView.setImageDrawable(drawable); }
	public void setImageFromFile(File file, boolean adjustBoundsToImage) {
		// The path is recorded before the asynchronous load, so restoreImage, reloadImage and
		// saved state can repeat it; sizing happens later in the loader callback.
		this.displayedPath = file.getAbsolutePath();
		lil.displayImage(file.getAbsolutePath());
	}
	public void setImageMatrix(Matrix m) {mImageView.setImageMatrix(m); }
	public void setTopText(int resId) { mTopTextView.setText(resId); }
	public void setTopText(CharSequence text) {mTopTextView.setText(text); }
	public void setTopText(CharSequence text, TextView.BufferType type) {mTopTextView.setText(text, type); }
	public void setTopText(int resId, TextView.BufferType type) {mTopTextView.setText(resId, type); }
	public void setTopText(char[] text, int start, int len) {mTopTextView.setText(text, start, len); }
	public void setBottomText(int resId) {mBottomTextView.setText(resId); }
	public void setBottomText(CharSequence text) {mBottomTextView.setText(text); }
	public void setBottomText(CharSequence text, TextView.BufferType type) { mBottomTextView.setText(text, type); }
	public void setBottomText(int resId, TextView.BufferType type) { mBottomTextView.setText(resId, type); }
	public void setBottomText(char[] text, int start, int len) {mBottomTextView.setText(text, start, len); }
	public void setTopTextGravity(int gravity) {
		mTopTextView.setGravity(gravity);
		invalidate();
	}

	public void setBottomTextGravity(int gravity) { mBottomTextView.setGravity(gravity);invalidate(); }
	public void setTopTextColor(int textColor) { mTopTextView.setTextColor(textColor); }
	public void setBottomTextColor(int textColor) { mBottomTextView.setTextColor(textColor); }
	public CharSequence getTopText() { return mTopTextView.getText(); }
	public CharSequence getBottomText() { return mBottomTextView.getText(); }
	public View getBottomTextView() { return mBottomTextView; }
	public View getTopTextView() { return mTopTextView; }

	/**
	 * The colour goes to both captions and, as a multiply filter, to the image view's background
	 * drawable when one exists; the image content itself is not tinted.
	 */
	public void setColor(int color) {
		this.color = color;
		mTopTextView.setTextColor(color);
		mBottomTextView.setTextColor(color);
		Drawable p = mImageView.getBackground();
		if (p != null)
			p.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		invalidate();
	}

	public int getColor() {
		return color;
	}

	/**
	 * Affects only the next image load; call reloadImage to rescale the current image.
	 */
	public void setParentHeight(int parentHeight) {
		this.parentHeight = parentHeight;
		Log.v(TAG, "statusBarHeightChanged: " + parentHeight);
	}

	public void setTypeface(Typeface typeface) {
		mTopTextView.setTypeface(typeface);
		mBottomTextView.setTypeface(typeface);
	}

	public void restoreImage() {
		if (!TextUtils.isEmpty(displayedPath))
			lil.displayImage(displayedPath);
	}

	/**
	 * Releases only the image view's bitmap reference; displayedPath is kept, so restoreImage can
	 * load it again.
	 */
	public void clearMemoryCache() {
		try {
			mImageView.setImageBitmap(null);
		} catch (Exception e) {}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only the image path is added; super's state is nested under "instanceState", and
		// onRestoreInstanceState must read the same two keys.
		Bundle bundle = new Bundle();
		bundle.putString("displayed_image", displayedPath);
		bundle.putParcelable("instanceState", super.onSaveInstanceState());

		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A Bundle is unwrapped and its path reloaded before the nested super state is restored;
		// any other state object goes straight to super.
		if (state != null && state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			displayedPath = bundle.getString("displayed_image");
			if (!TextUtils.isEmpty(displayedPath))
				lil.displayImage(displayedPath);
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
		} else
			super.onRestoreInstanceState(state);
	}

	// Measured size is the spec size when exact, otherwise padding plus content size (capped by AT_MOST)
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// super.onMeasure must run first: it measures the children and sets the measured size that
		// measureWidth and measureHeight then read.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	private int measureWidth(final int measureSpec) {
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Example: padding of 10 on each side, a measured width of 1000 and AT_MOST 1080 give
			// min(1020, 1080) = 1020; UNSPECIFIED also gives 1020.
			final int maxWidth = this.getPaddingLeft() + this.getPaddingRight() + this.getMeasuredWidth();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(maxWidth, specSize);
			} else {
				result = maxWidth;
			}
		}
		return result;
	}

	private int measureHeight(final int measureSpec) {
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Same rule as measureWidth, using top and bottom padding.
			final int desiredHeight = this.getPaddingTop() + this.getPaddingBottom() + this.getMeasuredHeight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(desiredHeight, specSize);
			} else {
				result = desiredHeight;
			}
		}
		return result;
	}

	public ImageView getImageView() { return this.mImageView; }
	public void reloadImage() { if (!TextUtils.isEmpty(displayedPath)) lil.displayImage(displayedPath); }
	/**
	 * The listener runs after the view has resized and re-laid out its children for the new
	 * bitmap.
	 */
	public void setOnImageLoadedListener(ImageLoader.OnImageLoadedListener onImageLoadedListener) { this.onImageLoadedListener = onImageLoadedListener; }
}
