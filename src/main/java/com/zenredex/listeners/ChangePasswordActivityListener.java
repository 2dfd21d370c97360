/*
 * Handles the change-password screen's buttons. Submit hides the keyboard and starts the send task
 * only when the activity's input check passes. Cancel closes the screen.
 */
package com.zenredex.listeners;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenredex.activities.ChangePasswordActivity;
import com.sphinx.lolpics.R;

public class ChangePasswordActivityListener implements View.OnClickListener{

	public ChangePasswordActivity activity;

	public ChangePasswordActivityListener(ChangePasswordActivity activity) {
		this.activity=activity;
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btnSubmitChanePss:
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before validation, so it goes away even when the inputs are
			// rejected.
			imm.hideSoftInputFromWindow(activity.btnSubmit.getWindowToken(), 0);

			if (activity.validateInputs()) {
				activity.new sendPassword().execute();
			}
			break;
		case R.id.btnCancel:
			activity.finish();
			break;
		default:
			break;
		}//switch
	}//onClick

}
