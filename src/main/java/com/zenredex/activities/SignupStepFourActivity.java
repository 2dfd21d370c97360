package com.zenredex.activities;

import android.os.Bundle;
import android.view.View;

import com.sphinx.lolpics.R;

/**
 * The last sign-up step: the account exists but stays inactive until the link mailed to the user
 * is clicked. Closing it also closes the sign-up screens under it.
 */
public class SignupStepFourActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btnStepFourOk).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Class<?>[] signupScreens = { SignupActivity.class, SignupCreateUserNameActivity.class,
						SignupStepFourActivity.class };
				InternalActivityStack.finishActivities(signupScreens);
			}
		});
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_signup_step_four;
	}
}
