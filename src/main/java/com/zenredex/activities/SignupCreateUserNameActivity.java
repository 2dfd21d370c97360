/*
 * Finishes a signup whose fields arrive as JSON in the "data" extra. It shows either a
 * profile-photo step or a username step, depending on whether "profilepic" is "0". Both steps send
 * the collected fields as request 0 through WebServiceSocket, and typing in the username field
 * sends request 17 to check availability. A chosen photo, from the gallery or the camera, passes
 * through RotateImageActivity, which returns the final file path as imagePath and is shown rounded
 * with Picasso. Replies come back through the WebServiceSocketListener callbacks, which toggle the
 * spinner and buttons, store the user on success and either finish or move on to
 * SignupStepFourActivity.
 */
package com.zenredex.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenredex.util.Common;
import com.zenredex.util.Log;
import com.zenredex.util.PicassoRoundImageView;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;
import com.zenredex.util.WebServiceSocketListener;
import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SignupCreateUserNameActivity extends BaseActivity implements WebServiceSocketListener {

	public LinearLayout userNameContainer, profilePicContainer;
	public EditText userName;
	public ImageView profilePic, userNameStatus;
	/**
	 * imageUri is set by getPhotoFromCamera before the camera starts, because the camera reply
	 * carries no Uri. It is read back in onActivityResult.
	 */
	public Uri imageUri;
	/**
	 * imagePath is filled only through onActivityResult. Its last value comes from the crop step,
	 * and the photo submit refuses to send while it is empty.
	 */
	public String imagePath;
	public Button submitUserName, submitProfilePic;
	/**
	 * These request codes are the values matched in onActivityResult. Results with other codes are
	 * ignored.
	 */
	public static final int REQ_FROM_GALLERY = 1;
	public static final int REQ_PHOTO_CAMERA = 2;
	public static final int REQ_CROP = 3;
	public ProgressBar progressUserName;
	/**
	 * This holds the inner "data" object after onCreate. The click handlers read their fields from
	 * it when clicked.
	 */
	public JSONObject data = new JSONObject();

	/**
	 * The order matters: index 0 is the gallery and index 1 is the camera, matching the switch in
	 * the picture dialog.
	 */
	public CharSequence[] items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userNameContainer = (LinearLayout) findViewById(R.id.userNameContaienr);
		profilePicContainer = (LinearLayout) findViewById(R.id.profilePicContainer);
		userName = (EditText) findViewById(R.id.username);
		profilePic = (ImageView) findViewById(R.id.profilePic);
		userNameStatus = (ImageView) findViewById(R.id.statusUsername);
		submitUserName = (Button) findViewById(R.id.submitUserName);
		submitProfilePic = (Button) findViewById(R.id.submitProfilePic);
		progressUserName = (ProgressBar) findViewById(R.id.progressUserName);
		items = new CharSequence[] { getString(R.string.from_gallery), getString(R.string.from_camera) };
		try {
			// The extra is a JSON string whose "data" member holds the signup fields. If it is
			// missing or malformed, the catch below only logs, so neither container becomes
			// visible and no submit listener is set.
			data = new JSONObject(getIntent().getExtras().getString("data"));
			data = data.getJSONObject("data");
			Log.e("datafb", "" + data.toString());
			// "0" means no picture yet, so the photo step is shown. Any other value shows the
			// username step instead.
			if (data.getString("profilepic").equalsIgnoreCase("0")) {
				profilePicContainer.setVisibility(View.VISIBLE);
				// Only "m" (in any case) gets the male placeholder, and every other value gets the
				// female one.
				if (data.getString("gender").equalsIgnoreCase("m")) {
					profilePic.setImageResource(R.drawable.adduser);
				}
				else {
					profilePic.setImageResource(R.drawable.adduser_female);
				}
				submitProfilePic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {

							// imagePath stays null until a photo has come back from the crop step,
							// so this alert blocks a submit without a photo.
							if (imagePath == null || imagePath.trim().length() == 0)
								Common.showAlert(SignupCreateUserNameActivity.this, getString(R.string.lol_pics), " Please add your photo");
							else {

								// This constructor receives the selected file path together with
								// the field name "profilepic", while the username branch uses the
								// no-argument constructor.
								WebServiceSocket FileWebServiceCommunicator = new WebServiceSocket(imagePath, "profilepic");
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
								// In this branch the username comes from the incoming data, not
								// from the text field. Any missing key makes getString throw, so
								// nothing is sent and the catch stays silent.
								nameValuePairs.add(new BasicNameValuePair("username", data.getString("username")));
								nameValuePairs.add(new BasicNameValuePair("email", data.getString("email")));
								nameValuePairs.add(new BasicNameValuePair("password", data.getString("password")));
								nameValuePairs.add(new BasicNameValuePair("gender", data.getString("gender")));
								nameValuePairs.add(new BasicNameValuePair("dob", data.getString("dob")));
								nameValuePairs.add(new BasicNameValuePair("type", "2"));
								nameValuePairs.add(new BasicNameValuePair("isOnlyCheck", "no"));
								nameValuePairs.add(new BasicNameValuePair("fbuserid", data.getString("fbuserid")));
								FileWebServiceCommunicator.setWebServiceCommuncatorListener(SignupCreateUserNameActivity.this);
								// request 0: registration
								FileWebServiceCommunicator.fetch(0, nameValuePairs, SignupCreateUserNameActivity.this);
							}
						} catch (Exception e) {

						}

					}
				});
			}
			else {
				userNameContainer.setVisibility(View.VISIBLE);
				// The keyboard request is posted with a 200 ms delay instead of being called
				// directly, so it runs after the container has just been made visible.
				userName.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(userName, 0);
					}
				}, 200);
				submitUserName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {

							if (userName.getText().toString() == null || userName.getText().toString().trim().length() == 0)
								Common.showAlert(SignupCreateUserNameActivity.this, getString(R.string.lol_pics), getString(R.string.enter_user_name));
							else {
								WebServiceSocket FileWebServiceCommunicator = new WebServiceSocket();

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
								// This branch passes the existing "profilepic" value through
								// unchanged and takes the username from the edit field.
								nameValuePairs.add(new BasicNameValuePair("profilepic", data.getString("profilepic")));
								nameValuePairs.add(new BasicNameValuePair("username", userName.getText().toString()));
								nameValuePairs.add(new BasicNameValuePair("email", data.getString("email")));
								nameValuePairs.add(new BasicNameValuePair("password", data.getString("password")));
								nameValuePairs.add(new BasicNameValuePair("gender", data.getString("gender")));
								nameValuePairs.add(new BasicNameValuePair("dob", data.getString("dob")));
								nameValuePairs.add(new BasicNameValuePair("type", "2"));
								nameValuePairs.add(new BasicNameValuePair("isOnlyCheck", "no"));
								nameValuePairs.add(new BasicNameValuePair("fbuserid", data.getString("fbuserid")));
								FileWebServiceCommunicator.setWebServiceCommuncatorListener(SignupCreateUserNameActivity.this);
								Log.e("datafbACTLIST", "" + data.toString());
								// request 0: registration
								FileWebServiceCommunicator.fetch(0, nameValuePairs, SignupCreateUserNameActivity.this);
							}
						} catch (Exception e) {

						}
					}
				});
			}
		} catch (Exception exception) {
			Log.e("datafb", "" + exception);
		}

		// This listener is set in both branches and also when parsing failed, because it uses no
		// signup data.
		profilePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SignupCreateUserNameActivity.this);
				builder.setTitle("Upload Profile Picture");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							getPhotoFromGallery();
							break;
						case 1:
							getPhotoFromCamera();
							break;

						}

					}
				});
				AlertDialog alert = builder.create();
				// The isFinishing check keeps the dialog from being shown on an activity that is
				// closing.
				if (!isFinishing()) alert.show();
			}
		});

		// Each text change sends a fresh request 17 with the current text. Every reply then resets
		// the status icon in onConnectionDone.
		userName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				WebServiceSocket FileWebServiceCommunicator = new WebServiceSocket();
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", userName.getText().toString()));
				FileWebServiceCommunicator.setWebServiceCommuncatorListener(SignupCreateUserNameActivity.this);
				// request 17: username availability check
				FileWebServiceCommunicator.fetch(17, nameValuePairs, SignupCreateUserNameActivity.this);
			}
		});

	}

	/**
	 * The internal image store is used when external storage is not mounted, and the external
	 * store otherwise.
	 */
	public boolean getPhotoFromGallery() {
		if (!android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Intent pictureActionIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			startActivityForResult(pictureActionIntent, REQ_FROM_GALLERY);
			return true;
		} else if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Intent pictureActionIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pictureActionIntent, REQ_FROM_GALLERY);
			return true;
		}
		return false;
	}

	public boolean getPhotoFromCamera() {
		ContentValues values = new ContentValues();
		// The title is built from the current time with colons and spaces removed, so it contains
		// neither character.
		values.put(MediaStore.Images.Media.TITLE, Calendar.getInstance().getTime().toString().replace(":", "").replace(" ", "") + ".jpg");
		values.put(MediaStore.Images.Media.DESCRIPTION, "LOL");
		try {
			// A MediaStore row is inserted first so the camera writes its photo to that Uri
			// through EXTRA_OUTPUT. If this throws, the internal store is tried next, and if that
			// also fails the memory-card alert is shown.
			imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {

			try {
				imageUri = getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
			} catch (Exception ex) {
				Common.showAlert(SignupCreateUserNameActivity.this, getString(R.string.lol_pics), getString(R.string.insert_memory_card));
			}
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, REQ_PHOTO_CAMERA);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);

		// Cancelled or failed results are ignored, which leaves imagePath unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case REQ_FROM_GALLERY:
				boolean isImage = false;
				// When the gallery returns no intent, imageUri keeps any earlier value and isImage
				// stays false, so a path is resolved but the crop step is not started.
				if (arg2 != null) {
					imageUri = arg2.getData();
					isImage = true;
				}
				if (imageUri != null) {
					imagePath = Common.getRealPathFromURI(SignupCreateUserNameActivity.this, imageUri);

					if (isImage) {
						Log.v("in on Activity Result", "Image is selected");

						try {
							Intent intent = new Intent(this, RotateImageActivity.class);
							intent.putExtra("image-path", imagePath);
							intent.putExtra("scale", true);
							startActivityForResult(intent, REQ_CROP);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				break;

			case REQ_PHOTO_CAMERA:
				// The camera result uses the Uri stored by getPhotoFromCamera, not the returned
				// intent.
				if (imageUri != null) {
					imagePath = Common.getRealPathFromURI(SignupCreateUserNameActivity.this, imageUri);
					try {

						Intent intent = new Intent(this, RotateImageActivity.class);
						intent.putExtra("image-path", imagePath);
						intent.putExtra("scale", true);

						startActivityForResult(intent, REQ_CROP);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case REQ_CROP:

				// RotateImageActivity returns its output in "image-path". That path overwrites
				// imagePath, so the photo submit sends the processed file.
				imagePath = arg2.getStringExtra("image-path");
				try {
					Picasso.with(this).load(new File(imagePath)).transform(new PicassoRoundImageView()).into(profilePic);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	public void onConnectionOpen(int reqNumber) {
		if (reqNumber == 17) {
			userNameStatus.setVisibility(View.GONE);
			progressUserName.setVisibility(View.VISIBLE);
		}
		else {
			submitProfilePic.setEnabled(false);
			submitUserName.setEnabled(false);
		}
	}

	@Override
	public void onConnectionError(String errorMessage) {
		submitProfilePic.setEnabled(true);
		submitUserName.setEnabled(true);
	}

	@Override
	public void onConnectionDone(int reqNumber, String response, boolean fromCache) {
		try {
			submitProfilePic.setEnabled(true);
			submitUserName.setEnabled(true);
			if (reqNumber == 17) {
				progressUserName.setVisibility(View.GONE);
				userNameStatus.setVisibility(View.VISIBLE);

				// The availability reply is plain text: "yes" shows the accept icon, and any other
				// text shows the remove icon.
				if (response.equalsIgnoreCase("yes")) userNameStatus.setImageResource(R.drawable.ic_action_navigation_accept_signup);
				else userNameStatus.setImageResource(R.drawable.ic_action_content_remove_signup);
			}
			if (reqNumber == 0) {
				// The registration reply must be a JSON object. Anything else throws in the cast
				// and the catch below says the server could not be reached.
				JSONObject responseObject = (JSONObject) new JSONTokener(response).nextValue();
				submitProfilePic.setEnabled(true);
				submitProfilePic.setEnabled(true);
				if (responseObject.getString("status").equalsIgnoreCase("success")) {
					JSONObject detailData = responseObject.getJSONObject("data");
					// A "facebook_userid" longer than one character stores the user, starts GCM
					// and closes this screen. An empty or one-character value opens
					// SignupStepFourActivity and leaves this activity open.
					if (detailData.getString("facebook_userid").length() > 1) {
						String id = detailData.getString("id");
						String username = detailData.getString("username");
						String email = detailData.getString("email");
						String active = detailData.getString("active");
						String imageUrl = detailData.getString("imageurl");
						String fb_id = detailData.getString("facebook_userid");
						User user = new User(id, username, email, imageUrl, active, fb_id);
						Common.setCurrentUser(getApplicationContext(), user);
						initGCM();
						this.finish();

					}
					else {
						startActivity(new Intent(this, SignupStepFourActivity.class));
					}
				} else if (responseObject.getString("status").equalsIgnoreCase("fail")) {
					String reason = responseObject.getString("reason");
					String reasonText = "";
					// The known fail reasons map to messages. An unknown reason leaves reasonText
					// as "", so the alert is shown with no text.
					if (reason.equalsIgnoreCase("NO_USER")) reasonText = getString(R.string.signup_no_user);
					else if (reason.equalsIgnoreCase("EMAIL_ALREADY_IN_USE")) reasonText = getString(R.string.signup_email_already_used);
					else if (reason.equalsIgnoreCase("NOT_THIRTEEN_YET")) reasonText = getString(R.string.signup_not_old_enough);
					else if (reason.equalsIgnoreCase("USERNAME_ALREADY_IN_USE")) reasonText = getString(R.string.signup_username_in_use);
					else if (reason.equalsIgnoreCase("REG_FAILED")) reasonText = getString(R.string.signup_reg_failed);
					else if (reason.equalsIgnoreCase("USERNAME_LENGTH_IMPROPER")) reasonText = "Username should be atleast 4 characters long.";
					else if (reason.equalsIgnoreCase("PROFILE_PIC_MISSING")) reasonText = "You forgot to select profile picture.";
					// The alert title uses the cropper library's app_name string.
					Common.showAlert(this, getString(com.edmodo.cropper.R.string.app_name), reasonText);
				}
			}
		} catch (Exception e) {
			// This catch also covers a missing "status", "data" or "reason" key, and it shows the
			// generic exception message.
			Common.showExceptionMessage(this, false);
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_signup_create_username;
	}

}
