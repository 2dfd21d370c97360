/*
 * Lets a user ask for a password reset by email. The submit button hides the keyboard, checks the
 * address with validateInputs, and then runs sendPassword. sendPassword shows a progress dialog,
 * sends the address in the background and maps the server's text reply to an alert. Only a "true"
 * reply uses the local showAlert, whose OK button closes this screen.
 */
package com.zenredex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.zenredex.util.BaseAsyncTask;
import com.zenredex.util.Common;
import com.zenredex.util.TrueFalseResponse;
import com.sphinx.lolpics.R;

public class ForgetPasswordActivity extends BaseActivity {
	private EditText edtEmail;
	private Button btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		edtEmail = (EditText) findViewById(R.id.edtEmailIdForgetPassword);
		// The keyboard is shown 200 ms after creation through the field's message queue, not at
		// once.
		edtEmail.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(edtEmail,
						0);
				
			}
		},200);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);

		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						btnSubmit.getWindowToken(), 0);
				if (validateInputs()) {
					new sendPassword().execute();
				}
			}
		});

	}

	private void showAlert(String msg) {
		// No dialog is built once the activity is finishing; its OK button dismisses the dialog
		// and then closes the screen.
		if (!isFinishing()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.lol_pics));
			alertDialog.setMessage(msg);
			alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			alertDialog.create().show();
		}
	}

	private boolean validateInputs() {
		boolean isValid = false;
		String email = edtEmail.getText().toString();
		// Whitespace-only input counts as empty; the pattern check then runs on the untrimmed text
		// and must match all of it.
		if (email.trim().length() == 0) {
			Common.showAlert(this, getString(R.string.lol_pics), getString(R.string.enter_email));
			isValid = false;
		} else if (!Common.emailPattern.matcher(email).matches()) {
			Common.showAlert(this, getString(R.string.lol_pics), getString(R.string.invalid_email));
			isValid = false;
		} else {
			isValid = true;
		}
		return isValid;

	}

	public class sendPassword extends BaseAsyncTask<Object, Void, Void> {
		String response;
		ProgressDialog pd;

		@Override
		public void internetNotConnected() {
			// Shows the no-connection alert, titled with the cropper library's app_name string.
			Common.showAlert(ForgetPasswordActivity.this, getString(com.edmodo.cropper.R.string.app_name), getString(R.string.make_sure_you_are_connected_to_internet));
			return;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Returns before creating the progress dialog if the task has already been cancelled.
			if (isCancelled()) {
				return;
			}
			try {
				pd = ProgressDialog.show(ForgetPasswordActivity.this, "",
						getString(R.string.please_wait));
			} catch (Exception e) {

			}

		}

		@Override
		protected Void doInBackground(Object... params) {
			TrueFalseResponse sf = new TrueFalseResponse(ForgetPasswordActivity.this);
			// Reads the field on the background thread and stores the server's reply for
			// onPostExecute.
			response = sf.forgetPassword("forget_password", edtEmail.getText().toString(),
					Common.FORGET_PASS);

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// Replies are compared ignoring case; a reply that matches none of these five shows
			// nothing and keeps the screen open.
			if (response.equalsIgnoreCase("true")) {
				showAlert(getString(R.string.check_email));
			} else if (response.equalsIgnoreCase("false")) {
				Common.showAlert(ForgetPasswordActivity.this, "",
						getString(R.string.server_error));
			} else if (response.equalsIgnoreCase("false1")) {
				Common.showAlert(ForgetPasswordActivity.this, "",
						getString(R.string.email_not_exist));
			} else if (response.equalsIgnoreCase("suspend")) {
				Common.showAlert(ForgetPasswordActivity.this, "", getString(R.string.you_are_suspended));
			} else if (response.equalsIgnoreCase("facebookuser")) {
				Common.showAlert(ForgetPasswordActivity.this, "", getString(R.string.facebook_no_password));
			}
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_forgrt_password;
	}
}
