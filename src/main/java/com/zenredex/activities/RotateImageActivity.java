package com.zenredex.activities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.zenredex.widgets.CropSelectImageView;
import com.sphinx.lolpics.R;

/**
 * Rotates a picture and crops it to the frame drawn by CropSelectImageView, then saves the result
 * as a JPEG in the cache folder.
 *
 * Two forms:
 * - For a result ("image-path" given, with "scale"): the new file's path goes back in "image-path"
 * with RESULT_OK. Common.getCroppedBitmap always scales down to MAX_IMAGE_SIZE, so "scale" is
 * always honoured.
 * - Forward ("lol_image_path" with "action", "user", maybe "description"): the new file goes on to
 * the editor or upload screen for that action.
 */
public class RotateImageActivity extends BaseActivity implements View.OnClickListener {

	private CropSelectImageView cropImageView;
	/** The picture as now rotated; replaced by a new cache file on every rotation. */
	private String imagePath;
	private boolean forResult;
	private int action;
	private String description;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.rotate_image_title);
		forResult = getIntent().getStringExtra("image-path") != null;
		imagePath = forResult ? getIntent().getStringExtra("image-path")
				: getIntent().getStringExtra("lol_image_path");
		action = getIntent().getIntExtra("action", -1);
		description = getIntent().getStringExtra("description");

		cropImageView = (CropSelectImageView) findViewById(R.id.crop_image_view);
		// A finished poster is only turned: a crop would cut off its texts.
		if (!forResult && action == Common.MOTIVATIONAL_POSTER && description != null)
			cropImageView.setShowCropSelection(false);
		findViewById(R.id.rotate_left_button).setOnClickListener(this);
		findViewById(R.id.rotate_right_button).setOnClickListener(this);
		try {
			cropImageView.setImageBitmap(Common.getScaledBitmap(this, imagePath,
					Common.MAX_IMAGE_SIZE, Common.MAX_IMAGE_SIZE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rotate_left_button:
			rotate(-90);
			break;
		case R.id.rotate_right_button:
			rotate(90);
			break;
		}
	}

	private void rotate(int degrees) {
		try {
			Bitmap source = Common.getScaledBitmap(this, imagePath, Common.MAX_IMAGE_SIZE,
					Common.MAX_IMAGE_SIZE);
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), matrix, true);
			imagePath = save(rotated);
			cropImageView.setImageBitmap(rotated);
		} catch (Exception e) {
			e.printStackTrace();
			Common.showAlert(this, getString(R.string.error_dialog_title),
					getString(R.string.cannot_write_sd));
		}
	}

	/** Cuts the framed part out of the picture, or takes it whole when no frame is shown. */
	private Bitmap crop() throws Exception {
		Rect selection = cropImageView.getOnScreenCroppingRect();
		Drawable drawable = cropImageView.getDrawable();
		if (selection == null || drawable == null)
			return Common.getScaledBitmap(this, imagePath, Common.MAX_IMAGE_SIZE,
					Common.MAX_IMAGE_SIZE);
		// Before the first draw the frame is still empty: setCropRegion gives it its default.
		if (selection.isEmpty())
			cropImageView.setCropRegion(selection);
		// The view draws the picture scaled to cover it and centred (CropSelectImageView.onDraw),
		// so the frame is moved into the drawn picture's own coordinates.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		float scale = height > width ? cropImageView.getWidth() / (float) width
				: cropImageView.getHeight() / (float) height;
		int drawnWidth = (int) (width * scale);
		int drawnHeight = (int) (height * scale);
		Rect onPicture = new Rect(selection);
		onPicture.offset((drawnWidth - cropImageView.getWidth()) / 2,
				(drawnHeight - cropImageView.getHeight()) / 2);
		onPicture.intersect(0, 0, drawnWidth, drawnHeight);
		return Common.getCroppedBitmap(this, cropImageView, imagePath, onPicture, drawnWidth,
				drawnHeight);
	}

	private String save(Bitmap bitmap) throws IOException {
		File dir = Common.getCacheImagesPath(getApplicationContext());
		dir.mkdirs();
		File file = File.createTempFile("rotated", ".jpeg", dir);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	private void done() {
		String savedPath;
		try {
			savedPath = save(crop());
		} catch (Exception e) {
			e.printStackTrace();
			Common.showAlert(this, getString(R.string.error_dialog_title),
					getString(R.string.cannot_write_sd));
			return;
		}
		if (forResult) {
			setResult(Activity.RESULT_OK, new Intent().putExtra("image-path", savedPath));
			finish();
			return;
		}
		Class<?> next;
		switch (action) {
		case Common.MEME:
			next = CreateMemeActivity.class;
			break;
		case 420:
		case Common.CAPTION:
			next = CreateCaptionActivity.class;
			break;
		case Common.MOTIVATIONAL_POSTER:
			// A poster made in MotivationalPostersActivity comes back with its title as the
			// description and goes on to upload; a bare picture goes to the poster editor.
			next = description != null ? UploadPicActivity.class : MotivationalPostersActivity.class;
			break;
		default:
			next = UploadPicActivity.class;
			break;
		}
		Intent intent = new Intent(this, next);
		intent.putExtra("user", (User) getIntent().getParcelableExtra("user"));
		intent.putExtra("lol_image_path", savedPath);
		intent.putExtra("action", action);
		if (description != null)
			intent.putExtra("description", description);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_signup_one_two_three, menu);
		if (forResult)
			menu.findItem(R.id.menu_next).setTitle(getString(R.string.done));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_next) {
			done();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_rotate_image;
	}
}
