/*
 * Builds a Drawable for an image file. Images wider or taller than MAX_SIZE are cut into tiles,
 * each decoded separately with BitmapRegionDecoder and stacked in a LayerDrawable that is inset to
 * each tile's grid position. Smaller images load as one BitmapDrawable. The full dimensions are
 * stored for the getters, which are meaningful only after createLargeDrawable has run.
 */
package com.zenredex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import java.io.IOException;

public class InnventeDrawable {
    /**
     * Public and mutable, so changing it between calls changes both the tiling threshold and the
     * tile size.
     */
    public int MAX_SIZE = 1024;
    private int drawableHeight;
    private int drawableWidth;

    public int getDrawableHeight() {
        return drawableHeight;
    }
    public int getDrawableWidth() {
        return drawableWidth;
    }
    private Context cxt;

    public InnventeDrawable(Context cxt) {
        this.cxt = cxt;
    }

    public Drawable createLargeDrawable(String path) throws IOException{
        BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(path, true);
        try{
            drawableWidth = brd.getWidth();
            drawableHeight = brd.getHeight();
            if(brd.getWidth() > MAX_SIZE || brd.getHeight() > MAX_SIZE){
                // For example, 2500x1500 with 1024 gives rows = ceil(1.46) = 2 and cols =
                // ceil(2.44) = 3, so six tiles; the last column spans 2048 to 2500.
                int rows = (int)Math.ceil(brd.getHeight() / (float)MAX_SIZE);
                int cols = (int)Math.ceil(brd.getWidth() / (float)MAX_SIZE);

                BitmapDrawable bitmapDrawable[] = new BitmapDrawable[rows * cols];
                // chunk it
                for(int y = 0; y < rows; y++){
                    int offsetY = y * MAX_SIZE;
                    // The last row and column stretch to the image edge, so the remainder smaller
                    // than MAX_SIZE is still covered.
                    int bottom = (y == rows -1 ? brd.getHeight() : offsetY + MAX_SIZE);
                    for(int x = 0; x < cols; x++){
                        int offsetX = x * MAX_SIZE;
                        // get the region
                        int right = (x == cols -1 ? brd.getWidth() : offsetX + MAX_SIZE);
                        Rect rect = new Rect(offsetX, offsetY, right, bottom);
                        Bitmap originalBitmap = brd.decodeRegion(rect, null);
                        //save to a bitmap drawable
                        BitmapDrawable iconDrawable = new BitmapDrawable(cxt.getResources(), originalBitmap);
                        // Top-left gravity keeps each bitmap at its inset corner instead of
                        // scaling it to the layer bounds.
                        iconDrawable.setGravity(Gravity.TOP | Gravity.LEFT);
                        // Row-major index y*cols+x must match the index used in the inset loop
                        // below.
                        bitmapDrawable[y * cols + x] = iconDrawable;
                    }
                }
                // make the layer drawable
                LayerDrawable layerDrawable = new LayerDrawable(bitmapDrawable);

                // adjust the offsets
                for(int y = 0; y < rows; y++){
                    // Each layer is inset by its tile's pixel offset on the left and top, with
                    // zero right and bottom insets.
                    for(int x = 0; x < cols; x++){
                        // set the offsets to the chunk
                        layerDrawable.setLayerInset(y * cols + x, x * MAX_SIZE, y * MAX_SIZE, 0, 0);
                    }
                }
                // return it
                return layerDrawable;
            } else {
                // Loaded straight from the path; the region decoder is only used here to read the
                // size.
                return new BitmapDrawable(cxt.getResources(), path);
            }
        } finally {
            // Recycled on both branches and on failure; the returned drawables hold their own
            // bitmaps.
            brd.recycle();
        }
    }
}
