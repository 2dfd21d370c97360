package com.zenredex.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.zenredex.util.Image;
import com.sphinx.lolpics.R;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Responsible for providing our Full screen class. Handy. This activity is
 * called when we want to view a single image and do other actions with it.
 * 
 */
public abstract class FullImageBaseActivity extends BaseActivity {

	/**
	 * Subclasses must assign this in inflateImageDissplayView; onResume depends on it.
	 */
	protected ImageView ptzImageView;

	public PhotoViewAttacher mAttacher;

	private Image image;

	public FullImageBaseActivity() {
		super();
	}

    protected void onPause() {
        super.onPause();
        try {
            // The bitmap is dropped while paused, and even an Error thrown here is swallowed.
            // onResume loads the image again.
            ptzImageView.setImageBitmap(null);
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, because onPause clears the
		// view.
		loadImage(image);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the image is read and before onResume, so the view exists when loadImage
		// is first called.
		inflateImageDissplayView();
		image = (Image) getIntent().getParcelableExtra("image");
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_fullscreen;
	}

	/**
	 * This method is responsible for loading the image on imageview.
	 */
	public abstract void loadImage(Image image);

	/**
	 * This method is responsible for inflating the image view.
	 */
	public abstract void inflateImageDissplayView();
}
