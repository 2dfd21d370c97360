/*
 * Offers upload choices (meme, caption, image, GIF and poster), each starting a gallery pick
 * through Common, and routes the returned result by its request code. Most results open the rotate
 * screen with the image's file path, the current user and an action value telling it which editor
 * follows; the GIF pick opens the upload screen instead. Generic image picks and camera shots go
 * through useImage, whose action depends on forCaption, and a crop result reuses the path and flag
 * left from an earlier pick. Each time the screen returns, onResume clears the shared category and
 * agreement state in Common.
 */
package com.zenredex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zenredex.util.Common;
import com.sphinx.lolpics.R;

public class NoticeActivity extends BaseActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_HTML_TEXT = "EXTRA_HTML_TEXT";

	/**
	 * File path resolved from the last returned URI. The crop result sends this stored value, so
	 * it must come from an earlier pick in the same instance.
	 */
	private String imagePath;

	public CharSequence[] items;

	private Uri imageUri;

	/**
	 * Chooses between the caption action and -1 in useImage and in the crop branch; only the two
	 * lolify results set it.
	 */
	private boolean forCaption;

	public LinearLayout buttonMeme;

	public LinearLayout buttonCaption;

	public LinearLayout buttonImage;

	public LinearLayout buttonGif;

	@Override
	protected void onResume() {
		// forCaption, set by codes 7 and 8, is kept here for a later code 3 result; a new pick in
		// onClick clears it.
		super.onResume();
		// Resets the shared selection state in Common each time this screen comes back to the
		// front, so a later screen starts with no category and the agreement unread.
		Common.SELECTED_CATEGORY = "";
		Common.SELECTED_READ_AGREEMENT = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buttonMeme = (LinearLayout) findViewById(R.id.upload_meme);
		buttonCaption = (LinearLayout) findViewById(R.id.upload_caption);
		buttonImage = (LinearLayout) findViewById(R.id.upload_image);
		buttonGif = (LinearLayout) findViewById(R.id.upload_gif);

		buttonMeme.setOnClickListener(this);
		buttonCaption.setOnClickListener(this);
		buttonImage.setOnClickListener(this);
		buttonGif.setOnClickListener(this);
		// The poster button has no field; it is looked up only to attach the click listener.
		findViewById(R.id.upload_poster).setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so nothing changes unless the pick or shot
		// completed.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Common.REQ_FROM_GALLERY:
				// A gallery result with no data is skipped; the camera cases read the shared
				// Common.imageUri instead of the returned intent.
				if (data != null) {
					imageUri = data.getData();
					useImage(imageUri, true);
				}
				break;
			case Common.REQ_PHOTO_CAMERA:
				imageUri = Common.imageUri;
				useImage(imageUri, true);
				break;
			case Common.REQ_FROM_GALLERY_LOLIFY:
				// The flag is set before useImage runs, so that call sends the caption action.
				forCaption = true;
				if (data != null) {
					imageUri = data.getData();
					useImage(imageUri, true);
				}
				break;
			case Common.REQ_PHOTO_CAMERA_LOLIFY:
				forCaption = true;
				imageUri = Common.imageUri;
				useImage(imageUri, true);
				break;
			// Builds the rotate intent from stored state only, the forCaption flag and imagePath,
			// without reading the returned data.
			case Common.REQ_CROP:
				Intent rotateIntent;
				if (forCaption == true) {
					rotateIntent = new Intent(NoticeActivity.this,
							RotateImageActivity.class);
					rotateIntent.putExtra("action", Common.CAPTION);
				} else {
					rotateIntent = new Intent(NoticeActivity.this,
							RotateImageActivity.class);
					rotateIntent.putExtra("action", -1);
				}
				rotateIntent.putExtra("user",
						Common.getCurrentUser(getApplicationContext()));
				rotateIntent.putExtra("lol_image_path", imagePath);
				startActivity(rotateIntent);
				break;
			case Common.REQ_FROM_GALLERY_MEME:
				// Unlike the generic gallery case, these branches read the returned data directly
				// and resolve the path here rather than through useImage.
				imageUri = data.getData();
				imagePath = Common.getRealPathFromURI(this, imageUri);
				Intent baseIntent = new Intent(NoticeActivity.this,
						RotateImageActivity.class);
				baseIntent.putExtra("action", Common.MEME);
				baseIntent.putExtra("user",
						Common.getCurrentUser(getApplicationContext()));
				baseIntent.putExtra("lol_image_path", imagePath);
				startActivity(baseIntent);
				break;
			case Common.REQ_PHOTO_CAMERA_MEME:
				imageUri = Common.imageUri;
				imagePath = Common.getRealPathFromURI(this, imageUri);
				Intent baseIntent2 = new Intent(NoticeActivity.this,
						RotateImageActivity.class);
				baseIntent2.putExtra("action", Common.MEME);
				baseIntent2.putExtra("user",
						Common.getCurrentUser(getApplicationContext()));
				baseIntent2.putExtra("lol_image_path", imagePath);
				startActivity(baseIntent2);
				break;
			case Common.REQ_FROM_GALLERY_CAPTION:
				imageUri = data.getData();
				imagePath = Common.getRealPathFromURI(this, imageUri);
				Intent captionIntent = new Intent(NoticeActivity.this,
						RotateImageActivity.class);
				captionIntent.putExtra("action", 420);
				captionIntent.putExtra("user",
						Common.getCurrentUser(getApplicationContext()));
				captionIntent.putExtra("lol_image_path", imagePath);
				startActivity(captionIntent);
				break;
			case Common.REQ_PHOTO_CAMERA_CAPTION:
				imageUri = Common.imageUri;
				imagePath = Common.getRealPathFromURI(this, imageUri);
				Intent captionIntent2 = new Intent(NoticeActivity.this,
						RotateImageActivity.class);
				captionIntent2.putExtra("action", 420);
				captionIntent2.putExtra("user",
						Common.getCurrentUser(getApplicationContext()));
				captionIntent2.putExtra("lol_image_path", imagePath);
				startActivity(captionIntent2);
				break;
			case Common.REQ_FROM_GALLERY_MOTIVATION:
				imageUri = data.getData();
				imagePath = Common.getRealPathFromURI(this, imageUri);
				Intent imageIntent = new Intent(NoticeActivity.this,
						RotateImageActivity.class);
				imageIntent.putExtra("action", Common.MOTIVATIONAL_POSTER);
				imageIntent.putExtra("user",
						Common.getCurrentUser(getApplicationContext()));
				imageIntent.putExtra("lol_image_path", imagePath);
				startActivity(imageIntent);
				break;
			case Common.REQ_PHOTO_CAMERA_MOTIVATION:
				imageUri = Common.imageUri;
				imagePath = Common.getRealPathFromURI(this, imageUri);
				Intent imageIntent2 = new Intent(NoticeActivity.this,
						RotateImageActivity.class);
				imageIntent2.putExtra("action", Common.MOTIVATIONAL_POSTER);
				imageIntent2.putExtra("user",
						Common.getCurrentUser(getApplicationContext()));
				imageIntent2.putExtra("lol_image_path", imagePath);
				startActivity(imageIntent2);
				break;
			// GIFs skip the rotate screen and go straight to the upload screen with the new-GIF
			// action.
			case Common.REQ_GIF_FROM_GALLERY:
				imageUri = data.getData();
				imagePath = Common.getRealPathFromURI(this, imageUri);
				Intent uploadIntent3 = new Intent(NoticeActivity.this,
						UploadPicActivity.class);
				uploadIntent3.putExtra("user",
						Common.getCurrentUser(getApplicationContext()));
				uploadIntent3.putExtra("lol_image_path", imagePath);
				uploadIntent3.putExtra("action", Common.NEW_GIF);
				startActivity(uploadIntent3);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resolves the URI to a file path and stores it in imagePath for a later crop result. It then
	 * opens the rotate screen with the caption action when forCaption is set, or -1 otherwise.
	 */
	private void useImage(Uri uri, boolean b) {

		imagePath = Common.getRealPathFromURI(this, uri);

		Intent cropIntent;
		if (forCaption == true) {
			cropIntent = new Intent(NoticeActivity.this,
					RotateImageActivity.class);
			cropIntent.putExtra("action", Common.CAPTION);
		} else {
			cropIntent = new Intent(NoticeActivity.this,
					RotateImageActivity.class);
			cropIntent.putExtra("action", -1);
		}
		cropIntent.putExtra("user",
				Common.getCurrentUser(getApplicationContext()));
		cropIntent.putExtra("lol_image_path", imagePath);
		startActivity(cropIntent);

	}

	@Override
	public void onClick(View view) {
		forCaption = false;
		switch (view.getId()) {
		case R.id.upload_meme:
			// Meme, caption and poster picks ask for codes 10, 6 and 12. Image and GIF picks rely on
			// request codes chosen inside Common.
			Common.getPhotoFromGallery(NoticeActivity.this, Common.REQ_FROM_GALLERY_MEME);
			break;
		case R.id.upload_caption:
			Common.getPhotoFromGallery(NoticeActivity.this, Common.REQ_FROM_GALLERY_CAPTION);
			break;
		case R.id.upload_image:
			Common.getPhotoFromGallery(NoticeActivity.this);
			break;
		case R.id.upload_gif:
			Common.getGifFromGallery(NoticeActivity.this);
			break;
		case R.id.upload_poster:
			Common.getPhotoFromGallery(this, Common.REQ_FROM_GALLERY_MOTIVATION);
			break;
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_notice;
	}

}
