/*
 * Turns the signup and login form into request parameter lists and sends each one through a new
 * WebServiceSocket. The activity is registered as the listener and passed as the context, so every
 * reply goes back to it. The calendar, image path, form fields and buttons all live on the
 * activity, and this listener only owns the gender value table. The date of birth follows a loop:
 * the activity's calendar seeds the picker, onDateSet writes the picked date back, and then fills
 * the text field. Login and sign-up disable their buttons before sending, and nothing here enables
 * them again.
 */
package com.zenredex.listeners;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;

import com.facebook.FacebookSignIn;
import com.zenredex.activities.ForgetPasswordActivity;
import com.zenredex.activities.SignupActivity;
import com.zenredex.util.Common;
import com.zenredex.util.WebServiceSocket;
import com.sphinx.lolpics.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles the signup and login screen's clicks, date picking, date-field touches, email focus loss,
 * username edits and the account a Facebook sign-in hands back. Every handler reads the activity's
 * fields directly rather than the view or text passed in.
 */
public class SignupActivityListener implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, View.OnTouchListener,
		View.OnFocusChangeListener, TextWatcher, FacebookSignIn.Callback {

	/**
	 * Shared with the activity that built this listener; all reads and writes of form state go
	 * through it.
	 */
	public SignupActivity activity;
	/**
	 * Indexed by the checked radio button's position inside signUpGender, so the group's child
	 * order must match: the first child sends "male" and the second sends "female".
	 */
	private String[] gender = { "male", "female" };

	public SignupActivityListener(SignupActivity ac) {
		activity = ac;
	}

	@Override
	public void onClick(View v) {
		// Views whose ids are not listed here fall through and nothing happens.
		switch (v.getId()) {
		case R.id.error_view:
			// Hides the banner that doSignup shows when validation fails.
			activity.errorView.setVisibility(View.GONE);
			break;
		case R.id.forgot_password:
			Intent forgotPassword = new Intent(activity,
					ForgetPasswordActivity.class);
			activity.startActivity(forgotPassword);
			break;
		case R.id.signup_avatar:
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Upload Profile Picture");
			// The dialog row's index decides the action: row 0 picks from the gallery and row 1
			// uses the camera. Any other index is ignored, so activity.items must keep this order.
			builder.setItems(activity.items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						activity.getPhotoFromGallery();
						break;
					case 1:
						activity.getPhotoFromCamera();
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			// Showing a dialog while the activity is finishing would fail, because its window is
			// going away.
			if (!activity.isFinishing())
				alert.show();

			break;
		case R.id.signup_signup:
			doSignup();
			break;
		case R.id.login_login:

			// Both fields must be non-blank after trimming, but the untrimmed text is what gets
			// sent. The username is checked first, so when both fields are empty only the username
			// alert appears.
			if (activity.loginUsername.getText().toString() != null
					&& activity.loginUsername.getText().toString().trim()
							.length() != 0) {
				if (activity.loginPassword.getText().toString() != null
						&& activity.loginPassword.getText().toString().trim()
								.length() != 0) {

					WebServiceSocket socket = new WebServiceSocket();
					// The capacity of 2 is only a starting size; the list grows to three entries.
					List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(
							2);
					valuePairs.add(new BasicNameValuePair("username",
							activity.loginUsername.getText().toString()));
					valuePairs.add(new BasicNameValuePair("password", activity
							.loginPassword.getText().toString()));
					valuePairs.add(new BasicNameValuePair("type", activity.type));
					// Disabled before sending, so repeated taps cannot queue duplicate login
					// requests.
					activity.loginLogin.setEnabled(false);
					socket.setWebServiceCommuncatorListener(activity);

					socket.fetch(0, valuePairs, activity);

				} else {
					Common.showAlert(activity,
							activity.getString(R.string.lol_pics),
							activity.getString(R.string.enter_password));
				}

			} else {
				Common.showAlert(activity,
						activity.getString(R.string.lol_pics),
						activity.getString(R.string.username));
			}
			break;
		case R.id.login_facebook:
			// When it succeeds, the Facebook result comes back through onSignedIn on this same
			// listener.
			FacebookSignIn.signIn(activity, this);
			break;
		case R.id.signup_dob:

			// Seeded from myCalendar, so reopening the picker shows the last date that was picked.
			new DatePickerDialog(activity, this, activity.myCalendar.get(Calendar.YEAR),
					activity.myCalendar.get(Calendar.MONTH),
					activity.myCalendar.get(Calendar.DAY_OF_MONTH)).show();
			break;
		}

	}

	/**
	 * Sends the Facebook account as a check first: the server logs a known one in and answers a new
	 * one with what the last sign-up step needs.
	 */
	@Override
	public void onSignedIn(String id, String name, String email, String gender, String birthday, boolean hasPicture) {
		WebServiceSocket socket = new WebServiceSocket();
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(2);
		valuePairs.add(new BasicNameValuePair("username", name));
		valuePairs.add(new BasicNameValuePair("email", email));
		valuePairs.add(new BasicNameValuePair("gender", gender));
		valuePairs.add(new BasicNameValuePair("dob", birthday));
		// "0" makes the last step ask for a photo.
		valuePairs.add(new BasicNameValuePair("profilepic", hasPicture ? "1" : "0"));
		// Uses a fixed type value, while password login sends activity.type.
		valuePairs.add(new BasicNameValuePair("type", "2"));
		valuePairs.add(new BasicNameValuePair("isOnlyCheck", "yes"));
		valuePairs.add(new BasicNameValuePair("fbuserid", id));
		// Disabled as for a login, so a known account's reply is taken as one.
		activity.loginLogin.setEnabled(false);
		socket.setWebServiceCommuncatorListener(activity);
		socket.fetch(0, valuePairs, activity);
	}

	/**
	 * Collects every failed check into one message instead of stopping at the first. For example,
	 * an empty email plus a 5-character password produces the enter-email line, the pattern line,
	 * and the at-least-6 line. Only an empty result leads on to the confirmation dialog.
	 */
	public void doSignup() {

		String err = "";

		if (activity.imagePath == null || activity.imagePath.length() == 0) {
			err += "You must submit a profile pic.\n";
		}

		if (activity.signUpUsername.getText().toString() == null
				|| activity.signUpUsername.getText().toString().trim()
						.length() == 0) {
			err += activity.getString(R.string.enter_user_name) + "\n";
		}
		if (activity.signUpEmail.getText().toString() == null
				|| activity.signUpEmail.getText().toString().trim().length() == 0) {
			err += activity.getString(R.string.enter_email) + "\n";
		}

		// The pattern runs on the untrimmed text, whatever the blank check above found.
		if (!Common.emailPattern
				.matcher(activity.signUpEmail.getText().toString()).matches()) {
			err += activity.getString(R.string.invalid_email) + "\n";
		}
		if (activity.signUpPassword.getText().toString() == null
				|| activity.signUpPassword.getText().toString().trim()
						.length() == 0) {
			err += "You must enter a password.\n";
		}
		// Counts untrimmed characters, so "12345" adds this line, and a blank password adds both
		// password lines.
		if (activity.signUpPassword.getText().toString().length() < 6)
			err += "Your password must contain at least 6 characters.\n";

		if (activity.signUpRepassword.getText().toString() == null
				|| activity.signUpRepassword.getText().toString().trim()
						.length() == 0) {
			err += "Please enter confirm password.\n";
		}

		// Compared exactly, untrimmed, so a single trailing space is enough to count as a
		// mismatch.
		if (!activity.signUpRepassword.getText().toString()
				.equals(activity.signUpPassword.getText().toString())) {
			err += activity.getString(R.string.password_missmatch) + "\n";
		}

		if (activity.signUpDob.getText().toString() == null
				|| activity.signUpDob.getText().toString().trim().length() == 0) {
			err += "Please enter your date of birth.\n";
		}

		if (err.equalsIgnoreCase("")) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.lol_pics)
					.setMessage(
							"You are going to need to click a confirmation link sent to your email address. Is "
									+ activity.signUpEmail.getText().toString()
									+ " your correct email address?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Turns the checked radio id into its child view and then into
									// its index in the group, and that index selects from the
									// gender array.
									int genderSelectedId = activity.signUpGender
											.getCheckedRadioButtonId();
									View selectedGender = activity.signUpGender
											.findViewById(genderSelectedId);
									int indexSelectedGender = activity.signUpGender
											.indexOfChild(selectedGender);
									// Unlike the other sockets in this listener, this one is built
									// with the image path and the name "profilepic".
									WebServiceSocket socket = new WebServiceSocket(
											activity.imagePath, "profilepic");
									List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(
											2);
									valuePairs.add(new BasicNameValuePair(
											"username",
											activity.signUpUsername.getText()
													.toString()));
									valuePairs.add(new BasicNameValuePair(
											"email",
											activity.signUpEmail.getText()
													.toString()));
									valuePairs.add(new BasicNameValuePair(
											"password",
											activity.signUpPassword.getText()
													.toString()));
									valuePairs.add(new BasicNameValuePair(
											"gender",
											gender[indexSelectedGender]));
									valuePairs.add(new BasicNameValuePair("dob",
											activity.signUpDob.getText()
													.toString()));
									valuePairs.add(new BasicNameValuePair(
											"type", activity.type));

									socket.setWebServiceCommuncatorListener(activity);
									// Disabled before sending, in the same way as the login
									// button.
									activity.signUpSignUp.setEnabled(false);
									socket.fetch(0, valuePairs, activity);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Choosing "No" sends nothing; it clears the email so it must
									// be typed again, and hides emailStatus.
									activity.signUpEmail.setText("");
									activity.emailStatus
											.setVisibility(View.GONE);
								}
							}).create().show();

		} else {
			// For example, when only the password is blank, the banner reads "You must enter a
			// password.\nYou must contain at least 6 characters.\nPlease try again." with each
			// collected line kept.
			String pleaseTryAgain = err + "Please try again.";
			activity.errorMsg.setText(pleaseTryAgain);
			activity.errorView.setVisibility(View.VISIBLE);
			Animation slideIn = AnimationUtils.loadAnimation(activity,
					R.anim.topslidein);
			activity.errorView.startAnimation(slideIn);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is zero-based, like Calendar.MONTH, so 1990, 0, 5 is formatted as
		// "01/05/1990". Locale.US keeps the digits and pattern the same on any device locale.
		activity.myCalendar.set(Calendar.YEAR, year);
		activity.myCalendar.set(Calendar.MONTH, monthOfYear);
		activity.myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		String myFormat = "MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
		activity.signUpDob.setText(sdf.format(activity.myCalendar.getTime()));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The picker opens only when the finger lifts. Returning false lets the view still handle
		// the touch in its usual way.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			new DatePickerDialog(activity, this, activity.myCalendar.get(Calendar.YEAR),
					activity.myCalendar.get(Calendar.MONTH),
					activity.myCalendar.get(Calendar.DAY_OF_MONTH)).show();
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Runs every time the email field loses focus, even when the text is empty or unchanged,
		// and sends the text exactly as typed.
		if (!hasFocus) {

			WebServiceSocket socket = new WebServiceSocket();
			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(2);
			valuePairs.add(new BasicNameValuePair("email", activity.signUpEmail
					.getText().toString()));

			socket.setWebServiceCommuncatorListener(activity);

			socket.fetch(22, valuePairs, activity);

		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Sends one request per edit and reads the activity's field rather than s. For example,
		// typing "bob" sends three requests: "b", "bo" and "bob".
		WebServiceSocket socket = new WebServiceSocket();
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(2);
		valuePairs.add(new BasicNameValuePair("username",
				activity.signUpUsername.getText().toString()));

		socket.setWebServiceCommuncatorListener(activity);

		socket.fetch(17, valuePairs, activity);
	}

	/**
	 * Left empty, because only afterTextChanged acts on username edits.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
