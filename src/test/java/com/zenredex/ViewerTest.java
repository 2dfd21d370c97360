/*
 * Drives ShowImageBaseActivity, built with the extras the feed sends, and checks both its screen
 * and what the server records afterwards. Each test signs up a fresh user, uploads its own
 * pictures into CATEGORY and reads them back through feed, so the list it opens holds the newest
 * uploads. Server state is read with list, which posts an action through WebServiceSocket and
 * parses the reply with the viewer's own parser. idleUntil waits for the replies the viewer posts
 * to the main looper.
 */
package com.zenredex;

import static com.zenredex.TestSupport.idleUntil;
import static com.zenredex.TestSupport.unique;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sphinx.lolpics.R;
import com.zenredex.activities.MainPageActivity;
import com.zenredex.activities.MyProfileActivity;
import com.zenredex.activities.ReportImageActivity;
import com.zenredex.activities.ReportImageReasonActivity;
import com.zenredex.activities.ShowImageBaseActivity;
import com.zenredex.activities.ShowImageBaseFragment;
import com.zenredex.activities.SignupActivity;
import com.zenredex.util.Category;
import com.zenredex.util.DatabaseAdapter;
import com.zenredex.util.Image;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;

import pl.droidsonroids.gif.GifDrawable;

/** The image viewer as the feed opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * Every upload and feed query uses this category, and open passes a Category with the same id.
	 */
	static final String CATEGORY = "3";

	Context app;
	User user;

	/**
	 * Runs before each test. It waits for the server's port, then signs up a new user who becomes
	 * the current user, so each test starts logged in.
	 */
	@Before
	public void signUp() throws Exception {
		TestSupport.awaitServer();
		app = RuntimeEnvironment.getApplication();
		user = SeedPictures.signUp(app);
	}

	/** Pictures and GIFs show full screen; near the end the viewer loads more of the feed and swipes on. */
	@Test
	public void swipeThroughPicturesAndGifsLoadingMore() throws Exception {
		// Unique descriptions let the assertions pick these uploads out of data that earlier tests
		// left on the server.
		String first = unique("first "), gif = unique("gif "), last = unique("last ");
		SeedPictures.upload(app, user, CATEGORY, first, 0xFF2266AA);
		uploadGif(gif);
		SeedPictures.upload(app, user, CATEGORY, last, 0xFFAA6622);
		// The feed lists newest first. The uploads first, gif, last come back as last, gif, first,
		// so the list below is [last, gif] and position 1 opens the GIF.
		ArrayList<Image> page = feed();
		assertEquals(last, page.get(0).getDescription());
		ArrayList<Image> list = new ArrayList<Image>(page.subList(0, 2));

		ShowImageBaseActivity a = open(list, 1, "MainPageActivity");
		assertEquals(gif, ((TextView) a.findViewById(R.id.content_info_title)).getText().toString());
		// Opening at the end of a two-picture list makes the viewer fetch more of the feed, and
		// index 2 must then be the first upload.
		idleUntil(() -> a.imageList.size() > 2);
		assertEquals(first, a.imageList.get(2).getDescription());
		// page returns null until the pager has made the fragment, hence the null check inside the
		// wait.
		idleUntil(() -> page(a, 1) != null && page(a, 1).nativeGifView.getDrawable() instanceof GifDrawable);

		a.findViewById(R.id.content_info_by).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(user.getUserId(), profile.getStringExtra("user_id"));
		// Swiping to index 2 reaches the picture that was not in the opening list.
		a.pager.setCurrentItem(2);
		idleUntil(() -> page(a, 2) != null && page(a, 2).ptzImageView.getDrawable() != null);
		assertEquals(first, ((TextView) a.findViewById(R.id.content_info_title)).getText().toString());
		a.finish();
		// On finish, the result intent carries the list as it now stands (three or more pictures)
		// under the same extra that open sent.
		assertEquals(a.imageList, shadowOf(a).getResultIntent().getParcelableArrayListExtra("arraylist_of_images"));
	}

	/** The vote button and a double tap like the picture; the vote survives swiping away and back. */
	@Test
	public void voteAndDoubleTapLike() throws Exception {
		ArrayList<Image> list = uploadTwo();
		ShowImageBaseActivity a = open(list, 0, "MainPageActivity");
		TextView count = (TextView) a.findViewById(R.id.content_vote_count);
		// The count changes at once on the click. The server's voted field catches up later, so it
		// is polled.
		a.findViewById(R.id.content_vote_btn).performClick();
		assertEquals("1", count.getText().toString());
		idleUntil(() -> "1".equals(server(list.get(0).getId()).getVoted()));

		// Swiping away and back must keep the vote, so the next click takes the count back to "0".
		a.pager.setCurrentItem(1);
		a.pager.setCurrentItem(0);
		a.findViewById(R.id.content_vote_btn).performClick();
		assertEquals("0", count.getText().toString());
		idleUntil(() -> "0".equals(server(list.get(0).getId()).getVoted()));

		// A double tap brings up an AlertDialog, and pressing its negative button must store
		// prefAutoNext.
		doubleTap(a.pager);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The key is awaited first because getBoolean's default of true would fail the assertion
		// while the key is still missing.
		idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("prefAutoNext"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefAutoNext", true));
		// The double tap also likes the picture, bringing the count back to 1 and, later, the
		// server's total to 1.
		assertEquals("1", count.getText().toString());
		Image liked = list.get(0);
		idleUntil(() -> "1".equals(server(liked.getId()).getTotal_votes()));
	}

	/** LOL Live, from the main screen's menu, shows the up and down buttons; down after up moves the total by two. */
	@Test
	public void voteUpAndDownOnLive() throws Exception {
		ArrayList<Image> list = uploadTwo();
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// The menu_lol_live item starts the viewer from the main screen. The start can follow
		// background work, so it is awaited.
		shadowOf(main).clickMenuItem(R.id.menu_lol_live);
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent live = shadowOf(main).getNextStartedActivity();
		assertEquals("LOLLive", live.getStringExtra("from_activity"));
		// The viewer is built from that very intent, and its list starts with the newest upload.
		ShowImageBaseActivity a = Robolectric.buildActivity(ShowImageBaseActivity.class, live).setup().get();
		assertEquals(list.get(0), a.imageList.get(0));
		assertEquals(View.VISIBLE, a.voteButtons.getVisibility());
		a.findViewById(R.id.content_vote_up).performClick();
		idleUntil(() -> "1".equals(server(list.get(0).getId()).getVoted()));
		// Down after up shows -1 at once, so the total moves from +1 to -1.
		a.findViewById(R.id.content_vote_down).performClick();
		assertEquals("-1", ((TextView) a.findViewById(R.id.content_vote_count)).getText().toString());
		idleUntil(() -> "-1".equals(server(list.get(0).getId()).getVoted()));
	}

	/** The heart favourites on the server and in the local table, and a second tap undoes both. */
	@Test
	public void favouriteAndUnfavourite() throws Exception {
		ArrayList<Image> list = uploadTwo();
		String id = list.get(0).getId();
		ShowImageBaseActivity a = open(list, 0, "MainPageActivity");
		// The toast text tells which way the tap went. isFavorite changes when the request ends,
		// so it is awaited.
		a.findViewById(R.id.content_favorite_btn).performClick();
		assertEquals("Adding to Favorites...", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> a.isFavorite);
		// Both the local table and the server's list from action 9 must hold the picture.
		assertTrue(DatabaseAdapter.isFavorite(id, app));
		assertTrue(favourites().contains(list.get(0)));

		a.findViewById(R.id.content_favorite_btn).performClick();
		assertEquals("Removing from Favorites...", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> !a.isFavorite);
		assertFalse(DatabaseAdapter.isFavorite(id, app));
		assertFalse(favourites().contains(list.get(0)));
	}

	/** A visitor who is not logged in is sent to sign up, and nothing is voted. */
	@Test
	public void visitorIsSentToSignUp() throws Exception {
		ArrayList<Image> list = uploadTwo();
		// Clearing this preferences file, as StartApp does for a fresh install, leaves the viewer
		// with no logged-in user, as the sign-up starts below show.
		app.getSharedPreferences("LOLPicsReborn", 0).edit().clear().commit();
		ShowImageBaseActivity a = open(list, 0, "MainPageActivity");
		a.findViewById(R.id.content_vote_btn).performClick();
		assertEquals(SignupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.content_favorite_btn).performClick();
		assertEquals(SignupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Neither click reached the server, so the total stays 0.
		assertEquals("0", server(list.get(0).getId()).getTotal_votes());
	}

	/** Share sends the description and a link that carries the picture's id. */
	@Test
	public void shareLink() throws Exception {
		ArrayList<Image> list = uploadTwo();
		ShowImageBaseActivity a = open(list, 1, "MainPageActivity");
		a.findViewById(R.id.content_share_btn).performClick();
		// Share starts a chooser, and the message itself is its EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		String prefix = list.get(1).getDescription() + " - http://pictures.example/v/";
		assertTrue(text, text.startsWith(prefix));
		// After the fixed prefix comes the id in Base64 (flag 0 is DEFAULT). For example, an id
		// "42" would end the text with "NDI=".
		assertEquals(list.get(1).getId(), new String(Base64.decode(text.substring(prefix.length()), 0), "UTF-8"));
	}

	/** Download saves the picture's bytes under "LOL Pics" and counts the download. */
	@Test
	public void saveToGalleryCountsTheDownload() throws Exception {
		// Storage is marked mounted before the click, and the saved file is then looked for under
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ArrayList<Image> list = uploadTwo();
		ShowImageBaseActivity a = open(list, 0, "MainPageActivity");
		a.findViewById(R.id.content_download_btn).performClick();
		idleUntil(() -> "File downloaded".equals(ShadowToast.getTextOfLatestToast()));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "LOL Pics").listFiles();
		assertEquals(1, saved.length);
		// The first four bytes must be the PNG signature, so the saved file holds the uploaded
		// PNG's bytes.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, java.util.Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 4));
		// The server counts the download, checked through action 20.
		assertEquals("1", server(list.get(0).getId()).getNumberofdownload());
	}

	/** Report and bury from the info panel, a reason required; a profile picture can be reported too. */
	@Test
	public void reportAndBury() throws Exception {
		ArrayList<Image> list = uploadTwo();
		ShowImageBaseActivity a = open(list, 0, "MainPageActivity");
		shadowOf(a).clickMenuItem(R.id.menu_info);
		assertEquals(View.VISIBLE, a.findViewById(R.id.content_info).getVisibility());
		a.findViewById(R.id.content_info_report).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		ReportImageActivity report = Robolectric.buildActivity(ReportImageActivity.class, chooser).setup().get();

		report.findViewById(R.id.report_image_report).performClick();
		// An empty reason is refused with an alert, and the reason screen stays open.
		ReportImageReasonActivity reason = reason(report, "");
		assertEquals(app.getString(R.string.please_enter_reason), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(reason.isFinishing());
		((EditText) reason.findViewById(R.id.edtReasonReportImage)).setText("spam");
		shadowOf(reason).clickMenuItem(R.id.menu_next);
		// With a reason typed, Done closes the screen once its work ends.
		idleUntil(reason::isFinishing);

		report.findViewById(R.id.report_image_bury).performClick();
		reason = reason(report, "not funny");
		// A separate variable, because reason is reassigned and the lambda below needs one that is
		// effectively final.
		ReportImageReasonActivity buried = reason;
		idleUntil(buried::isFinishing);
		Intent viewer = shadowOf(buried).getNextStartedActivity();
		assertEquals(ShowImageBaseActivity.class.getName(), viewer.getComponent().getClassName());
		// Burying reopens the viewer with the list minus the buried picture, and the server's feed
		// for this user drops it too.
		ArrayList<Image> left = viewer.getParcelableArrayListExtra("arraylist_of_images");
		assertEquals(list.get(1), left.get(0));
		assertFalse(left.contains(list.get(0)));
		assertFalse(feed().contains(list.get(0)));
		assertTrue(feed().contains(list.get(1)));

		User owner = user;
		// A second user becomes current to report the first user's profile. With from set to
		// "profile", the bury button is hidden and reporting closes both screens.
		SeedPictures.signUp(app);
		ReportImageActivity profile = Robolectric.buildActivity(ReportImageActivity.class, new Intent()
				.putExtra("user", owner).putExtra("from", "profile").putExtra("title", "Report Image")).setup().get();
		assertEquals(View.GONE, profile.findViewById(R.id.report_image_bury).getVisibility());
		profile.findViewById(R.id.report_image_report).performClick();
		ReportImageReasonActivity profileReason = reason(profile, "not me");
		idleUntil(() -> profileReason.isFinishing() && profile.isFinishing());
	}

	/** Starts the reason screen the chooser opened, types the reason and presses Done. */
	static ReportImageReasonActivity reason(Activity chooser, String text) {
		// Consumes the chooser's next started intent, so it must be called right after the click
		// that started the reason screen.
		ReportImageReasonActivity r = Robolectric.buildActivity(ReportImageReasonActivity.class,
				shadowOf(chooser).getNextStartedActivity()).setup().get();
		((EditText) r.findViewById(R.id.edtReasonReportImage)).setText(text);
		shadowOf(r).clickMenuItem(R.id.menu_next);
		return r;
	}

	/** The viewer with the extras the feed sends. */
	static ShowImageBaseActivity open(ArrayList<Image> list, int position, String from) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImageBaseActivity.class);
		intent.putExtra("image", list.get(position));
		intent.putExtra("arraylist_of_images", new ArrayList<Image>(list));
		// The position key carries the source screen's name, for example
		// "positionMainPageActivity" for the calls here.
		intent.putExtra("position" + from, position);
		intent.putExtra("from_activity", from);
		intent.putExtra("selected_cat", new Category(CATEGORY, "0", "Graph World", "4", "", "1"));
		intent.putExtra("feedtype", 1);
		intent.putExtra("mode", 0);
		ShowImageBaseActivity a = Robolectric.buildActivity(ShowImageBaseActivity.class, intent).setup().get();
		// A condition that is true at once runs the main looper exactly once, letting work posted
		// during setup run.
		idleUntil(() -> true);
		return a;
	}

	static ShowImageBaseFragment page(ShowImageBaseActivity a, int index) {
		// Finds the pager's fragment by its currentIndex, not by its place in the fragment list.
		// Returns null while the pager has not created it.
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof ShowImageBaseFragment && ((ShowImageBaseFragment) f).currentIndex == index)
				return (ShowImageBaseFragment) f;
		return null;
	}

	static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		// Down, up, down, up at (100, 100), with event times t, t+60, t+120 and t+180, all sharing
		// the first down's time.
		for (int i = 0; i < actions.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], 100, 100, 0));
	}

	ArrayList<Image> uploadTwo() throws Exception {
		SeedPictures.upload(app, user, CATEGORY, unique("one "), 0xFF44AA44);
		SeedPictures.upload(app, user, CATEGORY, unique("two "), 0xFF4444AA);
		// With newest first, element 0 is the "two" upload and element 1 is the "one" upload.
		return new ArrayList<Image>(feed().subList(0, 2));
	}

	void uploadGif(String description) throws Exception {
		// A 60 by 40 image written as GIF. Only the category and description go with it, and the
		// reply must contain "success".
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		File file = File.createTempFile("seed", ".gif");
		ImageIO.write(image, "gif", file);
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("categoryid", CATEGORY));
		data.add(new BasicNameValuePair("description", description));
		assertTrue(SeedPictures.send(new WebServiceSocket(file.getPath(), "image"), 23, data, false, app).contains("success"));
	}

	/** The category's feed as the current user gets it (action 5). */
	static ArrayList<Image> feed() throws Exception {
		return list(5, "categoryid", CATEGORY, "feedtype", "1", "mode", "0");
	}

	static ArrayList<Image> favourites() throws Exception {
		return list(9);
	}

	/** One picture as the server has it for the current user (action 20). */
	static Image server(String id) throws Exception {
		// get(0) throws if the server returns no picture for the id.
		return list(20, "picture_id", id).get(0);
	}

	static ArrayList<Image> list(int action, String... kv) throws Exception {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("mainapp", "1"));
		// Pairs are read two at a time, and a trailing key without a value is ignored. For
		// example, list(20, "picture_id", "7", "x") sends only mainapp and picture_id.
		for (int i = 0; i + 1 < kv.length; i += 2)
			data.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		// The reply is parsed with the viewer's own getImagesListFromJson, so tests read pictures
		// the way the app does.
		return ShowImageBaseActivity.getImagesListFromJson(SeedPictures.send(new WebServiceSocket(), action, data, true,
				RuntimeEnvironment.getApplication()));
	}
}
