package com.zenredex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.sphinx.lolpics.R;

/**
 * Shows the picture an editor made ("lol_image_path") and goes on to UploadPicActivity with the
 * same "user", "lol_image_path" and "description", and with "action" only when one was given (an
 * absent action lets UploadPicActivity fall back to Common.SELECTED_CATEGORY).
 */
public class PreviewActivity extends BaseActivity {

	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.preview_title);
		imagePath = getIntent().getStringExtra("lol_image_path");
		ImageView imageView = (ImageView) findViewById(R.id.preview_imageview);
		try {
			imageView.setImageBitmap(Common.getScaledBitmap(this, imagePath));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_signup_one_two_three, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_next) {
			Intent intent = new Intent(this, UploadPicActivity.class);
			intent.putExtra("user", (User) getIntent().getParcelableExtra("user"));
			intent.putExtra("lol_image_path", imagePath);
			// CreateMemeActivity puts the description as a CharSequence, which
			// UploadPicActivity's getStringExtra would not read back.
			CharSequence description = getIntent().getCharSequenceExtra("description");
			if (description != null)
				intent.putExtra("description", description.toString());
			if (getIntent().hasExtra("action"))
				intent.putExtra("action", getIntent().getIntExtra("action", -1));
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_preview;
	}
}
