/*
 * Decodes an image file into a downsampled Bitmap in two passes and hands the result to a
 * listener. The first pass reads only the dimensions; the second decodes with a power-of-two
 * sample size chosen from the width alone. displayImage uses the width and listener stored through
 * the setters, while loadImage takes both as arguments.
 */
package com.zenredex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageLoader {
	public OnImageLoadedListener listener;
	public int requiredWidth;

	public void setRequiredImageSize( int maxWidth){
			this.requiredWidth = maxWidth;
	}
	
	public void setOnImageLoadedListener( OnImageLoadedListener listener){
		this.listener = listener;
	}
	
	public void displayImage(String imageSrc) {
		try {
			File file = new File(imageSrc);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(file);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The height argument is ignored by calculateInSampleSize, so only requiredWidth
			// matters.
			o2.inSampleSize = calculateInSampleSize(o, requiredWidth, 1000000);
			in = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			// The listener must be set first; it receives whatever decodeStream returned, which
			// can be null for an undecodable file.
			listener.onImageLoaded( bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public void loadImage( String imagePath, int requiredWidth, int requiredHeight, OnImageLoadedListener listener){
		try {
			File file = new File(imagePath);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(file);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = calculateInSampleSize(o, requiredWidth, requiredHeight);
			in = new FileInputStream(file);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			listener.onImageLoaded( bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example, a width of 4000 with reqWidth 500 gives widthRatio 2000. The loop then goes
	 * 2000>500 to 2, 1000>500 to 4, and 500>500 stops, returning 4, so the decoded width is 1000.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw width of image
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (width > reqWidth) {

			int widthRatio = width / 2;

			// Double the sample size while half the width still exceeds the
			// requested width.
			while (widthRatio / inSampleSize > reqWidth)
				inSampleSize *= 2;
		}

		return inSampleSize;
	}
	
	public interface OnImageLoadedListener{
		void onImageLoaded( Bitmap b);
	}
}
