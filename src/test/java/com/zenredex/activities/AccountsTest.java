/*
 * Drives the sign-up, login, activation, password and account-completion screens under Robolectric
 * and checks the server's side directly. account creates accounts by posting the sign-up form to
 * API and, when asked, activates them through a GET on HOST. post and get send raw requests so a
 * test can ask the server what a screen did. press answers dialogs and alertMessage reads them,
 * while idleUntil runs the main looper as screens wait for replies.
 */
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
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.sphinx.lolpics.R;
import com.zenredex.TestSupport;
import com.zenredex.util.Common;
import com.zenredex.util.User;

/** Accounts: sign-up, login, activation, forgotten and changed passwords, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {
	/**
	 * get appends its path to HOST, and API is the endpoint that post and account send their pairs
	 * to.
	 */
	static final String HOST = "http://www.appserver.example";
	static final String API = HOST + "/lolpics/api/getDataV8.php";

	/**
	 * Only waits for the server, and each test makes the accounts it needs itself.
	 */
	@Before
	public void server() throws Exception {
		TestSupport.awaitServer();
	}

	/** Sign-up: the nine checks, the picture through the crop screen, the date picker, then the server; the last step closes it all. */
	@Test
	public void signUpChecksEveryFieldThenRegistersAnInactiveAccount() throws Exception {
		// The gallery provider is registered under "media" so the content URI returned below
		// resolves, and the crop request carrying Gallery.path shows that it did.
		Robolectric.setupContentProvider(UploadTest.Gallery.class, "media");
		UploadTest.Gallery.path = UploadTest.picture(300, 200);
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// A blank password with every other field empty and no picture trips all nine checks at
		// once, so one message lists them all.
		a.signUpPassword.setText("   ");
		a.findViewById(R.id.signup_signup).performClick();
		assertEquals(View.VISIBLE, a.errorView.getVisibility());
		String err = a.errorMsg.getText().toString();
		for (String m : new String[] { "profile pic", a.getString(R.string.enter_user_name), a.getString(R.string.enter_email),
				a.getString(R.string.invalid_email), "enter a password", "at least 6", "confirm password",
				a.getString(R.string.password_missmatch), "date of birth" })
			assertTrue(m, err.contains(m));
		// Tapping the error view hides it again.
		a.findViewById(R.id.error_view).performClick();
		assertEquals(View.GONE, a.errorView.getVisibility());

		a.findViewById(R.id.signup_avatar).performClick();
		// Item 0 of the picture dialog asks for ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = UploadTest.forResult(a);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = UploadTest.forResult(a);
		assertEquals(UploadTest.Gallery.path, crop.getStringExtra("image-path"));
		assertTrue(crop.getBooleanExtra("scale", false));
		// The crop intent is run through RotateImageActivity, and its result intent is handed back
		// as the crop's result.
		RotateImageActivity rotate = UploadTest.start(RotateImageActivity.class, crop);
		shadowOf(rotate).clickMenuItem(R.id.menu_next);
		assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, shadowOf(rotate).getResultIntent());
		// imagePath must now name a new, non-empty file, not the gallery's original.
		assertTrue(new File(a.imagePath).length() > 0);
		assertFalse(a.imagePath.equals(UploadTest.Gallery.path));

		String name = unique("su");
		a.signUpUsername.setText(name);
		// Moving focus off the name and then the e-mail field starts their checks, and both must
		// show the accept icon.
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
		// Months count from 0, so month 0 shows as "01" in the month-first text checked below.
		picker.updateDate(1990, 0, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// The picker's listener runs from the main looper, which is idled before the field is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("01/05/1990", a.signUpDob.getText().toString());

		a.findViewById(R.id.signup_signup).performClick();
		// The sign-up asks for confirmation first, and its positive button lets the request go.
		press(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(SignupStepFourActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The new account is not active. No user is stored, the server answers "no" for the new
		// name, and a login answers "fail".
		assertNull(Common.getCurrentUser(a));
		assertEquals("no", post("action", "newcheckuser", "username", name));
		assertEquals("fail", post("action", "login", "username", name, "password", "secret1"));

		// Step four is built on its own, not from a's intent, yet its OK button also closes the
		// sign-up screen.
		SignupStepFourActivity four = Robolectric.buildActivity(SignupStepFourActivity.class).setup().get();
		four.findViewById(R.id.btnStepFourOk).performClick();
		assertTrue(four.isFinishing());
		assertTrue(a.isFinishing());
	}

	/** Sign-up refusals: a taken name and e-mail get the red mark, "No" clears the e-mail, the server's reason is shown. */
	@Test
	public void signUpShowsWhatTheServerRefuses() throws Exception {
		// An existing active account supplies a name and an e-mail the server already has.
		String taken = account(true).getString("username");
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// Setting imagePath directly passes the picture check without the picker.
		a.imagePath = UploadTest.picture(60, 60);
		a.signUpUsername.setText(unique("sr"));
		a.signUpEmail.requestFocus();
		a.signUpEmail.setText(taken + "@mail.example");
		a.signUpPassword.requestFocus();
		idleUntil(() -> a.emailStatus.getVisibility() == View.VISIBLE);
		// The red remove icon marks the taken e-mail.
		assertIcon(R.drawable.ic_action_content_remove_signup, (ImageView) a.emailStatus);
		a.signUpPassword.setText("secret1");
		a.signUpRepassword.setText("secret1");
		a.signUpDob.setText("01/05/1990");
		a.findViewById(R.id.signup_signup).performClick();
		// Sign-up asks about the taken e-mail, and No empties the field and hides its mark.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", a.signUpEmail.getText().toString());
		assertEquals(View.GONE, a.emailStatus.getVisibility());

		a.signUpEmail.setText(taken + "@mail.example");
		a.findViewById(R.id.signup_signup).performClick();
		// Going ahead sends the request. Once the button is enabled again, the server's refusal is
		// on screen.
		press(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> a.signUpSignUp.isEnabled());
		assertEquals(a.getString(R.string.signup_email_already_used), alertMessage());

		a.signUpUsername.setText(taken);
		idleUntil(() -> a.usernameStatus.getVisibility() == View.VISIBLE);
		// Visibility and icon are polled separately, so the test does not rely on both changing
		// together.
		idleUntil(() -> shadowOf(a.usernameStatus.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_content_remove_signup);
	}

	/** A login stores the user and closes the screen; log out forgets the user. */
	@Test
	public void loginStoresTheUserAndLogoutForgetsIt() throws Exception {
		JSONObject user = account(true);
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// An empty username, then an empty password, are refused locally with alerts, with no
		// wait.
		a.findViewById(R.id.login_login).performClick();
		assertEquals(a.getString(R.string.username), alertMessage());
		a.loginUsername.setText(user.getString("username"));
		a.findViewById(R.id.login_login).performClick();
		assertEquals(a.getString(R.string.enter_password), alertMessage());

		a.loginPassword.setText("wrong12");
		a.findViewById(R.id.login_login).performClick();
		// Waiting for the button to be enabled again stands for waiting for the reply.
		idleUntil(() -> a.loginLogin.isEnabled());
		assertEquals(a.getString(R.string.signup_no_user), alertMessage());

		a.loginPassword.setText("secret1");
		a.findViewById(R.id.login_login).performClick();
		idleUntil(() -> a.isFinishing());
		// The stored user matches the account's id and name from the server.
		User stored = Common.getCurrentUser(a);
		assertEquals(user.getString("id"), stored.getUserId());
		assertEquals(user.getString("username"), stored.getUserName());
		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		// Logout closes the profile and clears the current user at once, with no wait.
		profile.findViewById(R.id.profile_logout).performClick();
		assertTrue(profile.isFinishing());
		assertNull(Common.getCurrentUser(a));
	}

	/** A login of an account not yet activated goes to the resend screen with what it needs. */
	@Test
	public void loginOfInactiveAccountOpensResendEmail() throws Exception {
		JSONObject user = account(false);
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		a.loginUsername.setText(user.getString("username"));
		a.loginPassword.setText("secret1");
		a.findViewById(R.id.login_login).performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The resend screen gets the e-mail, the name and the password as typed. The sign-up
		// screen stays open and stores no user.
		Intent resend = shadowOf(a).getNextStartedActivity();
		assertEquals(ResendEmailActivity.class.getName(), resend.getComponent().getClassName());
		assertEquals(user.getString("email"), resend.getStringExtra("email"));
		assertEquals(user.getString("username"), resend.getStringExtra("username"));
		assertEquals("secret1", resend.getStringExtra("password"));
		assertFalse(a.isFinishing());
		assertNull(Common.getCurrentUser(a));
	}

	/** Before the link is clicked the screen offers to resend; after it, it logs in and closes the sign-up screens. */
	@Test
	public void resendEmailThenContinueAfterActivation() throws Exception {
		JSONObject user = account(false);
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// The intent repeats the extras that the inactive login sends.
		Intent intent = new Intent(signup, ResendEmailActivity.class).putExtra("email", user.getString("email"))
				.putExtra("username", user.getString("username")).putExtra("password", "secret1");
		ResendEmailActivity r = Robolectric.buildActivity(ResendEmailActivity.class, intent).setup().get();
		// The expected text is the resource filled in with the account's e-mail.
		String notClicked = r.getString(R.string.confirm_link_not_clicked, user.getString("email"));
		r.findViewById(R.id.btnResend).performClick();
		idleUntil(() -> notClicked.equals(alertMessage()));
		// No on the not-clicked alert leads to the email_sent alert, whose positive button closes
		// the screen.
		press(AlertDialog.BUTTON_NEGATIVE);
		idleUntil(() -> r.getString(R.string.email_sent).equals(alertMessage()));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(r.isFinishing());

		get("/activate?username=" + user.getString("username"));
		// After activation through the activate path, a new resend screen logs in, closes itself
		// and also closes the earlier sign-up screen.
		ResendEmailActivity again = Robolectric.buildActivity(ResendEmailActivity.class, intent).setup().get();
		again.findViewById(R.id.btnResend).performClick();
		idleUntil(() -> again.isFinishing());
		assertTrue(signup.isFinishing());
		assertEquals(user.getString("username"), Common.getCurrentUser(again).getUserName());
	}

	/** An unknown e-mail is refused and the screen stays; a known one is told to check the mail and closes. */
	@Test
	public void forgotPasswordForUnknownAndKnownEmail() throws Exception {
		JSONObject user = account(true);
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		a.findViewById(R.id.forgot_password).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		ForgetPasswordActivity f = Robolectric.buildActivity(ForgetPasswordActivity.class, started).setup().get();
		android.widget.EditText email = (android.widget.EditText) f.findViewById(R.id.edtEmailIdForgetPassword);
		// A unique address that no account has.
		email.setText("nobody-" + unique("x") + "@mail.example");
		f.findViewById(R.id.btnSubmit).performClick();
		idleUntil(() -> f.getString(R.string.email_not_exist).equals(alertMessage()));
		assertFalse(f.isFinishing());

		email.setText(user.getString("email"));
		f.findViewById(R.id.btnSubmit).performClick();
		idleUntil(() -> f.getString(R.string.check_email).equals(alertMessage()));
		// The neutral button of the check_email alert closes the screen.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(f.isFinishing());
	}

	/** Mismatch and a wrong old password are refused; the right one changes the password on the server. */
	@Test
	public void changePassword() throws Exception {
		JSONObject json = account(true);
		// A user object built from the account's JSON is made current and passed as the screen's
		// "user" extra.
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
		// A mismatch is caught before any request, so the alert is read at once.
		assertEquals(c.getString(R.string.password_missmatch), alertMessage());

		confirm.setText("newpass1");
		c.findViewById(R.id.btnSubmitChanePss).performClick();
		// With matching new passwords but a wrong old one, the server's refusal comes back as
		// password_not_changed.
		idleUntil(() -> c.getString(R.string.password_not_changed).equals(alertMessage()));

		old.setText("secret1");
		c.findViewById(R.id.btnSubmitChanePss).performClick();
		idleUntil(() -> c.getString(R.string.password_changed).equals(alertMessage()));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(c.isFinishing());
		// Logging in with the new password returns the same account id.
		assertEquals(json.getString("id"), new JSONObject(post("action", "login", "username", user.getUserName(), "password", "newpass1")).getString("id"));
	}

	/** The completion step (username asked for) registers the account with the chosen name and logs it in. */
	@Test
	public void completionStepChoosesUsernameAndLogsIn() throws Exception {
		String name = unique("cs");
		// With profilepic holding a file name and an empty username, the screen asks for a
		// username.
		JSONObject data = new JSONObject().put("profilepic", "pic.jpg").put("gender", "m").put("username", "")
				.put("email", name + "@mail.example").put("password", "").put("dob", "01/05/1990")
				.put("fbuserid", "fb" + name);
		Intent intent = new Intent().putExtra("data", new JSONObject().put("data", data).toString());
		SignupCreateUserNameActivity s = Robolectric.buildActivity(SignupCreateUserNameActivity.class, intent).setup().get();
		s.findViewById(R.id.submitUserName).performClick();
		// Submitting without a name is refused locally.
		assertEquals(s.getString(R.string.enter_user_name), alertMessage());
		s.userName.setText(name);
		// Typing alone starts the availability check here, with no focus change needed.
		idleUntil(() -> s.userNameStatus.getVisibility() == View.VISIBLE);
		assertIcon(R.drawable.ic_action_navigation_accept_signup, s.userNameStatus);
		s.findViewById(R.id.submitUserName).performClick();
		idleUntil(() -> s.isFinishing());
		assertEquals(name, Common.getCurrentUser(s).getUserName());

		// the photo step: the picture goes through the crop screen, then to the server with the account
		Robolectric.setupContentProvider(UploadTest.Gallery.class, "media");
		// A fresh name, e-mail and fbuserid keep the second account apart from the first, and
		// profilepic "0" turns the screen to the photo step.
		UploadTest.Gallery.path = UploadTest.picture(60, 60);
		String other = unique("cp");
		data.put("profilepic", "0").put("username", other).put("email", other + "@mail.example").put("fbuserid", "fb" + other);
		// The same intent object is reused with its "data" extra replaced.
		intent.putExtra("data", new JSONObject().put("data", data).toString());
		SignupCreateUserNameActivity p = UploadTest.start(SignupCreateUserNameActivity.class, intent);
		p.findViewById(R.id.submitProfilePic).performClick();
		// Submitting with no photo gives this alert, leading space included.
		assertEquals(" Please add your photo", alertMessage());
		p.findViewById(R.id.profilePic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(p).receiveResult(UploadTest.forResult(p), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		Intent crop = UploadTest.forResult(p);
		assertEquals(UploadTest.Gallery.path, crop.getStringExtra("image-path"));
		// Here the crop result is made by hand, passing the gallery path back as image-path.
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", UploadTest.Gallery.path));
		p.findViewById(R.id.submitProfilePic).performClick();
		idleUntil(() -> p.isFinishing());
		assertEquals(other, Common.getCurrentUser(p).getUserName());
		// The registered user comes back with a non-empty image URL.
		assertFalse(Common.getCurrentUser(p).getImageUrl().isEmpty());
	}

	/** The Facebook button: a new account with a picture picks a username, one without adds a photo; the first logs in again. */
	@Test
	public void facebookButtonFinishesEitherStepThenLogsIn() throws Exception {
		String name = unique("fb"), other = unique("fp");
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		// picture set to true leads to the username step, with its container shown.
		SignupCreateUserNameActivity s = UploadTest.start(SignupCreateUserNameActivity.class, facebook(a, name, true));
		assertEquals(View.VISIBLE, s.userNameContainer.getVisibility());
		s.userName.setText(name);
		s.findViewById(R.id.submitUserName).performClick();
		idleUntil(() -> s.isFinishing());
		User user = Common.getCurrentUser(s);
		assertEquals(name, user.getUserName());
		// The stored user carries an fbuserid longer than one character.
		assertTrue(user.getFbUserId().length() > 1);

		SignupCreateUserNameActivity p = UploadTest.start(SignupCreateUserNameActivity.class, facebook(a, other, false));
		// picture set to false leads to the photo step, and setting imagePath skips the picker.
		assertEquals(View.VISIBLE, p.profilePicContainer.getVisibility());
		p.imagePath = UploadTest.picture(60, 60);
		p.findViewById(R.id.submitProfilePic).performClick();
		idleUntil(() -> p.isFinishing());
		assertEquals(other, Common.getCurrentUser(p).getUserName());

		// After logout, the first name signs in again. No screen starts (null), the sign-up screen
		// closes, and the first user is current once more.
		Common.logoutCurrentUser(a);
		assertNull(facebook(a, name, true));
		assertTrue(a.isFinishing());
		assertEquals(user.getUserId(), Common.getCurrentUser(a).getUserId());
	}

	/** Fills the Facebook sign-in's form for this name and gives the screen it starts (null when it logs in). */
	static Intent facebook(SignupActivity a, String name, boolean picture) throws Exception {
		a.findViewById(R.id.login_facebook).performClick();
		// The dialog's form holds four EditTexts, filled by child index with name, e-mail, "f" and
		// the date text, followed by the picture CheckBox.
		ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		String[] values = { name, name + "@mail.example", "f", "01/05/1990" };
		for (int i = 0; i < values.length; i++)
			((android.widget.EditText) form.getChildAt(i)).setText(values[i]);
		((CheckBox) form.getChildAt(values.length)).setChecked(picture);
		press(AlertDialog.BUTTON_POSITIVE);
		// The wait ends when the login button is enabled again. getNextStartedActivity then gives
		// the next screen, or null when the sign-in logged in directly.
		idleUntil(() -> a.loginLogin.isEnabled());
		return shadowOf(a).getNextStartedActivity();
	}

	/** Presses a button of the alert on screen (its listener runs from the main looper). */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// One idle of the main looper lets whatever the click posted run before the caller checks
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertIcon(int res, ImageView view) {
		// Compares the resource id the drawable was made from, as recorded by Robolectric's
		// shadow.
		assertEquals(res, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert exists or it was dismissed, so callers write
		// expected.equals(alertMessage()) to cope with null.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Signs an account up on the server (password secret1), activated or not, and gives its user object. */
	static JSONObject account(boolean active) throws Exception {
		// Posts the sign-up pairs straight to API, with "profilepic" as the second argument where
		// post passes null. When active is set, the account is then activated through HOST's
		// activate path.
		String name = unique("ac");
		JSONObject reply = new JSONObject(StandInCalls.post(API, "profilepic", "action", "authenticate", "username", name,
				"email", name + "@mail.example", "password", "secret1", "gender", "male", "dob", "01/05/1990", "type", "1"));
		if (active)
			get("/activate?username=" + name);
		// The reply's "data" object holds the username, email and id that the tests read.
		return reply.getJSONObject("data");
	}

	static String post(String... pairs) throws Exception {
		// The reply is trimmed so it can be compared with plain words such as "no" and "fail".
		return StandInCalls.post(API, null, pairs).trim();
	}

	static String get(String path) throws Exception {
		return read(new URL(HOST + path).openStream());
	}

	static String read(InputStream in) throws Exception {
		try (InputStream i = in) {
			// The whole body is decoded as UTF-8 and trimmed, and try-with-resources closes the
			// stream even when reading fails.
			return new String(i.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** The completion's photo step on a phone with its storage mounted (the state comes as the phone's own string): the gallery opens on that storage. */
	@Test
	public void photoStepOpensTheGalleryOfMountedStorage() throws Exception {
		// new String gives an object equal in content to Environment.MEDIA_MOUNTED but not the
		// same instance, so the screen passes only if it compares the state's text.
		ShadowEnvironment.setExternalStorageState(new String("mounted"));
		// profilepic "0" brings up the photo step.
		JSONObject data = new JSONObject().put("profilepic", "0").put("gender", "f");
		Intent intent = new Intent().putExtra("data", new JSONObject().put("data", data).toString());
		SignupCreateUserNameActivity p = UploadTest.start(SignupCreateUserNameActivity.class, intent);
		p.findViewById(R.id.profilePic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Picking from the gallery must ask for the external images' content URI.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, UploadTest.forResult(p).getData());
	}
}
