package com.zenredex.activities;

import android.widget.ImageView;

import com.zenredex.util.Category;
import com.zenredex.util.Common;
import com.zenredex.util.Image;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Responsible for providing our Full screen class. Handy. This activity is
 * called when we want to view a single image and do other actions with it.
 * 
 */
public class FullImageActivity extends FullImageBaseActivity {

	/* (non-Javadoc)
	 * @see com.zenredex.activities.FullImageBaseActivity#loadImage()
	 */
	@Override
	public void loadImage(Image image) {
		Category category2 = new Category();
		category2.setCategoryId(image.getCategoryid());
		// Clears the previous bitmap so it is not shown while the new image downloads.
		ptzImageView.setImageBitmap(null);
		try {
			// The image URL is URL-encoded as UTF-8 and appended to Common.FULL_IMAGE_BASE_URL.
			// Every Java platform supports UTF-8, so the catch below is not expected to run.
			Picasso.with(this).load(Common.FULL_IMAGE_BASE_URL + URLEncoder.encode(image.getImageurl(), "UTF-8")).
						into(ptzImageView, new com.squareup.picasso.Callback() {

				@Override
				public void onSuccess() {
					ptzImageView.setVisibility(android.view.View.VISIBLE);
					ptzImageView.bringToFront();
					// A new PhotoViewAttacher is attached only once the bitmap is in place. On
					// error the view stays empty.
					mAttacher = new PhotoViewAttacher(ptzImageView);
				}

				@Override
				public void onError() {
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ptzImageView.setVisibility(ImageView.VISIBLE);
	}

	/* (non-Javadoc)
	 * @see com.zenredex.activities.FullImageBaseActivity#inflateImageDissplayView()
	 */
	@Override
	public void inflateImageDissplayView() {
		ptzImageView = (ImageView)findViewById(R.id.photo_imageview);
	}
}
