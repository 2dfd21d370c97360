/*
 * Runs the login and e-mail sign-up screen: onCreate looks up every form view into public fields
 * and hands all clicks, the e-mail focus change and username typing to one SignupActivityListener,
 * while this activity receives the web-service replies. A profile picture comes from the gallery
 * or the camera, goes through RotateImageActivity for cropping, and is shown rounded in the
 * avatar, with its file path kept in imagePath. onConnectionDone sets the username and e-mail
 * status icons for result types 17 and 22. For type 0 it reads the JSON reply and then opens the
 * next screen, logs the user in, or shows the server's reason.
 */
package com.zenredex.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenredex.listeners.SignupActivityListener;
import com.zenredex.util.Common;
import com.zenredex.util.PicassoRoundImageView;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocketListener;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The login and e-mail sign-up screen, started wherever a logged-out user does something that needs
 * an account. Its clicks and checks are in SignupActivityListener; the replies come back here.
 */
public class SignupActivity extends BaseActivity implements WebServiceSocketListener {

	/**
	 * Request codes that onActivityResult uses to tell the gallery, camera and crop results apart.
	 */
	public static final int REQ_FROM_GALLERY = 1;
	public static final int REQ_PHOTO_CAMERA = 2;
	public static final int REQ_CROP = 3;

	/** Server reasons of a failed authenticate and their messages. */
	private static final String[] REASONS = { "NO_USER", "EMAIL_ALREADY_IN_USE", "NOT_THIRTEEN_YET",
			"USERNAME_ALREADY_IN_USE", "REG_FAILED", "USERNAME_LENGTH_IMPROPER", "PROFILE_PIC_MISSING" };
	/**
	 * Matched to REASONS by index, so both arrays must keep the same length and order.
	 */
	private static final int[] REASON_TEXTS = { R.string.signup_no_user, R.string.signup_email_already_used,
			R.string.signup_not_old_enough, R.string.signup_username_in_use, R.string.signup_reg_failed,
			R.string.signup_username_length, R.string.signup_pic_missing };

	public View errorView, emailStatus, loginLogin, signUpSignUp;
	public TextView errorMsg, signUpDob;
	public EditText loginUsername, loginPassword, signUpUsername, signUpEmail, signUpPassword, signUpRepassword;
	public RadioGroup signUpGender;
	public ImageView avatar, usernameStatus;
	public CharSequence[] items;
	/**
	 * Path of the cropped picture returned by RotateImageActivity; null until a crop succeeds.
	 */
	public String imagePath;
	/** Sent with login and sign-up: an e-mail account ("2" is a Facebook one). */
	public String type = "1";
	public Calendar myCalendar = Calendar.getInstance();
	/**
	 * Content Uri created by getPhotoFromCamera and kept between calls; camera results are read
	 * from it because the camera writes the picture there rather than into the result Intent.
	 */
	private Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Nothing here calls setContentView, so the views looked up below must already be in place
		// after super.onCreate; getLayoutResource names the layout.
		super.onCreate(savedInstanceState);
		SignupActivityListener listener = new SignupActivityListener(this);
		items = new CharSequence[] { getString(R.string.from_gallery), getString(R.string.from_camera) };

		errorView = findViewById(R.id.error_view);
		errorMsg = (TextView) findViewById(R.id.error_msg);
		loginUsername = (EditText) findViewById(R.id.login_username);
		loginPassword = (EditText) findViewById(R.id.login_password);
		loginLogin = (Button) findViewById(R.id.login_login);
		avatar = (ImageView) findViewById(R.id.signup_avatar);
		signUpUsername = (EditText) findViewById(R.id.signup_username);
		usernameStatus = (ImageView) findViewById(R.id.signup_username_status);
		signUpEmail = (EditText) findViewById(R.id.signup_email);
		emailStatus = findViewById(R.id.signup_email_status);
		signUpPassword = (EditText) findViewById(R.id.signup_password);
		signUpRepassword = (EditText) findViewById(R.id.signup_repassword);
		signUpGender = (RadioGroup) findViewById(R.id.signup_gender);
		signUpDob = (TextView) findViewById(R.id.signup_dob);
		signUpSignUp = (Button) findViewById(R.id.signup_signup);

		// Every id must exist in the layout, or findViewById returns null and setOnClickListener
		// throws.
		for (int id : new int[] { R.id.error_view, R.id.forgot_password, R.id.signup_avatar, R.id.signup_signup,
				R.id.login_login, R.id.login_facebook, R.id.signup_dob })
			findViewById(id).setOnClickListener(listener);
		signUpEmail.setOnFocusChangeListener(listener);
		signUpUsername.addTextChangedListener(listener);
	}

	public void getPhotoFromGallery() {
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
				REQ_FROM_GALLERY);
	}

	/** The camera writes into a new MediaStore entry, read back from imageUri. */
	public void getPhotoFromCamera() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, System.currentTimeMillis() + ".jpg");
		// If the insert throws, the alert replaces the camera launch and imageUri keeps its
		// previous value.
		try {
			imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Common.showAlert(this, getString(R.string.lol_pics), getString(R.string.insert_memory_card));
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, REQ_PHOTO_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results of all three requests are ignored, and any MediaStore entry
		// made for the camera stays.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == REQ_CROP) {
			// RotateImageActivity returns the path under the same "image-path" key it was given.
			imagePath = data.getStringExtra("image-path");
			Picasso.with(this).load(new File(imagePath)).transform(new PicassoRoundImageView()).into(avatar);
			return;
		}
		// Gallery results carry the picked Uri; camera results, and a gallery result with no
		// Intent, fall back to imageUri.
		Uri uri = requestCode == REQ_FROM_GALLERY && data != null ? data.getData() : imageUri;
		if (uri == null)
			return;
		// Gallery and camera pictures both go through the rotate-and-crop screen.
		Intent crop = new Intent(this, RotateImageActivity.class);
		// The crop screen is given a file path, so the content Uri is converted first.
		crop.putExtra("image-path", Common.getRealPathFromURI(this, uri));
		crop.putExtra("scale", true);
		startActivityForResult(crop, REQ_CROP);
	}

	@Override
	public void onConnectionOpen(int type) {
	}

	@Override
	public void onConnectionError(String text) {
		// Re-enabling both buttons lets the user send again after a failed request.
		loginLogin.setEnabled(true);
		signUpSignUp.setEnabled(true);
	}

	@Override
	public void onConnectionDone(int type, String response, boolean fromCache) {
		// Types 17 and 22 update the username and e-mail icons respectively: a trimmed,
		// case-insensitive "yes" shows the accept icon and any other text the remove icon, so "
		// YES\n" counts as accepted.
		if (type == 17 || type == 22) {
			// emailStatus is declared as a View, so this cast requires its layout view to be an
			// ImageView.
			ImageView status = (ImageView) (type == 17 ? usernameStatus : emailStatus);
			status.setVisibility(View.VISIBLE);
			status.setImageResource(response.trim().equalsIgnoreCase("yes") ? R.drawable.ic_action_navigation_accept_signup
					: R.drawable.ic_action_content_remove_signup);
			return;
		}
		if (type != 0)
			return;
		// The button the listener disabled before sending tells a sign-up from a login.
		boolean signingUp = !signUpSignUp.isEnabled();
		// The buttons are re-enabled only after signingUp has been read; enabling them first would
		// make every reply look like a login.
		loginLogin.setEnabled(true);
		signUpSignUp.setEnabled(true);
		try {
			JSONObject reply = (JSONObject) new JSONTokener(response).nextValue();
			JSONObject data = reply.optJSONObject("data");
			// This check runs before status is read, so a reply whose data holds both profilepic
			// and fbuserid goes to the completion screen whatever its status, carrying the raw
			// response.
			if (data != null && data.has("profilepic") && data.has("fbuserid")) {
				// The server asks for a username or a picture before the account is complete.
				Intent complete = new Intent(this, SignupCreateUserNameActivity.class);
				complete.putExtra("data", response);
				startActivity(complete);
			} else if (reply.getString("status").equalsIgnoreCase("success")) {
				if (signingUp) {
					startActivity(new Intent(this, SignupStepFourActivity.class));
				} else if ("1".equals(data.getString("active"))) {
					User user = new User(data.getString("id"), data.getString("username"), data.getString("email"),
							data.getString("imageurl"), data.getString("active"), data.getString("facebook_userid"));
					// The user is stored before initGCM runs, and finish then returns to the
					// screen that opened this one.
					Common.setCurrentUser(getApplicationContext(), user);
					initGCM();
					finish();
				} else {
					Intent resend = new Intent(this, ResendEmailActivity.class);
					resend.putExtra("email", data.getString("email"));
					resend.putExtra("username", loginUsername.getText().toString());
					resend.putExtra("password", loginPassword.getText().toString());
					startActivity(resend);
				}
			} else {
				String reason = reply.optString("reason");
				String text = reason;
				// A reason with no match is shown as the server sent it; matching ignores case, so
				// "not_thirteen_yet" shows signup_not_old_enough.
				for (int i = 0; i < REASONS.length; i++)
					if (REASONS[i].equalsIgnoreCase(reason))
						text = getString(REASON_TEXTS[i]);
				Common.showAlert(this, getString(R.string.lol_pics), text);
			}
		} catch (Exception e) {
			// A reply that is not a JSON object, or lacks a key read with getString, ends here
			// with the generic server-error alert.
			Common.showAlert(this, getString(R.string.lol_pics), getString(R.string.server_error));
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_signup;
	}
}
