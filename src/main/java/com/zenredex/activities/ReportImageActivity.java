package com.zenredex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sphinx.lolpics.R;
import com.zenredex.util.Image;

import java.util.ArrayList;

/**
 * The viewer's report button opens this chooser with "user", "image", "title" and the image list;
 * a profile opens it with "from"="profile" and the reported "user". The pick goes on to
 * ReportImageReasonActivity with every extra, its "title" choosing report or bury; a buried
 * picture leaves the list the viewer reopens with. This screen stays below the reason screen, which
 * finishes it by class after a profile-picture report.
 */
public class ReportImageActivity extends BaseActivity implements View.OnClickListener {

	private Button reportButton, buryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			getSupportActionBar().setTitle(title);
		}
		reportButton = (Button) findViewById(R.id.report_image_report);
		buryButton = (Button) findViewById(R.id.report_image_bury);
		reportButton.setOnClickListener(this);
		buryButton.setOnClickListener(this);
		// A profile picture can only be reported: bury acts on a picture in the feeds.
		if ("profile".equalsIgnoreCase(getIntent().getStringExtra("from"))) {
			buryButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, ReportImageReasonActivity.class);
		intent.putExtras(getIntent());
		if (v.getId() == R.id.report_image_bury) {
			intent.putExtra("title", getString(R.string.bury_image));
			ArrayList<Image> list = getIntent().getParcelableArrayListExtra("arraylist_of_images");
			if (list != null) {
				ArrayList<Image> images = new ArrayList<Image>(list);
				images.remove(getIntent().getParcelableExtra("image"));
				intent.putParcelableArrayListExtra("arraylist_of_images", images);
			}
		} else if (getIntent().getStringExtra("title") == null) {
			intent.putExtra("title", getString(R.string.report_image));
		}
		startActivity(intent);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_report_image;
	}
}
