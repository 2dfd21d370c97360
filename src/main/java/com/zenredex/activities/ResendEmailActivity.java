package com.zenredex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenredex.util.BaseAsyncTask;
import com.zenredex.util.Common;
import com.zenredex.util.ConnectionToHttp;
import com.zenredex.util.TrueFalseResponse;
import com.zenredex.util.User;
import com.sphinx.lolpics.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResendEmailActivity extends BaseActivity {

	private Button btnResend;
	private TextView txtResendMsg;
	private String email;
	public boolean isResend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.account_activation_noti);
		initViews();
	}

	/**
	 * @method initViews
	 * @description initilizing local variables
	 * @access private
	 */

	private void initViews() {
		email = getIntent().getStringExtra("email");
		btnResend = (Button) findViewById(R.id.btnResend);

		btnResend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new BaseAsyncTask<Void, Void, Boolean>() {
					private ProgressDialog pd;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						if (!isCancelled()) {
							try {
								pd = ProgressDialog
										.show(ResendEmailActivity.this, "",
												getString(R.string.please_wait));
							} catch (Exception e) {
							}
						}

					}

					@Override
					public void onPostExecute(Boolean result) {
						pd.dismiss();
						if (result) {
							try {
								Class<?>[] screensToFinish = {SignupActivity.class, ResendEmailActivity.class};
								InternalActivityStack.finishActivities(screensToFinish);
								pd.dismiss();
							} catch (Exception e) {

							}

						} else {
							ResendEmailActivity.this
									.showAlert(
											ResendEmailActivity.this,
											getString(R.string.lol_pics),
											String.format(
													getString(R.string.confirm_link_not_clicked),
													ResendEmailActivity.this.email));
						}
					}

					@Override
					public void internetNotConnected() {
						Common.showAlert(
								ResendEmailActivity.this,
								getString(com.edmodo.cropper.R.string.app_name),
								getString(R.string.make_sure_you_are_connected_to_internet));
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						String info;

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("action",
								"login"));
						nameValuePairs.add(new BasicNameValuePair("username",
								ResendEmailActivity.this.getIntent()
										.getStringExtra("username")));
						nameValuePairs.add(new BasicNameValuePair("password",
								ResendEmailActivity.this.getIntent()
										.getStringExtra("password")));
						try {
							info = ConnectionToHttp.executePostRquest(
									"http://www.apihost.example/lolpics/api/getDataV8.php?",
									nameValuePairs);
							// Start parsing JSOn object.
							try {
								JSONObject jsonObject = new JSONObject(info);
								String userID = jsonObject.getString("id");
								String username = jsonObject
										.getString("username");
								String userEmail = jsonObject.getString("email");
								String active = jsonObject.getString("active");
								String imageurl = jsonObject
										.getString("imageurl");
								String facebook_userId = jsonObject
										.getString("facebook_userid");
								User user = new User(userID, username,
										userEmail, imageurl, active,
										facebook_userId);
								Common.setCurrentUser(
										ResendEmailActivity.this
												.getApplicationContext(), user);
								return true;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (ConnectTimeoutException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return false;
					}
				}.execute();
			}
		});

		txtResendMsg = (TextView) findViewById(R.id.txtResendMessage);
		txtResendMsg.setText(String.format(
				getString(R.string.confirm_link_not_clicked), email));
	}

	/**
	 * @method showAlert
	 * @description show alert dialog on screen
	 * @access public
	 * @param activity
	 *            : context of activity
	 * @param titile
	 *            : title of alert dialog
	 * @param message
	 *            : message to be shown in alert dialog
	 */
	public void showAlert(final Activity activity, String titile, String message) {
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
				activity);
		alert.setTitle(titile);
		alert.setMessage(message);
		alert.setPositiveButton(getString(R.string.lol_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alert.setNegativeButton(getString(R.string.resend_email),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						new ResendEmail().execute();

					}
				});
		if (!isFinishing()) {
			alert.create().show();
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_resend_email;
	}

	public void showAlert1(final Activity activity, String titile,
			String message) {
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
				activity);
		alert.setTitle(titile);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.lol_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ResendEmailActivity.this.finish();
					}
				});
		if (!isFinishing()) {
			alert.create().show();
		}

	}

	public class ResendEmail extends BaseAsyncTask<Object, Void, Void> {
		ProgressDialog pd;

		@Override
		public void internetNotConnected() {
			Common.showAlert(
					ResendEmailActivity.this,
					getString(com.edmodo.cropper.R.string.app_name),
					getString(R.string.make_sure_you_are_connected_to_internet));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!isCancelled()) {
				try {
					if (pd == null) {

						pd = ProgressDialog.show(ResendEmailActivity.this,
								"", getString(R.string.please_wait));
					} else {

						if (!pd.isShowing()) {
							pd = ProgressDialog.show(ResendEmailActivity.this,
									"", getString(R.string.please_wait));
						}
					}
				} catch (Exception e) {

				}
			}
		}

		@Override
		protected Void doInBackground(Object... params) {

			TrueFalseResponse trueFalseResponse = new TrueFalseResponse(
					ResendEmailActivity.this);
			isResend = trueFalseResponse.getResponse(
					"send_activation_email_again", null, email, null,
					Common.FOR_RESEND_EMAIL);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			if (!isResend) {

			} else {
				ResendEmailActivity.this.showAlert1(
						ResendEmailActivity.this,
						getString(R.string.lol_pics),
						getString(R.string.email_sent));
			}
		}

	}
}
