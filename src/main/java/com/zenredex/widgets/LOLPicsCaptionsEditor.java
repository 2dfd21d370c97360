/*
 * Lets the user place a caption bar on a picture and save both as one PNG. The caption is typed
 * into an EditText whose text is copied into a MyTextView label; dragging the caption container
 * moves it vertically, and a tap without dragging switches to the edit field. positionView needs
 * both the drawable from setBitmap and the size recorded at the first global layout, so whichever
 * arrives last does the placement. saveToFile later draws the laid-out views into a bitmap, crops
 * it to image plus caption and writes it on a background thread.
 */
package com.zenredex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zenredex.util.ImageCreatedListener;
import com.zenredex.util.InnventeDrawable;
import com.zenredex.util.MyApplication;
import com.sphinx.lolpics.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LOLPicsCaptionsEditor extends RelativeLayout {

    /**
     * Opaque black caption background, used while the caption bar is not entirely over the image.
     */
    public static String solidBackground = "#FF000000";
    /**
     * Translucent black (alpha AA) used while the caption bar lies entirely within the image, so
     * the picture shows through.
     */
    public static String transparentBackground = "#AA000000";
    public InnventeDrawable drawable;
    /**
     * Image size after scaling to the view's width; set by positionView and read by the drag clamp
     * and the save crop.
     */
    public int imageViewWidth, imageViewHeight;
    public Context cxt;
    /**
     * View size captured once at the first global layout; null until then, which keeps
     * positionView from doing anything.
     */
    public Point dimensions;
    public EditText captionText;
    public ImageView imageView;
    public RelativeLayout scrollViewInner, relativeParent;
    public LinearLayout captionContainer;
    public ScrollView scrollView;
    public MyTextView topTextView;
    /**
     * 0 when image and caption fit on screen and stay in relativeParent, 1 when they were moved
     * into the scroll content; saveToFile uses it to pick which view to render.
     */
    public int contentSizeType = 0;
    public ImageCreatedListener listener;
    String url;
    public boolean isMoved = false; //set true when the caption editor has been moved.. if bitmap is loaded again, do not reposition again.
    public ImageCreatedListener getListener() {
        return listener;
    }

    public void setListener(ImageCreatedListener listener) {
        this.listener = listener;
    }

    public LOLPicsCaptionsEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cxt = context;
        setView();
    }

    public LOLPicsCaptionsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        cxt = context;
        setView();
    }

    public LOLPicsCaptionsEditor(Context context) {
        super(context);
        cxt = context;
        setView();
    }

    /**
     * Builds a new drawable for the URL each time; any failure is only printed, leaving the
     * previous image shown. Once the caption has been dragged, a new image no longer resets the
     * layout.
     */
    public void setBitmap(String url) {
        this.url = url;
        try {
            drawable = new InnventeDrawable(cxt);
            imageView.setImageDrawable(drawable.createLargeDrawable(this.url));
            if (!isMoved) positionView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View childMerge = inflater.inflate(R.layout.lolpicscaptionseditor, LOLPicsCaptionsEditor.this);
        imageView = (ImageView) childMerge.findViewById(R.id.caption_imageview);
        captionContainer = (LinearLayout) childMerge.findViewById(R.id.caption_text_container);
        scrollViewInner = (RelativeLayout) childMerge.findViewById(R.id.scrollViewInner);
        relativeParent = (RelativeLayout) childMerge.findViewById(R.id.parent_relative);
        scrollView = (ScrollView) childMerge.findViewById(R.id.scrollView);
        captionText = (EditText) childMerge.findViewById(R.id.caption_text);
        captionText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The label, not the EditText, is what the saved image shows, so every edit is
                // copied to it.
                topTextView.setText(s.toString());
            }
        });

        captionContainer.setOnTouchListener(moveOnTouchListener);
        captionContainer.setBackgroundColor(Color.parseColor(solidBackground));
        captionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);

        topTextView = new MyTextView(cxt);
        topTextView.setTextColor(Color.WHITE);
        topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        topTextView.setTypeface(null, Typeface.BOLD);
        topTextView.setClickable(true);
        topTextView.setShadowLayer(4, 0, 0, Color.BLACK);
        topTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        topTextView.setClickable(false); //don't deter touch listener
        topTextView.setText("Tap here to enter a description");
        LinearLayout linearLayoutInner = (LinearLayout) childMerge.findViewById(R.id.caption_text_inner_container);
        linearLayoutInner.addView(topTextView);

        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // With text present, tapping the image goes back to the label; an empty caption
                // leaves the edit field visible. The keyboard is hidden in both cases.
                if (captionText.getText().toString().length() > 0) {
                    topTextView.setVisibility(View.VISIBLE);
                    captionText.setVisibility(View.GONE);
                }
                ((InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(captionText.getWindowToken(), 0);
            }
        });

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed on the first call, so dimensions reflect only the first layout and later
                // size changes reposition nothing.
                MyApplication.removeOnGlobalLayoutListener(LOLPicsCaptionsEditor.this, this);
                dimensions = new Point();
                dimensions.x = LOLPicsCaptionsEditor.this.getWidth();
                dimensions.y = LOLPicsCaptionsEditor.this.getHeight();
                positionView();

            }
        });
    }

    /**
     * Scales the image to the full view width and picks a layout. Example: view 1080x1920, image
     * 540x720, caption 200 px high give ratio 2.0 and a 1080x1440 image; 1440 < 1920 - 400, so
     * type 0 centres the image (top 240) with the caption right under it (top 1680). A 540x1080
     * image becomes 2160 high and gets type 1. Left margins always come out 0, as the image is
     * exactly as wide as the view.
     */
    public void positionView() {
        if (drawable != null && dimensions != null) {
            int width = drawable.getDrawableWidth(), height = drawable.getDrawableHeight();
            float ratio = (float) dimensions.x / width;
            imageViewWidth = dimensions.x;
            imageViewHeight = (int) (height * ratio);
            // Type 0 needs room for the image plus two caption heights;
            // captionContainer.getHeight() is its height from the last layout.
            if (imageViewHeight < dimensions.y - 2 * captionContainer.getHeight()) {
                contentSizeType = 0;
                RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) captionContainer.getLayoutParams();
                captionParams.width = imageViewWidth;
                captionParams.leftMargin = dimensions.x / 2 - imageViewWidth / 2;
                captionParams.topMargin = dimensions.y / 2 + imageViewHeight / 2;
                captionContainer.setLayoutParams(captionParams);
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                imageParams.width = imageViewWidth;
                imageParams.height = imageViewHeight;
                imageParams.leftMargin = dimensions.x / 2 - imageViewWidth / 2;
                imageParams.topMargin = dimensions.y / 2 - imageViewHeight / 2;
                imageView.setLayoutParams(imageParams);
            } else {
                contentSizeType = 1;
                // Moved once: a later call finds both views in the scroll content already.
                if (imageView.getParent() == relativeParent) {
                    // A view can have only one parent, so each is removed before being added to
                    // the scroll content; the image is added first so the caption is drawn over
                    // it.
                    relativeParent.removeView(captionContainer);
                    relativeParent.removeView(imageView);
                    scrollViewInner.addView(imageView);
                    scrollViewInner.addView(captionContainer);
                }
                RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) captionContainer.getLayoutParams();
                captionParams.width = imageViewWidth;
                captionParams.leftMargin = dimensions.x / 2 - imageViewWidth / 2;
                // Here the caption starts at the top with the image directly below; a 200 px
                // caption and 2160 px image make the content 2160 + 400 = 2560 high, leaving one
                // caption height under the image.
                captionParams.topMargin = 0;
                captionContainer.setLayoutParams(captionParams);

                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                imageParams.width = imageViewWidth;
                imageParams.height = imageViewHeight;
                imageParams.leftMargin = dimensions.x / 2 - imageViewWidth / 2;
                imageParams.topMargin = captionContainer.getHeight();
                imageView.setLayoutParams(imageParams);

                FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) scrollViewInner.getLayoutParams();
                scrollParams.height = imageViewHeight + captionContainer.getHeight() * 2;
                scrollViewInner.setLayoutParams(scrollParams);
            }
        }
    }

    /**
     * Must be called on a thread with a Looper, because the Handler posts the success callback
     * back to it. A file that cannot be opened throws FileNotFoundException here; a later failure
     * is only printed and the listener is not called.
     */
    public void saveToFile(final File f) throws FileNotFoundException {
        // Opened before anything is posted so an unopenable file fails in the caller; the worker
        // thread closes it in its finally block.
        final FileOutputStream out = new FileOutputStream(f);
        // The label replaces the edit field so the rendered image shows caption text rather than
        // an input box.
        topTextView.setVisibility(View.VISIBLE);
        captionText.setVisibility(View.GONE);
        final RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        final RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) captionContainer.getLayoutParams();
        final Handler handler = new Handler();
        requestLayout();
        invalidate();
        // The one-second delay gives the layout and redraw requested above time to run before the
        // views are drawn into the bitmap.
        postDelayed(new Runnable() { // Do it so that the text is drawn in view properly

            @Override
            public void run() {
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            Log.d("caption", "Entered is: " + topTextView.getText().toString());
                            int height = 0;
                            Bitmap result;
                            if (contentSizeType == 0) {
                                // The launcher icon, scaled to this view's size, only provides the
                                // bitmap the whole view is drawn onto; type 1 instead draws the
                                // full scroll content, including any part scrolled out of sight.
                                result = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), getWidth(), getHeight(), false);
                                Canvas c = new Canvas(result);
                                LOLPicsCaptionsEditor.this.buildDrawingCache();
                                LOLPicsCaptionsEditor.this.draw(c);
                                LOLPicsCaptionsEditor.this.destroyDrawingCache();
                            } else {
                                result = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), scrollViewInner.getWidth(), scrollViewInner.getHeight(), false);
                                Canvas c = new Canvas(result);
                                scrollViewInner.buildDrawingCache();
                                scrollViewInner.draw(c);
                                scrollViewInner.destroyDrawingCache();
                            }

                            final int width = imageViewWidth, left = imageView.getLeft(), top;
                            // Crop bounds from the caption's position relative to the image. With
                            // image top 240, height 1440 and caption 200: a caption top from 240
                            // to 1480 lies inside the image, so the crop is the image alone; top
                            // 100 gives crop top 100 and height 1580; top 1680 gives top 240 and
                            // height 1640, ending at the caption's bottom edge.
                            if (captionParams.topMargin >= imageParams.topMargin && captionParams.topMargin <= imageParams.topMargin + imageView.getHeight() - captionContainer.getHeight()) {
                                height = imageViewHeight;
                                top = imageParams.topMargin;
                            } else if (captionParams.topMargin < imageParams.topMargin) {
                                height = imageViewHeight + (imageParams.topMargin - captionParams.topMargin);
                                top = captionParams.topMargin;
                            } else if (captionParams.topMargin > imageParams.topMargin + imageView.getHeight() - captionContainer.getHeight()) {
                                height = imageViewHeight + (captionParams.topMargin - (imageParams.topMargin + imageView.getHeight() - captionContainer.getHeight()));
                                top = imageParams.topMargin;
                            } else {
                                top = 0;
                            }
                            Bitmap croppedResult = Bitmap.createBitmap(result, left, top, width, height);
                            croppedResult.compress(Bitmap.CompressFormat.PNG, 100, out);
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Null-checked because cleanUp may clear the listener during
                                    // the delay.
                                    if (listener != null) listener.imageSavedSuccessfully();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }, 1000);
    }

    private OnTouchListener moveOnTouchListener = new OnTouchListener() {

        private RelativeLayout.LayoutParams par;
        private float dy = 0;
        private float initialY = 0;
        private boolean hasMoved = false;

        public boolean onTouch(View v, MotionEvent event) {

            // Keeps the ScrollView from taking over the gesture, so dragging the caption in type 1
            // doesn't scroll the content.
            scrollView.requestDisallowInterceptTouchEvent(true);
            final float y = event.getRawY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hasMoved = false;
                par = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // Offset between finger and caption top, so the caption keeps its grip point:
                // pressing 30 px below its top keeps it 30 px above the finger.
                dy = y - par.topMargin;
                initialY = y;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Set on every move event, even inside the tap threshold, which stops a later
                // setBitmap from repositioning.
                isMoved = true;
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                // More than 5 px from the start makes the gesture a drag; otherwise ACTION_UP
                // treats it as a tap.
                if (y > initialY + 5 || y < initialY - 5) hasMoved = true;
                par.topMargin = (int) (y - dy);
                // The caption may range from one caption height above the image (never above 0)
                // down to the image's bottom edge; with image top 240, height 1440 and caption 200
                // that is 40 to 1680.
                int top = Math.max(0, imageParams.topMargin - captionContainer.getHeight()), bottom = imageParams.topMargin + imageViewHeight;
                if (par.topMargin < top) par.topMargin = top;
                else if (par.topMargin > bottom) {
                    par.topMargin = bottom;
                }

                // Translucent only while the caption lies wholly over the image, 240 to 1480 in
                // the same example.
                if (par.topMargin >= top + captionContainer.getHeight() && par.topMargin <= bottom - captionContainer.getHeight()) {
                    v.setBackgroundColor(Color.parseColor(transparentBackground));
                } else {
                    v.setBackgroundColor(Color.parseColor(solidBackground));
                }
                v.setLayoutParams(par);
            } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                par = (RelativeLayout.LayoutParams) v.getLayoutParams();

                if (!hasMoved) {
                    captionText.setVisibility(View.VISIBLE);
                    // Posted so focus and keyboard are requested after the edit field has become
                    // visible.
                    captionText.post(new Runnable() {

                        public void run() {
                            captionText.requestFocus();
                            ((InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(captionText, 0);
                        }
                    });
                    topTextView.setVisibility(View.GONE);
                }
                return false;

            }
            // Returning true for down and move keeps the rest of the gesture coming to this
            // listener.
            return true;
        }

    };

    /**
     * Afterwards positionView does nothing until setBitmap supplies a new drawable, and a save
     * finishing later notifies no one.
     */
    public void cleanUp() {
        listener = null;
        drawable = null;
    }
}
