package com.zenredex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sphinx.lolpics.R;
import com.zenredex.util.Common;
import com.zenredex.util.User;

/**
 * Settings' "report a user or picture": reporting a user goes on to ReportUserActivity, where the
 * user is picked; a picture is picked through the picture search, which goes on to ReportImageReasonActivity.
 */
public class ReportImageOrUserActivity extends BaseActivity implements View.OnClickListener {

	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getIntent().getParcelableExtra(Common.USER);
		getSupportActionBar().setTitle(R.string.report_choice_title);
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
			// The picture is picked by searching, in the search's reporting mode.
			Intent intent = new Intent(this, SearchImageActivity.class);
			intent.putExtra(Common.USER, user);
			intent.putExtra("isFromReport", "Y");
			startActivity(intent);
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_report_image_or_user;
	}
}
