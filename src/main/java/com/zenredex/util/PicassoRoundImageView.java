/*
 * Turns a bitmap into a circular one whose diameter is the shorter side of the source, for Picasso
 * to apply while loading.
 */
package com.zenredex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/** A Picasso transformation that crops a picture to a circle (round avatars). */
public class PicassoRoundImageView implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		// For a 300x200 source, size is 200 and the square starts at x 50, y 0, so the crop is
		// centred.
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap squared = Bitmap.createBitmap(source,
				(source.getWidth() - size) / 2,
				(source.getHeight() - size) / 2, size, size);
		Bitmap result = Bitmap.createBitmap(size, size,
				source.getConfig() != null ? source.getConfig()
						: Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP,
				BitmapShader.TileMode.CLAMP));
		float r = size / 2f;
		new Canvas(result).drawCircle(r, r, r, paint);
		// The square is recycled only when it is a separate bitmap; the source is recycled because
		// Picasso expects a transformation that returns a new bitmap to recycle its input.
		if (squared != source)
			squared.recycle();
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		return "circle";
	}
}
