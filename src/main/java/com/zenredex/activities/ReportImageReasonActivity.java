package com.zenredex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.zenredex.util.BaseAsyncTask;
import com.zenredex.util.Common;
import com.zenredex.util.Image;
import com.zenredex.util.Log;
import com.zenredex.util.TrueFalseResponse;
import com.zenredex.util.User;
import com.sphinx.lolpics.R;

import java.util.ArrayList;

public class ReportImageReasonActivity extends BaseActivity {
	private EditText edtReason;
	private String reason;
	private Image image;
	private String imgUrl;
	private String title;
	private User loggedInUser;
	private String fromActivity;
	private boolean isReportProfileImage;
	private boolean response = false;
	private User user;
	private ArrayList<Image> imageList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		image = intent.getParcelableExtra("image");
		imgUrl = intent.getStringExtra("lol_image_path");
		user = intent.getParcelableExtra("user");
		fromActivity = intent.getStringExtra("from");

		if (loggedInUser == null) {
			loggedInUser = Common.getCurrentUser(getApplicationContext());
		}
		if (fromActivity != null) {
			if (fromActivity.equalsIgnoreCase("profile")) {
				isReportProfileImage = true;
			} else {
				isReportProfileImage = false;
			}
		}

		if (loggedInUser == null
				|| loggedInUser.getUserId().equalsIgnoreCase("0")) {
			loggedInUser = Common.getCurrentUser(getApplicationContext());
			if (loggedInUser == null) {
				// if not login
				Intent i = new Intent(ReportImageReasonActivity.this,
						SignupActivity.class);
				startActivity(i);
				finish();
			}
		}
		title = intent.getStringExtra("title");
		imageList = intent
				.getParcelableArrayListExtra("arraylist_of_images");
		edtReason = (EditText) findViewById(R.id.edtReasonReportImage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_signup_one_two_three, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_next);
		menuItem.setTitle("Done");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_next:
			if (validateInputs()) {
				new SetList().execute();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean validateInputs() {
		reason = edtReason.getText().toString();
		Log.v("RESION IS", reason);
		if (reason != null && reason.trim().length() != 0) {
			return true;
		} else {
			Common.showAlert(ReportImageReasonActivity.this,
					getString(R.string.lol_pics),
					getString(R.string.please_enter_reason));
			return false;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		loggedInUser = Common.getCurrentUser(getApplicationContext());
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_report_image_reason;
	}

	private class SetList extends
			BaseAsyncTask<Object, Void, ArrayList<Image>> {
		private ProgressDialog dialog = new ProgressDialog(
				ReportImageReasonActivity.this);

		public void internetNotConnected() {
			Common.showAlert(
					ReportImageReasonActivity.this,
					getString(com.edmodo.cropper.R.string.app_name),
					getString(R.string.make_sure_you_are_connected_to_internet));
		}

		protected void onPreExecute() {
			super.onPreExecute();
			if (!isCancelled()) {
				dialog.setMessage(getString(R.string.please_wait));
				if (!isFinishing()) {
					dialog.show();
				}
			}
		}

		protected ArrayList<Image> doInBackground(Object... params) {
			if (title.equalsIgnoreCase(getString(R.string.bury_image))) {
				TrueFalseResponse trueFalseResponse = new TrueFalseResponse(
						ReportImageReasonActivity.this);
				response = trueFalseResponse.getResponse(
						"blury_image", user.getUserId(),
						image == null ? imgUrl : image.getId(), reason,
						Common.FOR_BURY_IMAGE);

			} else {	
				if(!isReportProfileImage){
					TrueFalseResponse trueFalseResponse = new TrueFalseResponse(
							ReportImageReasonActivity.this);
					response = trueFalseResponse.getResponse(
							"report_image", loggedInUser.getUserId(),
							image == null ? imgUrl : image.getId(), reason,
							Common.FOR_REPORT_IMAGE);
				}else{
					TrueFalseResponse trueFalseResponse = new TrueFalseResponse(
							ReportImageReasonActivity.this);
					response = trueFalseResponse.reportProfileImage("report_profile_image", user.getUserId(),
							loggedInUser.getUserId(), user.getImageUrl(), reason);
				}
				
			}

			return imageList;
		}

		public void onPostExecute(ArrayList<Image> result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (title.equalsIgnoreCase(getString(R.string.bury_image))) {
				if (response) {
					Intent intent2 = new Intent(
							ReportImageReasonActivity.this,
							ShowImageBaseActivity.class);
					intent2.putExtra("user", user);

					intent2.putExtra("image", image);
					intent2.putExtra("lol_image_path", imgUrl);
					intent2.putParcelableArrayListExtra(
							"arraylist_of_images", imageList);
					startActivity(intent2);
					finish();
				}

			} else {
				if (!isReportProfileImage) {
					if (response) {
						finish();
						return;
					}
				} else {
					@SuppressWarnings("rawtypes")
					Class[] classes = { ReportImageActivity.class };
					InternalActivityStack.finishActivities(classes);
					finish();
					
				}
			}
		}
	}
}
