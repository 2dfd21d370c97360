package com.zenredex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sphinx.lolpics.R;
import com.zenredex.util.Common;
import com.zenredex.util.User;

/**
 * Settings' "report a user or picture": reporting a user goes on to ReportUserActivity, where the
 * user is picked; reporting a picture takes its id and goes on to ReportImageReasonActivity.
 */
public class ReportImageOrUserActivity extends BaseActivity implements View.OnClickListener {

	private User user;
	private EditText pictureId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getIntent().getParcelableExtra(Common.USER);
		getSupportActionBar().setTitle(R.string.report_choice_title);
		pictureId = (EditText) findViewById(R.id.report_choice_picture_id);
		findViewById(R.id.report_choice_user).setOnClickListener(this);
		findViewById(R.id.report_choice_picture).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.report_choice_user) {
			if (Common.getCurrentUser(getApplicationContext()) == null) {
				// Reporting needs an account.
				startActivity(new Intent(this, SignupActivity.class));
				return;
			}
			startActivity(new Intent(this, ReportUserActivity.class).putExtra(Common.USER, user));
		} else {
			String id = pictureId.getText().toString().trim();
			if (id.length() == 0) {
				Common.showAlert(this, getString(R.string.lol_pics),
						getString(R.string.report_choice_no_picture));
				return;
			}
			Intent intent = new Intent(this, ReportImageReasonActivity.class);
			intent.putExtra(Common.USER, user);
			intent.putExtra(Common.IMAGE_PATH, id);
			intent.putExtra(Common.TITLE, getString(R.string.report_image));
			startActivity(intent);
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_report_image_or_user;
	}
}
