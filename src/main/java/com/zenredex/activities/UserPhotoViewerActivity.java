/*
 * Shows one user's profile photo full screen with pinch zoom. onCreate picks the user from saved
 * state, then the intent, then the stored current user, and closes when none is found. onResume
 * loads the photo each time the screen returns, and onSaveInstanceState keeps the user across
 * recreation.
 */
package com.zenredex.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import uk.co.senab.photoview.PhotoViewAttacher;

public class UserPhotoViewerActivity extends BaseActivity{
	private ImageView photoImageView;
	private User user=null;
	public PhotoViewAttacher mAttacher;
	@Override
	protected void onResume() {
		super.onResume(); // Always call the superclass method first
	    try{
	    	int drawableId = R.drawable.adduser;
			if (user != null && user.getGender().equalsIgnoreCase("F")) {
				drawableId = R.drawable.adduser_female;
			}
			// Image names that contain a slash are loaded from the large folder as they are, while
			// plain names are URL-encoded. The gender-based placeholder shows on failure, and zoom
			// is attached only after a successful load.
			Picasso.with(UserPhotoViewerActivity.this)
					.load(Common.URL_IMAGE_LIST+(user.getImageUrl().contains("/") ?"large/"+user.getImageUrl():URLEncoder.encode(user.getImageUrl(), "UTF-8")))
						.error(drawableId)
					.into(photoImageView, new com.squareup.picasso.Callback() {
									
					@Override
					public void onSuccess() {
						mAttacher = new PhotoViewAttacher(photoImageView);
					}
					
					@Override
					public void onError() {
					}
				});
			
	    }catch(UnsupportedEncodingException e){
	    	e.printStackTrace();
	    }
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null)
		{
			user=savedInstanceState.getParcelable("current_user");
		}
		if(user==null)
		{
			user=(User)getIntent().getParcelableExtra("user");
		}
		if(user==null)
		{
			user=Common.getCurrentUser(getApplicationContext());
		}
		if(user==null)
		{
			finish();
			return;
		}
		photoImageView=(ImageView) findViewById(R.id.photo_imageview);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(user!=null)
		{
			outState.putParcelable("current_user", user);
		}
	}
	@Override
	public int getLayoutResource()
	{
		return R.layout.activity_photo_viewer;
	}
}
