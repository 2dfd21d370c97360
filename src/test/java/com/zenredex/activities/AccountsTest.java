package com.zenredex.activities;

import static com.zenredex.TestSupport.idleUntil;
import static com.zenredex.TestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.sphinx.lolpics.R;
import com.zenredex.TestSupport;
import com.zenredex.util.Common;
import com.zenredex.util.User;

/** Accounts (J17-J22): sign-up, login, activation, forgotten and changed passwords, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	static final String HOST = "http://www.appserver.example";
	static final String API = HOST + "/lolpics/api/getDataV8.php";

	@Before
	public void server() throws Exception {
		TestSupport.awaitServer();
	}

	/** J17: the nine checks, the picture through the crop screen, the date picker, then the server; J21's last step closes it all. */
	@Test
	public void signUpChecksEveryFieldThenRegistersAnInactiveAccount() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "media");
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		a.signUpPassword.setText("   ");
		a.findViewById(R.id.signup_signup).performClick();
		assertEquals(View.VISIBLE, a.errorView.getVisibility());
		String err = a.errorMsg.getText().toString();
		for (String m : new String[] { "profile pic", a.getString(R.string.enter_user_name), a.getString(R.string.enter_email),
				a.getString(R.string.invalid_email), "enter a password", "at least 6", "confirm password",
				a.getString(R.string.password_missmatch), "date of birth" })
			assertTrue(m, err.contains(m));
		a.findViewById(R.id.error_view).performClick();
		assertEquals(View.GONE, a.errorView.getVisibility());

		a.findViewById(R.id.signup_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RotateImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(Gallery.PATH, crop.getStringExtra("image-path"));
		assertTrue(crop.getBooleanExtra("scale", false));
		String cropped = picture().getPath();
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", cropped));
		assertEquals(cropped, a.imagePath);

		String name = unique("su");
		a.signUpUsername.setText(name);
		a.signUpEmail.requestFocus();
		a.signUpEmail.setText(name + "@mail.example");
		a.signUpPassword.requestFocus();
		idleUntil(() -> a.usernameStatus.getVisibility() == View.VISIBLE && a.emailStatus.getVisibility() == View.VISIBLE);
		assertIcon(R.drawable.ic_action_navigation_accept_signup, a.usernameStatus);
		assertIcon(R.drawable.ic_action_navigation_accept_signup, (ImageView) a.emailStatus);
		a.signUpPassword.setText("secret1");
		a.signUpRepassword.setText("secret1");
		a.signUpGender.check(R.id.signup_female);
		a.findViewById(R.id.signup_dob).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 0, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals("01/05/1990", a.signUpDob.getText().toString());

		a.findViewById(R.id.signup_signup).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(SignupStepFourActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(Common.getCurrentUser(a));
		assertEquals("no", post("newcheckuser", "username", name));
		assertEquals("fail", post("login", "username", name, "password", "secret1"));

		SignupStepFourActivity four = Robolectric.buildActivity(SignupStepFourActivity.class).setup().get();
		four.findViewById(R.id.btnStepFourOk).performClick();
		assertTrue(four.isFinishing());
		assertTrue(a.isFinishing());
	}

	/** J17's refusals: a taken name and e-mail get the red mark, "No" clears the e-mail, the server's reason is shown. */
	@Test
	public void signUpShowsWhatTheServerRefuses() throws Exception {
		String taken = account(true).getString("username");
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		a.imagePath = picture().getPath();
		a.signUpUsername.setText(unique("sr"));
		a.signUpEmail.requestFocus();
		a.signUpEmail.setText(taken + "@mail.example");
		a.signUpPassword.requestFocus();
		idleUntil(() -> a.emailStatus.getVisibility() == View.VISIBLE);
		assertIcon(R.drawable.ic_action_content_remove_signup, (ImageView) a.emailStatus);
		a.signUpPassword.setText("secret1");
		a.signUpRepassword.setText("secret1");
		a.signUpDob.setText("01/05/1990");
		a.findViewById(R.id.signup_signup).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("", a.signUpEmail.getText().toString());
		assertEquals(View.GONE, a.emailStatus.getVisibility());

		a.signUpEmail.setText(taken + "@mail.example");
		a.findViewById(R.id.signup_signup).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(a.signUpSignUp.isEnabled());
		idleUntil(() -> a.signUpSignUp.isEnabled());
		assertEquals(a.getString(R.string.signup_email_already_used), alertMessage());

		a.signUpUsername.setText(taken);
		idleUntil(() -> a.usernameStatus.getVisibility() == View.VISIBLE);
		idleUntil(() -> shadowOf(a.usernameStatus.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_content_remove_signup);
	}

	/** J18: a login stores the user and closes the screen; log out forgets the user. */
	@Test
	public void loginStoresTheUserAndLogoutForgetsIt() throws Exception {
		JSONObject user = account(true);
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		a.findViewById(R.id.login_login).performClick();
		assertEquals(a.getString(R.string.username), alertMessage());
		a.loginUsername.setText(user.getString("username"));
		a.findViewById(R.id.login_login).performClick();
		assertEquals(a.getString(R.string.enter_password), alertMessage());

		a.loginPassword.setText("wrong12");
		a.findViewById(R.id.login_login).performClick();
		idleUntil(() -> a.loginLogin.isEnabled());
		assertEquals(a.getString(R.string.signup_no_user), alertMessage());

		a.loginPassword.setText("secret1");
		a.findViewById(R.id.login_login).performClick();
		idleUntil(() -> a.isFinishing());
		User stored = Common.getCurrentUser(a);
		assertEquals(user.getString("id"), stored.getUserId());
		assertEquals(user.getString("username"), stored.getUserName());
		Common.logoutCurrentUser(a);
		assertNull(Common.getCurrentUser(a));
	}

	/** J18/J20: a login of an account not yet activated goes to the resend screen with what it needs. */
	@Test
	public void loginOfInactiveAccountOpensResendEmail() throws Exception {
		JSONObject user = account(false);
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		a.loginUsername.setText(user.getString("username"));
		a.loginPassword.setText("secret1");
		a.findViewById(R.id.login_login).performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent resend = shadowOf(a).getNextStartedActivity();
		assertEquals(ResendEmailActivity.class.getName(), resend.getComponent().getClassName());
		assertEquals(user.getString("email"), resend.getStringExtra("email"));
		assertEquals(user.getString("username"), resend.getStringExtra("username"));
		assertEquals("secret1", resend.getStringExtra("password"));
		assertFalse(a.isFinishing());
		assertNull(Common.getCurrentUser(a));
	}

	/** J20: before the link is clicked the screen offers to resend; after it, it logs in and closes the sign-up screens. */
	@Test
	public void resendEmailThenContinueAfterActivation() throws Exception {
		JSONObject user = account(false);
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		Intent intent = new Intent(signup, ResendEmailActivity.class).putExtra("email", user.getString("email"))
				.putExtra("username", user.getString("username")).putExtra("password", "secret1");
		ResendEmailActivity r = Robolectric.buildActivity(ResendEmailActivity.class, intent).setup().get();
		String notClicked = r.getString(R.string.confirm_link_not_clicked, user.getString("email"));
		r.findViewById(R.id.btnResend).performClick();
		idleUntil(() -> notClicked.equals(alertMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> r.getString(R.string.email_sent).equals(alertMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(r.isFinishing());

		get("/activate?username=" + user.getString("username"));
		ResendEmailActivity again = Robolectric.buildActivity(ResendEmailActivity.class, intent).setup().get();
		again.findViewById(R.id.btnResend).performClick();
		idleUntil(() -> again.isFinishing());
		assertTrue(signup.isFinishing());
		assertEquals(user.getString("username"), Common.getCurrentUser(again).getUserName());
	}

	/** J19: an unknown e-mail is refused and the screen stays; a known one is told to check the mail and closes. */
	@Test
	public void forgotPasswordForUnknownAndKnownEmail() throws Exception {
		JSONObject user = account(true);
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		a.findViewById(R.id.forgot_password).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		ForgetPasswordActivity f = Robolectric.buildActivity(ForgetPasswordActivity.class, started).setup().get();
		android.widget.EditText email = (android.widget.EditText) f.findViewById(R.id.edtEmailIdForgetPassword);
		email.setText("nobody-" + unique("x") + "@mail.example");
		f.findViewById(R.id.btnSubmit).performClick();
		idleUntil(() -> f.getString(R.string.email_not_exist).equals(alertMessage()));
		assertFalse(f.isFinishing());

		email.setText(user.getString("email"));
		f.findViewById(R.id.btnSubmit).performClick();
		idleUntil(() -> f.getString(R.string.check_email).equals(alertMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(f.isFinishing());
	}

	/** J22: mismatch and a wrong old password are refused; the right one changes the password on the server. */
	@Test
	public void changePassword() throws Exception {
		JSONObject json = account(true);
		User user = new User(json.getString("id"), json.getString("username"), json.getString("email"), "", "1", "0");
		Common.setCurrentUser(org.robolectric.RuntimeEnvironment.getApplication(), user);
		ChangePasswordActivity c = Robolectric
				.buildActivity(ChangePasswordActivity.class, new Intent().putExtra("user", user)).setup().get();
		android.widget.EditText old = (android.widget.EditText) c.findViewById(R.id.edtOldPassword);
		android.widget.EditText fresh = (android.widget.EditText) c.findViewById(R.id.edtNewPassword);
		android.widget.EditText confirm = (android.widget.EditText) c.findViewById(R.id.edtConfirmPassword);
		old.setText("wrong12");
		fresh.setText("newpass1");
		confirm.setText("newpass2");
		c.findViewById(R.id.btnSubmitChanePss).performClick();
		assertEquals(c.getString(R.string.password_missmatch), alertMessage());

		confirm.setText("newpass1");
		c.findViewById(R.id.btnSubmitChanePss).performClick();
		idleUntil(() -> c.getString(R.string.password_not_changed).equals(alertMessage()));

		old.setText("secret1");
		c.findViewById(R.id.btnSubmitChanePss).performClick();
		idleUntil(() -> c.getString(R.string.password_changed).equals(alertMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(c.isFinishing());
		assertEquals(json.getString("id"), new JSONObject(post("login", "username", user.getUserName(), "password", "newpass1")).getString("id"));
	}

	/** J21: the completion step (username asked for) registers the account with the chosen name and logs it in. */
	@Test
	public void completionStepChoosesUsernameAndLogsIn() throws Exception {
		String name = unique("cs");
		JSONObject data = new JSONObject().put("profilepic", "pic.jpg").put("gender", "m").put("username", "")
				.put("email", name + "@mail.example").put("password", "").put("dob", "01/05/1990")
				.put("fbuserid", "fb" + name);
		Intent intent = new Intent().putExtra("data", new JSONObject().put("data", data).toString());
		SignupCreateUserNameActivity s = Robolectric.buildActivity(SignupCreateUserNameActivity.class, intent).setup().get();
		s.findViewById(R.id.submitUserName).performClick();
		assertEquals(s.getString(R.string.enter_user_name), alertMessage());
		s.userName.setText(name);
		idleUntil(() -> s.userNameStatus.getVisibility() == View.VISIBLE);
		assertIcon(R.drawable.ic_action_navigation_accept_signup, s.userNameStatus);
		s.findViewById(R.id.submitUserName).performClick();
		idleUntil(() -> s.isFinishing());
		assertEquals(name, Common.getCurrentUser(s).getUserName());
	}

	static void assertIcon(int res, ImageView view) {
		assertEquals(res, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** A small picture file standing in for the cropped one. */
	static File picture() throws Exception {
		File f = File.createTempFile("avatar", ".png");
		Files.write(f.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		return f;
	}

	/** Signs an account up on the server (name and e-mail from its answer, password secret1), activated or not. */
	static JSONObject account(boolean active) throws Exception {
		String name = unique("ac");
		MultipartEntity body = new MultipartEntity();
		body.addPart("profilepic", new ByteArrayBody(Files.readAllBytes(picture().toPath()), "a.png"));
		String[] fields = { "action", "authenticate", "username", name, "email", name + "@mail.example",
				"password", "secret1", "gender", "male", "dob", "01/05/1990", "type", "1" };
		for (int i = 0; i < fields.length; i += 2)
			body.addPart(fields[i], new StringBody(fields[i + 1], StandardCharsets.UTF_8));
		HttpPost request = new HttpPost(API);
		request.setEntity(body);
		JSONObject reply = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity()));
		if (active)
			get("/activate?username=" + name);
		return reply.getJSONObject("data");
	}

	static String post(String action, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder("action=" + action);
		for (int i = 0; i < pairs.length; i += 2)
			body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(API).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		return read(c.getInputStream());
	}

	static String get(String path) throws Exception {
		return read(new URL(HOST + path).openStream());
	}

	static String read(InputStream in) throws Exception {
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** The gallery's content provider: every picture is at PATH. */
	public static class Gallery extends ContentProvider {
		static final String PATH = "/sdcard/DCIM/picked.jpg";

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { PATH });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
