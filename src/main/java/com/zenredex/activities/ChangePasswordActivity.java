package com.zenredex.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.zenredex.listeners.ChangePasswordActivityListener;
import com.zenredex.util.BaseAsyncTask;
import com.zenredex.util.Common;
import com.zenredex.util.TrueFalseResponse;
import com.zenredex.util.User;
import com.sphinx.lolpics.R;

/** Changes the logged-in user's password (old one, new one twice); the user comes as "user". */
public class ChangePasswordActivity extends BaseActivity {
	private EditText edtOldPassword, edtNewPassword, edtConfirmPassword;
	public Button btnSubmit;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getIntent().getParcelableExtra("user");
		if (user == null)
			user = Common.getCurrentUser(this);
		edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
		edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
		edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
		btnSubmit = (Button) findViewById(R.id.btnSubmitChanePss);
		ChangePasswordActivityListener listener = new ChangePasswordActivityListener(this);
		btnSubmit.setOnClickListener(listener);
		findViewById(R.id.btnCancel).setOnClickListener(listener);
	}

	public boolean validateInputs() {
		String message = null;
		if (edtOldPassword.getText().toString().trim().length() == 0)
			message = getString(R.string.enter_old_password);
		else if (edtNewPassword.getText().toString().trim().length() == 0)
			message = getString(R.string.enter_new_password);
		else if (!edtNewPassword.getText().toString().equals(edtConfirmPassword.getText().toString()))
			message = getString(R.string.password_missmatch);
		if (message != null)
			Common.showAlert(this, getString(R.string.lol_pics), message);
		return message == null;
	}

	/** Sends the old and new password; success closes the screen once its alert is dismissed. */
	public class sendPassword extends BaseAsyncTask<Object, Void, Boolean> {
		ProgressDialog pd;

		@Override
		public void internetNotConnected() {
			Common.showAlert(ChangePasswordActivity.this, getString(R.string.lol_pics),
					getString(R.string.make_sure_you_are_connected_to_internet));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isCancelled())
				pd = ProgressDialog.show(ChangePasswordActivity.this, "", getString(R.string.please_wait));
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			return new TrueFalseResponse(ChangePasswordActivity.this).getResponse("change_password",
					user.getUserId(), edtOldPassword.getText().toString(), edtNewPassword.getText().toString(),
					Common.CHANGE_PASSWORD);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			pd.dismiss();
			if (changed)
				Common.showAlert(ChangePasswordActivity.this, getString(R.string.lol_pics),
						getString(R.string.password_changed), new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
			else
				Common.showAlert(ChangePasswordActivity.this, getString(R.string.lol_pics),
						getString(R.string.password_not_changed));
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_change_password;
	}
}
