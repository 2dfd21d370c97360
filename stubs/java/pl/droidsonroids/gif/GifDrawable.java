// Stand-in for android-gif-drawable's GifDrawable: the served library's native decoder can't load on
// this JVM, so this one decodes the file with the framework's BitmapFactory and shows its first frame.
package pl.droidsonroids.gif;

import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable implements Animatable {

	private boolean running = true;

	public GifDrawable(String filePath) throws IOException {
		super(decode(filePath));
	}

	private static Bitmap decode(String filePath) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap == null)
			throw new IOException("Cannot decode " + filePath);
		return bitmap;
	}

	public void setSpeed(float factor) {
	}

	public void reset() {
	}

	public void recycle() {
		running = false;
		getBitmap().recycle();
	}

	@Override
	public void start() {
		running = true;
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}
}
