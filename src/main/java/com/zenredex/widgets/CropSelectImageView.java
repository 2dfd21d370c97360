/*
 * Shows an image scaled to fill the view along one side and centred, then draws a movable crop
 * selection over it: a white outline around middleRect and a translucent dark fill over the bands
 * around it. Touch events turn into drags that move one edge, move a corner, or pan the whole
 * selection. A single finger picks its target by hit-testing the touch zones that drawing
 * recomputes. With two fingers, each finger drives the selection corner nearest to the view corner
 * it started by. Every drag goes through trackMoveAction and then adjustBoundsWithinView, which
 * keep a minimum size and keep the selection inside the view. The selection, bands and touch zones
 * can be saved and restored through a Bundle, and rotate turns them a quarter turn.
 */
package com.zenredex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenredex.util.Common;
import com.zenredex.util.Log;

/**
 * All selection geometry is in this view's own pixel coordinates, bounded by getWidth and
 * getHeight, not in drawable pixels, so getOnScreenCroppingRect gives an on-screen region.
 */
public class CropSelectImageView extends ImageView {
    private static final String TAG = "CropSelectImageView";

    /**
     * Drag state for one pointer. initCropConfig clears it on every down, and one branch then sets
     * at most one mode flag, so trackMoveAction's if-chain moves exactly the edges of that mode.
     */
    private static class CropConfig {
        /**
         * Only flags that are true are printed. For example, a bottom-right drag grabbed 5 px
         * outside the corner prints "CropConfig [dx=5, dy=0, bottomRight=true]".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("CropConfig [");
            builder.append("dx=");
            builder.append(dx);
            builder.append(", dy=");
            builder.append(dy);
            if (bottomRight) {
                builder.append(", bottomRight=");
                builder.append(bottomRight);
            }
            if (topLeft) {
                builder.append(", topLeft=");
                builder.append(topLeft);
            }
            if (bottomLeft) {
                builder.append(", bottomLeft=");
                builder.append(bottomLeft);
            }
            if (topRight) {
                builder.append(", topRight=");
                builder.append(topRight);
            }
            if (left) {
                builder.append(", left=");
                builder.append(left);
            }
            if (right) {
                builder.append(", right=");
                builder.append(right);
            }
            if (top) {
                builder.append(", top=");
                builder.append(top);
            }
            if (bottom) {
                builder.append(", bottom=");
                builder.append(bottom);
            }
            if (pan) {
                builder.append(", pan=");
                builder.append(pan);
            }
            builder.append("]");
            return builder.toString();
        }

        boolean bottomRight;
        boolean topLeft;
        boolean topRight;
        boolean bottomLeft;
        boolean left;
        boolean right;
        boolean top;
        boolean bottom;
        /**
         * Offset from the finger to the grabbed edge at the time of the down, subtracted on every
         * move. Example: right edge at 300 and finger down at 310 gives dx 10; when the finger
         * reaches 350 the edge goes to 340, so it never jumps under the finger.
         */
        int dx;
        int dy;
        boolean pan;
    }

    private static final int CROP_BORDER_COLOR = Color.parseColor("#ffffff");
    /**
     * The #AARRGGBB form puts alpha 0x99 (153 of 255) over black, so the image shows through the
     * bands dimmed instead of hidden.
     */
    private static final int CROP_OUTER_REGION_COLOR = Color.parseColor("#99000000");

    private DisplayMetrics dm;
    /**
     * 20 dp in pixels, truncated, for example 40 px at density 2. It serves as the touch zone
     * reach, the smallest selection width and height, and the minimum distance a second finger
     * must keep from the first.
     */
    private int touchPaddingWidth;
    private Paint cropBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private Paint cropOuterRegionPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * The selection is shown by default; while it is hidden, onDraw skips the overlay and
     * getOnScreenCroppingRect returns null.
     */
    private boolean showingCropSelection = true;
    private Rect topRect = new Rect();
    private Rect leftRect = new Rect();
    private Rect rightRect = new Rect();
    private Rect bottomRect = new Rect();
    /**
     * The crop selection itself. All four sides at zero mean no selection yet, which onDraw and
     * setCropRegion replace with the default inset.
     */
    private Rect middleRect = new Rect();

    /**
     * Hit zones for single-finger drags. Each zone reaches from the view border to half a padding
     * past the matching selection edge into the selection. They are recomputed only in
     * drawMiddleRect, so hit-testing uses the geometry of the last draw or setCropRegion.
     */
    private Rect topTouchPaddingRect = new Rect();
    private Rect leftTouchPaddingRect = new Rect();
    private Rect rightTouchPaddingRect = new Rect();
    private Rect bottomTouchPaddingRect = new Rect();

    /**
     * True from a down until its up. While it is set, neither a remeasure nor an all-zero
     * selection resets the selection to the default, so a drag is never interrupted.
     */
    private boolean trackingMove = false;

    /**
     * One drag state per pointer index of the MotionEvent. Only the first two pointers are ever
     * handled.
     */
    private final CropConfig[] configs = new CropConfig[2];
    /**
     * Reused scratch array, in the order bottom-right, top-left, top-right, bottom-left view
     * corner, matching the indices tested in handleMultiTouchEvent.
     */
    private double[] distances = new double[4];
    /**
     * Set once two pointers have been down. The remaining single pointer is then ignored until it
     * lifts, so a leftover finger does not start a new single-touch drag partway through.
     */
    private boolean touchEventAfterMultiTouch = false;
    /**
     * Written by onMeasure and consumed, then cleared, by the next onDraw or setCropRegion that
     * resets the selection.
     */
    private boolean layoutChanged = false;

    public CropSelectImageView(Context context) {
        super(context);
        init(context);
    }

    public CropSelectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropSelectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * All three constructors call this, so both CropConfig slots exist before any touch event can
     * index into configs.
     */
    private void init(Context context) {
        dm = getResources().getDisplayMetrics();
        // dp to pixels, using the display density.
        touchPaddingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, dm);
        cropBorderPaint.setColor(CROP_BORDER_COLOR);
        cropBorderPaint.setStyle(Paint.Style.STROKE);
        cropOuterRegionPaint.setColor(CROP_OUTER_REGION_COLOR);
        cropOuterRegionPaint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < configs.length; i++) {
            configs[i] = new CropConfig();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable or while not visible, neither the image nor the crop overlay is drawn.
        if (getVisibility() != View.VISIBLE || getDrawable() == null) {
            return;
        }

        // draw image
        final int containerWidth = getWidth();
        final int containerHeight = getHeight();
        Drawable drawable = getDrawable();
        final int drawableIntrinsicWidth = drawable.getIntrinsicWidth();
        final int drawableIntrinsicHeight = drawable.getIntrinsicHeight();
        if (drawable != null) {
            double scaleFactor = 1.0;
            int scaledWidth = 0;
            int scaledHeight = 0;
            // Portrait drawables are scaled to the view width and others to the view height,
            // keeping the aspect ratio. The other side may then exceed the view and is cropped
            // evenly. Example: a 1000x2000 drawable in a 1080x1920 view scales by 1.08 to
            // 1080x2160, dy = (1920-2160)/2 = -120, so 120 px are cut from top and bottom. A
            // square drawable takes the height branch.
            if (drawableIntrinsicHeight > drawableIntrinsicWidth) {
                scaleFactor = (containerWidth / (float) drawableIntrinsicWidth);
                scaledWidth = (int) (drawableIntrinsicWidth * scaleFactor);
                scaledHeight = (int) (drawableIntrinsicHeight * scaleFactor);
            } else {
                scaleFactor = (containerHeight / (float) drawableIntrinsicHeight);
                scaledWidth = (int) (drawableIntrinsicWidth * scaleFactor);
                scaledHeight = (int) (drawableIntrinsicHeight * scaleFactor);
            }

            // Save and restore keep the centring translation from shifting the overlay drawn
            // below.
            canvas.save();

            // Negative when the scaled image is larger than the view, which shifts it up or left
            // so its centre stays in the middle.
            float dx = (getWidth() - scaledWidth) / 2.0f;
            float dy = (getHeight() - scaledHeight) / 2.0f;

            canvas.translate(dx, dy);
            // Bounds are set on every draw because the view size can change between draws.
            drawable.setBounds(0, 0, scaledWidth, scaledHeight);
            drawable.draw(canvas);
            canvas.restore();
        }

        if (isShowingCropSelection()) {
            // An all-zero middleRect means no selection yet. Either that or a remeasure to another
            // size resets the selection to the default, but never while a drag is in progress.
            if (!trackingMove && (getDrawable() != null && middleRect.left == 0 && middleRect.top == 0
                    && middleRect.right == 0 && middleRect.bottom == 0
                    || layoutChanged)) {
                // Cleared before the reset so one remeasure causes only one reset.
                layoutChanged = false;
                initMiddlerectWithDefaultValues();
            }

            // drawMiddleRect runs first because it refreshes the touch zones from the current
            // selection. The four band draws then recompute the band rects, which createBundle,
            // onMeasure and rotate read later.
            drawMiddleRect(canvas);
            drawLeftRect(canvas);
            drawTopRect(canvas);
            drawRightRect(canvas);
            drawBottomRect(canvas);
        }
    }

    /**
     * Initializes middleRect with default value ( middle of the view)
     */
    public void initMiddlerectWithDefaultValues() {
        // 20% inset on every side. Example: a 1000x800 view gives (200, 160, 800, 640).
        middleRect.left = (int) (0.20f * getWidth());
        middleRect.top = (int) (0.20f * getHeight());
        middleRect.right = (int) (0.80f * getWidth());
        middleRect.bottom = (int) (0.80f * getHeight());
        invalidate();// force an redraw since we changed the config
    }

    /**
     * Draws the Middle Rectangle onto the canvas.
     *
     * Middle Rectangle is the rectangle that represents the Crop field.
     *
     * @param canvas the Canvas on which to do the drawing
     */
    private void drawMiddleRect(Canvas canvas) {
        // Example with a 40 px padding and a selection left of 200: the left zone covers x from 0
        // up to, not including, 220 over the full height. Any touch left of the selection
        // therefore grabs the left edge, as does one up to 20 px inside it.
        int halfPaddingWidth = touchPaddingWidth / 2;

        leftTouchPaddingRect.left = 0;
        leftTouchPaddingRect.top = 0;
        leftTouchPaddingRect.right = middleRect.left + halfPaddingWidth;
        leftTouchPaddingRect.bottom = getHeight();

        topTouchPaddingRect.left = 0;
        topTouchPaddingRect.top = 0;
        topTouchPaddingRect.right = getWidth();
        topTouchPaddingRect.bottom = middleRect.top + halfPaddingWidth;

        rightTouchPaddingRect.left = middleRect.right - halfPaddingWidth;
        rightTouchPaddingRect.top = 0;
        rightTouchPaddingRect.right = getWidth();
        rightTouchPaddingRect.bottom = getHeight();

        bottomTouchPaddingRect.left = 0;
        bottomTouchPaddingRect.top = middleRect.bottom - halfPaddingWidth;
        bottomTouchPaddingRect.right = getWidth();
        bottomTouchPaddingRect.bottom = getHeight();

        // A null canvas lets setCropRegion reuse this for its geometry updates without drawing.
        if (canvas != null) {
            canvas.drawRect(middleRect, cropBorderPaint);
        }
    }

    /**
     * Draws the Bottom Rectangle onto the canvas
     * @param canvas the Canvas on which to do the drawing
     */
    private void drawBottomRect(Canvas canvas) {
        bottomRect.left = middleRect.left;
        bottomRect.top = middleRect.bottom;
        bottomRect.right = middleRect.right;
        bottomRect.bottom = getHeight();

        // The bottom band ends up spanning the full width, from the selection bottom to the view
        // bottom.
        bottomRect.left = 0;
        bottomRect.top = middleRect.bottom;
        bottomRect.right = getWidth();
        bottomRect.bottom = getHeight();

        if (canvas != null) {
            canvas.drawRect(bottomRect, cropOuterRegionPaint);
        }
    }

    /**
     * Draws the Right Rectangle onto the canvas.
     * @param canvas the Canvas on which to do the drawing
     */
    private void drawRightRect(Canvas canvas) {
        // The right band's right side equals the view width at the last layout, which is what
        // onMeasure compares against to detect a size change.
        rightRect.left = middleRect.right;
        rightRect.top = 0;
        rightRect.right = getWidth();
        rightRect.bottom = getHeight();

        if (canvas != null) {
            canvas.drawRect(rightRect, cropOuterRegionPaint);
        }
    }

    /**
     * Draws the Top Rectangle onto the canvas.
     * @param canvas the Canvas on which to do the drawing
     */
    private void drawTopRect(Canvas canvas) {
        topRect.left = middleRect.left;
        topRect.top = 0;
        topRect.right = middleRect.right;
        topRect.bottom = middleRect.top;

        // The top band ends up spanning the full width, from the view top to the selection top.
        topRect.left = 0;
        topRect.top = 0;
        topRect.right = getWidth();
        topRect.bottom = middleRect.top;

        if (canvas != null) {
            canvas.drawRect(topRect, cropOuterRegionPaint);
        }
    }

    /**
     * Draws the Left Rectangle onto the canvas.
     * @param canvas the Canvas on which to do the drawing
     */
    private void drawLeftRect(Canvas canvas) {
        // The left band spans the full height, from the view's left edge to the selection's left
        // edge.
        leftRect.left = 0;
        leftRect.top = 0;
        leftRect.right = middleRect.left;
        leftRect.bottom = getHeight();

        if (canvas != null) {
            canvas.drawRect(leftRect, cropOuterRegionPaint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask strips the pointer index from the action, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP compare equal for any pointer.
        int action = event.getAction() & MotionEvent.ACTION_MASK; // gets the action performed
        int pointerCount = event.getPointerCount();
        int pointerIndex = 0;

        if (pointerCount == 1) {
            // Pointer index 0 always uses configs[0] here.
            if (!touchEventAfterMultiTouch) {
                int touchedPointerXLocation = (int) event.getX(pointerIndex);
                int touchedPointerYLocation = (int) event.getY(pointerIndex);
                CropConfig cfg = configs[pointerIndex];
                handleSingleTouchEvent(action, touchedPointerXLocation, touchedPointerYLocation, cfg, pointerCount);
            } else {
                // once the last pointer after a multi touch is lifted up,
                // set touchEventAfterMultiTouch flag to false
                if (action == MotionEvent.ACTION_UP) {
                    touchEventAfterMultiTouch = false;
                    trackingMove = false;
                }
            }
        } else {
            touchEventAfterMultiTouch = true;
            // Every event in a two-finger gesture reaches the handler once for each of the first
            // two pointers, so on ACTION_POINTER_DOWN both fingers choose their corners again.
            for (pointerIndex = 0; pointerIndex < pointerCount && pointerIndex < configs.length; pointerIndex++) {
                int touchedPointerXLocation = (int) event.getX(pointerIndex);
                int touchedPointerYLocation = (int) event.getY(pointerIndex);
                CropConfig cfg = configs[pointerIndex];
                // further pointers are only handled when far enough from the first one
                boolean touching = pointerIndex == 0
                        || (Math.abs(touchedPointerXLocation - event.getX(0)) >= touchPaddingWidth
                        && Math.abs(touchedPointerYLocation - event.getY(0)) >= touchPaddingWidth);

                // A second finger within touchPaddingWidth of the first on either axis is skipped
                // for this event, so both fingers cannot grab the same spot.
                if (!touching) {
                    continue;
                }
                handleMultiTouchEvent(action, touchedPointerXLocation, touchedPointerYLocation, cfg, pointerCount);
            }
        }

        // Always returning true keeps this view receiving the rest of the gesture, including moves
        // outside it.
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Assigns a finger the selection corner matching the view corner nearest to where it went
     * down, by straight-line distance. Example in a 1000x800 view: a finger at (900, 700) is about
     * 141 px from (1000, 800) and farther from the others, so it drives the bottom-right corner.
     */
    private void handleMultiTouchEvent(int action, int touchedPointerXLocation, int touchedPointerYLocation,
            CropConfig cfg, int touchCount) {
        if (action == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_POINTER_DOWN == action) {
            trackingMove = true;
            initCropConfig(cfg);

            distances[0] = getDistance(touchedPointerXLocation, touchedPointerYLocation, getWidth(), getHeight());
            distances[1] = getDistance(touchedPointerXLocation, touchedPointerYLocation, 0, 0);
            distances[2] = getDistance(touchedPointerXLocation, touchedPointerYLocation, getWidth(), 0);
            distances[3] = getDistance(touchedPointerXLocation, touchedPointerYLocation, 0, getHeight());

            // find smallest distance
            Log.v(touchedPointerXLocation + ", " + touchedPointerYLocation, distances[0] + ", " + distances[1] + ", "
                    + distances[2] + ", " + distances[3]);
            // Because the comparison is strict, a tie keeps the earlier index, so bottom-right
            // wins over the others.
            int smallestDistanceIndex = -1;
            double smallestDistanceValue = Double.MAX_VALUE;
            for (int i = 0, length = distances.length; i < length; i++) {
                if (distances[i] < smallestDistanceValue) {
                    smallestDistanceValue = distances[i];
                    smallestDistanceIndex = i;
                }
            }

            if (smallestDistanceIndex == 0) { // distances[0] = bottom right
                cfg.bottomRight = true;
                // dx and dy are still zero from initCropConfig at this point, so this call snaps
                // the corner onto the finger. The offsets taken afterwards are then normally zero,
                // and only differ if the clamps moved the corner.
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);
                cfg.dx = touchedPointerXLocation - middleRect.right;
                cfg.dy = touchedPointerYLocation - middleRect.bottom;
                invalidate();// force an redraw since we changed the config
            } else if (1 == smallestDistanceIndex) { // distances[1] = top left
                cfg.topLeft = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);
                cfg.dx = touchedPointerXLocation - middleRect.left;
                cfg.dy = touchedPointerYLocation - middleRect.top;
                invalidate();// force an redraw since we changed the config
            } else if (2 == smallestDistanceIndex) { // distances [2] = top right
                cfg.topRight = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);
                cfg.dx = touchedPointerXLocation - middleRect.right;
                cfg.dy = touchedPointerYLocation - middleRect.top;
                invalidate(); // force an redraw since we changed the config
            } else if (3 == smallestDistanceIndex) { // distances[3] = bottom left
                cfg.bottomLeft = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);

                cfg.dx = touchedPointerXLocation - middleRect.left;
                cfg.dy = touchedPointerYLocation - middleRect.bottom;
                invalidate(); // force an redraw since we changed the config
            }

        } else if (MotionEvent.ACTION_MOVE == action) {
            // On a move, each pointer continues whichever corner its own config holds.
            trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_POINTER_UP == action) {
            // swap the configs of the two tracked pointers
            CropConfig invertedCfg = configs[0];
            configs[0] = configs[1];
            configs[1] = invertedCfg;
        }
    }

    /**
     * Tests corners first, as intersections of two zones, then single edges, then the inside of
     * the selection for a pan. Example with a selection of (200, 160, 800, 640) and a 40 px
     * padding: x at least 780 and y at least 620 selects the bottom-right corner.
     */
    private void handleSingleTouchEvent(int action, int touchedPointerXLocation, int touchedPointerYLocation,
            CropConfig cfg, int touchCount) {
        if (action == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_POINTER_DOWN == action) {
            trackingMove = true;
            initCropConfig(cfg);

            // Because the zones reach to the view border, a touch outside the selection in a
            // corner area still grabs that corner.
            if (bottomTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)
                    && rightTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)) {
                cfg.bottomRight = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);

                cfg.dx = touchedPointerXLocation - middleRect.right;
                cfg.dy = touchedPointerYLocation - middleRect.bottom;

            } else if (topTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)
                    && leftTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)) {
                cfg.topLeft = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);

                cfg.dx = touchedPointerXLocation - middleRect.left;
                cfg.dy = touchedPointerYLocation - middleRect.top;

            } else if (topTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)
                    && rightTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)) {
                cfg.topRight = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);

                cfg.dx = touchedPointerXLocation - middleRect.right;
                cfg.dy = touchedPointerYLocation - middleRect.top;

            } else if (bottomTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)
                    && leftTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)) {
                cfg.bottomLeft = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);

                cfg.dx = touchedPointerXLocation - middleRect.left;
                cfg.dy = touchedPointerYLocation - middleRect.bottom;

            } else if (leftTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)) {
                cfg.left = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);

                // Only dx matters for a left-edge drag; trackMoveAction ignores dy in this mode.
                cfg.dx = touchedPointerXLocation - middleRect.left;
                cfg.dy = touchedPointerYLocation - middleRect.bottom;

            } else if (topTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)) {
                cfg.top = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);

                cfg.dx = 0;
                cfg.dy = touchedPointerYLocation - middleRect.top;

            } else if (rightTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)) {
                cfg.right = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);

                cfg.dx = touchedPointerXLocation - middleRect.right;
                cfg.dy = 0;

            } else if (bottomTouchPaddingRect.contains(touchedPointerXLocation, touchedPointerYLocation)) {
                cfg.bottom = true;
                trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);

                cfg.dx = 0;
                cfg.dy = touchedPointerYLocation - middleRect.bottom;

            } else if (cfg.pan) {
                int deltaWidth = middleRect.right - middleRect.left;
                int deltaHeight = middleRect.bottom - middleRect.top;

                int newLeft = touchedPointerXLocation - cfg.dx;
                int newTop = touchedPointerYLocation - cfg.dy;
                newLeft = Math.max(newLeft, 0);
                newTop = Math.max(newTop, 0);

                if (newLeft >= 0 && (newLeft + deltaWidth) <= getWidth()) {
                    middleRect.left = newLeft;
                    middleRect.right = Math.min(newLeft + deltaWidth, getWidth());
                }

                if (newTop >= 0 && (newTop + deltaHeight) <= getHeight()) {
                    middleRect.top = newTop;
                    middleRect.bottom = Math.min(newTop + deltaHeight, getHeight());
                }

            } else if (middleRect.contains(touchedPointerXLocation, touchedPointerYLocation)) {
                // this flag indicates that user is moving the entire rect
                cfg.pan = true;
                // Pan keeps the selection size and moves its top-left corner.
                cfg.bottomRight = cfg.topLeft = cfg.topRight = cfg.bottomLeft = cfg.left = cfg.top = cfg.right = cfg.bottom = false;
                // Offset from the top-left corner, so the grabbed point stays under the finger.
                // Example: a selection at (200, 160) touched at (500, 400) gives dx 300 and dy
                // 240.
                cfg.dx = touchedPointerXLocation - middleRect.left;
                cfg.dy = touchedPointerYLocation - middleRect.top;

            } else {
                // No mode flag is set, so moves until the next down leave the selection unchanged.
                cfg.dx = 0;
                cfg.dy = 0;
            }

        } else if (MotionEvent.ACTION_MOVE == action) {
            trackMoveAction(touchedPointerXLocation, touchedPointerYLocation, cfg, touchCount);
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_POINTER_UP == action) {
            // Ending tracking allows onDraw or setCropRegion to apply a pending reset again.
            trackingMove = false;

        }
    }

    /**
     * Moves only the edges of the active mode to the finger minus the stored offset. Left and top
     * are clamped to at least 0, right and bottom to at most the view size. adjustBoundsWithinView
     * then restores the minimum size and view containment.
     */
    private void trackMoveAction(int touchedPointerXLocation, int touchedPointerYLocation, CropConfig cfg,
            int pointerCount) {
        if (cfg.bottomRight) {
            middleRect.right = Math.min(touchedPointerXLocation - cfg.dx, getWidth());
            middleRect.bottom = Math.min(touchedPointerYLocation - cfg.dy, getHeight());
        } else if (cfg.topLeft) {
            middleRect.left = Math.max(touchedPointerXLocation - cfg.dx, 0);
            middleRect.top = Math.max(touchedPointerYLocation - cfg.dy, 0);
        } else if (cfg.topRight) {
            middleRect.right = Math.min(touchedPointerXLocation - cfg.dx, getWidth());
            middleRect.top = Math.max(touchedPointerYLocation - cfg.dy, 0);
        } else if (cfg.bottomLeft) {
            middleRect.left = Math.max(touchedPointerXLocation - cfg.dx, 0);
            middleRect.bottom = Math.min(touchedPointerYLocation - cfg.dy, getHeight());

        } else if (cfg.left) {
            middleRect.left = Math.max(touchedPointerXLocation - cfg.dx, 0);
        } else if (cfg.top) {
            middleRect.top = Math.max(touchedPointerYLocation - cfg.dy, 0);

        } else if (cfg.right) {
            middleRect.right = Math.min(touchedPointerXLocation - cfg.dx, getWidth());
        } else if (cfg.bottom) {
            middleRect.bottom = Math.min(touchedPointerYLocation - cfg.dy, getHeight());
        } else if (cfg.pan) {
            // The selection size is kept and the new top-left corner is clamped to 0 through width
            // minus selection width. Example: view width 1000, selection 400 wide, finger asking
            // for left 700, gives left 600 and right 1000.
            int deltaWidth = middleRect.right - middleRect.left;
            int deltaHeight = middleRect.bottom - middleRect.top;

            int newLeft = Math.max(touchedPointerXLocation - cfg.dx, 0);
            int newTop = Math.max(touchedPointerYLocation - cfg.dy, 0);

            if (newLeft + deltaWidth > getWidth()) {
                newLeft = getWidth() - deltaWidth;
            }

            if (newTop + deltaHeight > getHeight()) {
                newTop = getHeight() - deltaHeight;
            }

            middleRect.left = newLeft;
            middleRect.right = Math.min(newLeft + deltaWidth, getWidth());

            middleRect.top = newTop;
            middleRect.bottom = Math.min(newTop + deltaHeight, getHeight());
        }

        // Runs after every move, including the snap done at a down, so no state can leave a
        // selection smaller than touchPaddingWidth.
        adjustBoundsWithinView(cfg, pointerCount);
        invalidate(); // force an redraw since we changed the config
    }

    /**
     * Euclidean distance between two integer points.
     */
    private double getDistance(int x1, int y1, int x2, int y2) {
        int xDis = Math.abs(x1 - x2);
        int yDis = Math.abs(y1 - y2);
        return Math.sqrt(xDis * xDis + yDis * yDis);
    }

    /**
     * Clears every mode and the offset, so a new down never inherits the previous gesture's mode.
     */
    private void initCropConfig(CropConfig cfg) {
        cfg.bottomRight = cfg.topLeft = cfg.topRight = cfg.bottomLeft = cfg.left = cfg.top = cfg.right = cfg.bottom =
                cfg.pan = false;
        cfg.dx = 0;
        cfg.dy = 0;
    }

    /**
     * The minimum size is restored before the right and bottom overflow checks, so a selection
     * widened here is shifted back into the view instead of shrunk.
     */
    private void adjustBoundsWithinView(CropConfig cfg, int pointerCount) {
        if (Math.abs(middleRect.right - middleRect.left) < touchPaddingWidth
                || middleRect.right - middleRect.left < 0) {
            // With two pointers the corners may cross, so crossed edges are swapped to keep left
            // below right instead of pushing one edge, and right is then kept the minimum away.
            if (pointerCount > 1) {
                // Example: left 500 and right 480 swap to 480 and 500, then right becomes at least
                // 480 + 20 = 500 with a 20 px padding.
                if (middleRect.right < middleRect.left) {
                    swapCorners(middleRect, 1);
                }
                middleRect.right = Math.max(middleRect.right, middleRect.left + touchPaddingWidth);
            } else {
                // When the right side was dragged across the left edge, the left edge jumps to
                // where the right edge ended up. Example: left 200, right dragged to 180, padding
                // 40 gives (180, 220). When a left side is being dragged, only right is pushed
                // out.
                if (!cfg.left && !cfg.topLeft && !cfg.bottomLeft) {
                    middleRect.left = Math.max(middleRect.right, 0);
                    middleRect.right = middleRect.left + touchPaddingWidth;
                } else {
                    middleRect.right = middleRect.left + touchPaddingWidth;
                }
            }
        }

        if (Math.abs(middleRect.bottom - middleRect.top) < touchPaddingWidth
                || middleRect.bottom - middleRect.top < 0) {
            if (pointerCount > 1) {
                if (middleRect.bottom < middleRect.top) {
                    swapCorners(middleRect, 2);
                }
                middleRect.bottom = Math.max(middleRect.bottom, middleRect.top + touchPaddingWidth);
            } else {
                if (!cfg.top && !cfg.topLeft && !cfg.topRight) {
                    // Same rule vertically: unless a top side is being dragged, the top edge moves
                    // to the bottom edge and the bottom sits one padding below it.
                    middleRect.top = Math.max(middleRect.bottom, 0);
                    middleRect.bottom = middleRect.top + touchPaddingWidth;
                } else {
                    middleRect.bottom = middleRect.top + touchPaddingWidth;
                }
            }
        }

        // Shifts instead of clipping, keeping the width. Example: view width 1000 and selection
        // 980 to 1020 become 960 to 1000.
        if (middleRect.right > getWidth()) {
            int dx = middleRect.right - middleRect.left;
            middleRect.left = getWidth() - dx;
            middleRect.right = getWidth();
        }

        if (middleRect.bottom > getHeight()) {
            int dy = middleRect.bottom - middleRect.top;
            middleRect.top = getHeight() - dy;
            middleRect.bottom = getHeight();
        }
    }

    /**
     * A value of 1 swaps left and right; any other value swaps top and bottom.
     */
    private void swapCorners(Rect rect, int which) {
        int tempLeft = 0;
        int tempTop = 0;
        if (which == 1) {
            tempLeft = rect.left;
            rect.left = rect.right;
            rect.right = tempLeft;
        } else {
            tempTop = rect.top;
            rect.top = rect.bottom;
            rect.bottom = tempTop;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Log.v(TAG, "onSaveInstanceState");
        // The copies made by createBundle keep later edits to the live rects from changing state
        // that is already saved. The parent's state is nested under "instanceState".
        Bundle bundle = createBundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());

        return bundle;
    }

    /**
     * The keys here must match those read in readBundle.
     */
    public Bundle createBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("topRect", new Rect(topRect));
        bundle.putParcelable("leftRect", new Rect(leftRect));
        bundle.putParcelable("rightRect", new Rect(rightRect));
        bundle.putParcelable("bottomRect", new Rect(bottomRect));
        bundle.putParcelable("middleRect", new Rect(middleRect));
        bundle.putParcelable("topTouchPaddingRect", new Rect(topTouchPaddingRect));
        bundle.putParcelable("leftTouchPaddingRect", new Rect(leftTouchPaddingRect));
        bundle.putParcelable("rightTouchPaddingRect", new Rect(rightTouchPaddingRect));
        bundle.putParcelable("bottomTouchPaddingRect", new Rect(bottomTouchPaddingRect));
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Log.v(TAG, "onRestoreInstanceState");
        // Only a Bundle can have come from onSaveInstanceState above; any other state goes to the
        // parent unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = readBundle(state);
            Parcelable parcelable = bundle.getParcelable("instanceState");
            super.onRestoreInstanceState(parcelable);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public Bundle readBundle(Parcelable state) {
        Bundle bundle = (Bundle) state;
        // The fields are replaced by the Rect objects held in the bundle instead of being copied
        // into.
        this.topRect = bundle.getParcelable("topRect");
        this.leftRect = bundle.getParcelable("leftRect");
        this.rightRect = bundle.getParcelable("rightRect");
        this.bottomRect = bundle.getParcelable("bottomRect");
        this.middleRect = bundle.getParcelable("middleRect");
        this.topTouchPaddingRect = bundle.getParcelable("topTouchPaddingRect");
        this.leftTouchPaddingRect = bundle.getParcelable("leftTouchPaddingRect");
        this.rightTouchPaddingRect = bundle.getParcelable("rightTouchPaddingRect");
        this.bottomTouchPaddingRect = bundle.getParcelable("bottomTouchPaddingRect");
        return bundle;
    }

    public Rect getOnScreenCroppingRect() {
        // Returns the live selection, not a copy, so a caller changing it changes what is drawn
        // and dragged.
        return isShowingCropSelection() ? middleRect : null;
    }

    public boolean isShowingCropSelection() {
        return showingCropSelection;
    }

    public void setShowCropSelection(boolean showCropSelection) {
        // Hiding the selection does not clear it; showing it again draws the same region.
        this.showingCropSelection = showCropSelection;
        // force an redraw since we changed the flag and that affects onDraw
        // method
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // rightRect.right is zero until the bands have been laid out once, so the first measure
        // never flags a change. Example: bands laid out for 1080x1920 and a remeasure to 1920x1080
        // set the flag.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The outer rects end at the size the selection was last laid out for (drawn, set, restored
        // or rotated), so only a remeasure to another size makes the next onDraw discard the
        // selection and restore the default, unless a drag is in progress.
        layoutChanged = rightRect.right != 0
                && (getMeasuredWidth() != rightRect.right || getMeasuredHeight() != bottomRect.bottom);
    }

    /**
     * Scales the edit rectangles from the old view size to the new one and
     * rotates them.
     *
     * @param oldWidth old width of the view
     * @param oldHeight old height of the view
     * @param newWidth new width of the view
     * @param newHeight new height of the view
     */
    public void rotate(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        // Every rect is scaled first, to the new size before its quarter turn (width and height
        // swapped), because the rotation below reads the scaled sizes.
        scaleRect(topRect, oldWidth, oldHeight, newHeight, newWidth);
        // Width and height are passed swapped, so scaleRect receives the target view size as it
        // looks before the quarter turn.
        scaleRect(leftRect, oldWidth, oldHeight, newHeight, newWidth);
        scaleRect(bottomRect, oldWidth, oldHeight, newHeight, newWidth);
        scaleRect(rightRect, oldWidth, oldHeight, newHeight, newWidth);

        scaleRect(middleRect, oldWidth, oldHeight, newHeight, newWidth);

        scaleRect(topTouchPaddingRect, oldWidth, oldHeight, newHeight, newWidth);
        scaleRect(leftTouchPaddingRect, oldWidth, oldHeight, newHeight, newWidth);
        scaleRect(bottomTouchPaddingRect, oldWidth, oldHeight, newHeight, newWidth);
        scaleRect(rightTouchPaddingRect, oldWidth, oldHeight, newHeight, newWidth);

        // now rotate
        // swap top and bottom width with the left and right height
        Rect tempRectLeftRect = new Rect();
        // The new bands come from a clockwise quarter turn: bottom becomes left, left becomes top,
        // top becomes right, and right becomes bottom. Each new band's thickness comes from the
        // band that turns into it. Example: bands for a 1000x800 view with selection (200, 160,
        // 800, 640) give left (0, 0, 160, 1000), top (0, 0, 800, 200), right (640, 0, 800, 1000)
        // and bottom (0, 800, 800, 1000).
        tempRectLeftRect.top = 0;
        tempRectLeftRect.left = 0;
        tempRectLeftRect.right = bottomRect.height();
        tempRectLeftRect.bottom = bottomRect.width();

        Rect tempRectTopRect = new Rect(topRect);
        tempRectTopRect.top = 0;
        tempRectTopRect.left = 0;
        tempRectTopRect.right = leftRect.height();
        tempRectTopRect.bottom = leftRect.width();

        Rect tempRectRightRect = new Rect();
        tempRectRightRect.top = 0;
        // New view width (the old full band height) minus the old top band's thickness.
        tempRectRightRect.left = leftRect.height() - topRect.height();
        tempRectRightRect.right = leftRect.height();
        tempRectRightRect.bottom = tempRectLeftRect.height();

        Rect tempRectBottomRect = new Rect();
        // New view height (the old full band width) minus the old right band's thickness. topRect
        // and rightRect are still the pre-rotation rects here, because the reassignment comes
        // later.
        tempRectBottomRect.top = topRect.width() - rightRect.width();
        tempRectBottomRect.left = topRect.left;
        tempRectBottomRect.right = leftRect.height();
        tempRectBottomRect.bottom = tempRectLeftRect.height();

        leftRect = tempRectLeftRect;
        topRect = tempRectTopRect;
        rightRect = tempRectRightRect;
        bottomRect = tempRectBottomRect;

        // The touch zones use the same quarter turn as the bands, so hit-testing matches the
        // rotated selection before the next draw recomputes them.
        Rect tempRectLeftTouchRect = new Rect(leftTouchPaddingRect);
        tempRectLeftTouchRect.top = 0;
        tempRectLeftTouchRect.left = 0;
        tempRectLeftTouchRect.right = bottomTouchPaddingRect.height();
        tempRectLeftTouchRect.bottom = bottomTouchPaddingRect.width();

        Rect tempRectTopTouchRect = new Rect(topTouchPaddingRect);
        tempRectTopTouchRect.top = 0;
        tempRectTopTouchRect.left = 0;
        tempRectTopTouchRect.right = leftTouchPaddingRect.height();
        tempRectTopTouchRect.bottom = leftTouchPaddingRect.width();

        Rect tempRectRightTouchRect = new Rect(rightTouchPaddingRect);
        tempRectRightTouchRect.top = 0;
        tempRectRightTouchRect.left = leftTouchPaddingRect.height() - topTouchPaddingRect.height();
        tempRectRightTouchRect.right = leftTouchPaddingRect.height();
        tempRectRightTouchRect.bottom = tempRectLeftTouchRect.height();

        Rect tempRectBottomTouchRect = new Rect(bottomTouchPaddingRect);
        tempRectBottomTouchRect.left = topTouchPaddingRect.left;
        tempRectBottomTouchRect.top = topTouchPaddingRect.width() - rightTouchPaddingRect.width();
        tempRectBottomTouchRect.right = leftTouchPaddingRect.height();
        tempRectBottomTouchRect.bottom = tempRectLeftTouchRect.height();

        leftTouchPaddingRect = tempRectLeftTouchRect;
        topTouchPaddingRect = tempRectTopTouchRect;
        rightTouchPaddingRect = tempRectRightTouchRect;
        bottomTouchPaddingRect = tempRectBottomTouchRect;

        // middlerect
        middleRect.top = topRect.bottom;
        middleRect.left = leftRect.right;
        middleRect.right = rightRect.left;
        middleRect.bottom = bottomRect.top;
    }

    private void scaleRect(Rect rect, int oldWidth, int oldHeight, int newWidth, int newHeight) {
        // x values pass through Common.mapRange with the old and new widths, y values with the old
        // and new heights.
        rect.left = (int) Common.mapRange(0.0, oldWidth, 0.0, newWidth, rect.left);
        rect.right = (int) Common.mapRange(0.0, oldWidth, 0.0, newWidth, rect.right);
        rect.top = (int) Common.mapRange(0.0, oldHeight, 0.0, newHeight, rect.top);
        rect.bottom = (int) Common.mapRange(0.0, oldHeight, 0.0, newHeight, rect.bottom);
    }

    /**
     * Sets the cropping region for the crop edit control.
     * @param cropRegion the region to set.
     */
    public void setCropRegion(Rect cropRegion) {
        if (isShowingCropSelection()) {
            // Stores the caller's Rect itself, so later changes the caller makes to it move the
            // selection.
            middleRect = cropRegion;

            if (!trackingMove && (getDrawable() != null && middleRect.left == 0 && middleRect.top == 0
                    && middleRect.right == 0 && middleRect.bottom == 0
                    || layoutChanged)) {
                layoutChanged = false;
                initMiddlerectWithDefaultValues();
            }

            // Refreshes the bands and touch zones without drawing, so hit-testing and createBundle
            // match the new region before the next onDraw.
            drawMiddleRect(null);
            drawLeftRect(null);
            drawTopRect(null);
            drawRightRect(null);
            drawBottomRect(null);
        }
        // Redraws even when the selection is hidden, which changes nothing in that case.
        invalidate();
    }
}
