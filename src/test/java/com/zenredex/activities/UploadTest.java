package com.zenredex.activities;

import static com.zenredex.TestSupport.idleUntil;
import static com.zenredex.TestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sphinx.lolpics.R;
import com.zenredex.TestSupport;
import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.zenredex.widgets.CommandManager;
import com.zenredex.widgets.CropSelectImageView;
import com.zenredex.widgets.CustomImageEditorView;
import com.zenredex.widgets.DrawingPath;
import com.zenredex.widgets.LOLPicsCaptionsEditor;
import com.zenredex.widgets.LinesRestrictedTextView;
import com.zenredex.widgets.ModifiedTextHelperView;

/** Create and upload: from NoticeActivity's buttons through the editors to the picture in the server's feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
	static final String API = "http://www.pics-api.example/lolpics/api/getDataV8.php";
	static final int GIFS = 90, POSTERS = 30, MEMES = 1, GRAPHS = 3;

	/** The phone's gallery: whatever is picked is the file at PATH. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { path });
			return c;
		}
		@Override public String getType(Uri uri) { return "image/*"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	User user;

	@Before
	public void setUp() throws Exception {
		TestSupport.awaitServer();
		Robolectric.setupContentProvider(Gallery.class, "media");
		String name = unique("up");
		JSONObject data = new JSONObject(post("action", "authenticate", "fbuserid", "fb" + name, "username", name,
				"email", name + "@mail.example", "profilepic", "pic.jpg")).getJSONObject("data");
		user = new User(data.getString("id"), name, data.getString("email"), "", "1", "fb" + name);
		Common.setCurrentUser(RuntimeEnvironment.getApplication(), user);
	}

	/** A meme with a caption and two WIN stamps, the first red, goes from the meme button to the Meme World feed; it saves on black bands too. */
	@Test
	public void memeGoesFromTheMemeButtonToTheFeed() throws Exception {
		Intent rotate = pick(R.id.upload_meme, picture(300, 200));
		assertEquals(0, rotate.getIntExtra("action", -1));
		CreateMemeActivity meme = start(CreateMemeActivity.class, next(start(RotateImageActivity.class, rotate)));
		meme.findViewById(R.id.add_text_button).performClick();
		String text = unique("meme ");
		((EditText) meme.findViewById(R.id.text_edittext)).setText(text);

		meme.findViewById(R.id.add_stamp_button).performClick();
		Intent pickStamp = forResult(meme);
		SelectorActivity selector = start(SelectorActivity.class, pickStamp);
		ListView list = (ListView) selector.findViewById(R.id.selector_list);
		assertEquals(4, list.getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		Intent chosen = shadowOf(selector).getResultIntent();
		assertEquals("WIN", chosen.getStringExtra("EXTRA_SELECTED_ITEM"));
		assertEquals(1, chosen.getIntExtra("EXTRA_SELECTED_ITEM_POSITION", -1));
		shadowOf(meme).receiveResult(pickStamp, Activity.RESULT_OK, chosen);
		ModifiedTextHelperView stamp = ModifiedTextHelperView.getCurrentFocus();
		assertEquals("WIN", ((TextView) stamp.getChildAt(0)).getText().toString());
		// the stamp's colour button opens the colour picker; red is taken
		stamp.findViewWithTag("colorButton").performClick();
		AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup sliders = (ViewGroup) shadowOf(colours).getView();
		((SeekBar) sliders.getChildAt(2)).setProgress(0);
		((SeekBar) sliders.getChildAt(3)).setProgress(0);
		colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.RED, ((TextView) stamp.getChildAt(0)).getCurrentTextColor());
		meme.findViewById(R.id.add_stamp_button).performClick();
		shadowOf(meme).receiveResult(forResult(meme), Activity.RESULT_OK, chosen);

		meme.findViewById(R.id.next_button).performClick();
		Intent preview = awaitStarted(meme);
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertPictureShown(preview.getStringExtra("lol_image_path"), Color.BLUE);
		// neither stamp's edit handles were saved into the meme
		for (String handle : new String[] { "removeButton", "colorButton", "resizeImageView", "moveImageView" })
			assertEquals(handle, View.GONE, stamp.findViewWithTag(handle).getVisibility());
		// saved again with the text on black bands, above and below the picture
		meme.findViewById(R.id.font_off).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		meme.findViewById(R.id.next_button).performClick();
		Bitmap banded = decode(awaitStarted(meme).getStringExtra("lol_image_path"));
		assertColour(Color.BLACK, banded.getPixel(banded.getWidth() / 2, 1));
		assertColour(Color.BLUE, banded.getPixel(banded.getWidth() / 2, banded.getHeight() / 2));
		UploadPicActivity upload = start(UploadPicActivity.class, next(start(PreviewActivity.class, preview)));
		awaitCategories(upload);
		assertEquals(text, field(upload, R.id.description_edittext));
		assertEquals(upload.getString(R.string.meme_world), field(upload, R.id.select_category_button));
		agreeAndUpload(upload, R.string.picture_submitted);
		assertInFeed(MEMES, text, "N");
	}

	/** A caption picture goes from the caption button to the feed, in the category picked in the dialog. */
	@Test
	public void captionGoesFromTheCaptionButtonToTheFeed() throws Exception {
		Intent rotate = pick(R.id.upload_caption, picture(200, 300));
		assertEquals(420, rotate.getIntExtra("action", -1));
		CreateCaptionActivity caption = start(CreateCaptionActivity.class, next(start(RotateImageActivity.class, rotate)));
		String text = unique("caption ");
		((LOLPicsCaptionsEditor) caption.findViewById(R.id.editor)).captionText.setText(text);
		shadowOf(caption).clickMenuItem(R.id.menu_next);
		Intent preview = awaitStarted(caption);
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(777, preview.getIntExtra("action", -1));
		UploadPicActivity upload = start(UploadPicActivity.class, next(start(PreviewActivity.class, preview)));
		awaitCategories(upload);
		assertEquals(text, field(upload, R.id.description_edittext));
		chooseCategory(upload, "Graph World");
		agreeAndUpload(upload, R.string.picture_submitted);
		assertInFeed(GRAPHS, text, "N");
	}

	/** A poster on a green background goes from the poster button through the editor, a turn, and upload as a Motivational Poster. */
	@Test
	public void posterGoesFromTheEditorToTheFeed() throws Exception {
		Intent rotate = pick(R.id.upload_poster, picture(300, 200));
		assertEquals(Common.MOTIVATIONAL_POSTER, rotate.getIntExtra("action", -1));
		Intent edit = next(start(RotateImageActivity.class, rotate));
		assertEquals(MotivationalPostersActivity.class.getName(), edit.getComponent().getClassName());
		MotivationalPostersActivity poster = start(MotivationalPostersActivity.class, edit);
		// neither the turn screen nor the editor holds the picture open once it is shown
		assertEquals(0, openHandles(Gallery.path));
		assertEquals(0, openHandles(edit.getStringExtra("lol_image_path")));
		String title = unique("poster ");
		poster.titleText.setText(title);
		poster.findViewById(R.id.change_bg_button).performClick();
		AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup sliders = (ViewGroup) shadowOf(colours).getView();
		((SeekBar) sliders.getChildAt(1)).setProgress(0);
		((SeekBar) sliders.getChildAt(3)).setProgress(0);
		colours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		poster.findViewById(R.id.next_button).performClick();
		Intent back = awaitStarted(poster);
		assertEquals(title, back.getStringExtra("description"));
		assertEquals(0, openHandles(back.getStringExtra("lol_image_path")));
		Bitmap made = decode(back.getStringExtra("lol_image_path"));
		assertColour(Color.GREEN, made.getPixel(2, made.getHeight() / 2));
		assertPictureShown(back.getStringExtra("lol_image_path"), Color.BLUE);

		Intent toUpload = next(start(RotateImageActivity.class, back));
		assertEquals(UploadPicActivity.class.getName(), toUpload.getComponent().getClassName());
		UploadPicActivity upload = start(UploadPicActivity.class, toUpload);
		awaitCategories(upload);
		assertEquals(upload.getString(R.string.lol_motivational_poster), field(upload, R.id.select_category_button));
		agreeAndUpload(upload, R.string.picture_submitted);
		assertInFeed(POSTERS, title, "N");
	}

	/** A picture is refused without a description, a category or the agreement, then goes up R-rated. */
	@Test
	public void pictureIsRefusedUntilEverythingIsGivenThenGoesUpRated() throws Exception {
		Intent rotate = pick(R.id.upload_image, picture(200, 200));
		assertEquals(-1, rotate.getIntExtra("action", 0));
		Intent toUpload = next(start(RotateImageActivity.class, rotate));
		assertEquals(UploadPicActivity.class.getName(), toUpload.getComponent().getClassName());
		UploadPicActivity upload = start(UploadPicActivity.class, toUpload);
		awaitCategories(upload);
		assertRefused(upload, R.string.enter_description);
		String text = unique("pic ");
		((EditText) upload.findViewById(R.id.description_edittext)).setText(text);
		assertRefused(upload, R.string.please_select_category);
		chooseCategory(upload, "Meme World");
		assertRefused(upload, R.string.please_accept_terms_condition_message);
		upload.findViewById(R.id.r_rated_checkbox).performClick();
		agreeAndUpload(upload, R.string.r_rated_msg_picture_submitted);
		assertInFeed(MEMES, text, "Y");
	}

	/** A GIF goes straight to upload, as a LOL Gif, with no caption or watermark offer. */
	@Test
	public void gifGoesFromTheGifButtonToTheFeed() throws Exception {
		File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), unique("g") + ".gif");
		try (OutputStream out = new FileOutputStream(gif)) {
			out.write(new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';' });
		}
		Intent toUpload = pick(R.id.upload_gif, gif.getPath());
		assertEquals(UploadPicActivity.class.getName(), toUpload.getComponent().getClassName());
		assertEquals(Common.NEW_GIF, toUpload.getIntExtra("action", -1));
		UploadPicActivity upload = start(UploadPicActivity.class, toUpload);
		awaitCategories(upload);
		assertEquals(View.GONE, upload.findViewById(R.id.caption_container).getVisibility());
		assertEquals("LOL Gifs", field(upload, R.id.select_category_button));
		String text = unique("gif ");
		((EditText) upload.findViewById(R.id.description_edittext)).setText(text);
		agreeAndUpload(upload, R.string.picture_submitted);
		JSONObject row = assertInFeed(GIFS, text, "N");
		assertEquals("gif", row.getString("content_type"));
	}

	/** The rotate screen for a result (the sign-up picture): turned a quarter, a wide picture comes back tall. */
	@Test
	public void rotateForResultReturnsTheTurnedCroppedPicture() throws Exception {
		String wide = picture(300, 150);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), RotateImageActivity.class)
				.putExtra("image-path", wide).putExtra("scale", true);
		RotateImageActivity rotate = start(RotateImageActivity.class, in);
		rotate.findViewById(R.id.rotate_right_button).performClick();
		shadowOf(rotate).clickMenuItem(R.id.menu_next);
		assertTrue(rotate.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());
		String out = shadowOf(rotate).getResultIntent().getStringExtra("image-path");
		assertFalse(wide.equals(out));
		Bitmap b = decode(out);
		assertTrue(b.getWidth() + "x" + b.getHeight(), b.getHeight() > b.getWidth());
		assertTrue(b.getWidth() < 150);
	}

	// ------------------------------------------------------------------ steps

	/** A picture: blue, with a black square in its top left corner (to tell turns apart). */
	static String picture(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				b.setPixel(x, y, Color.BLACK);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), unique("p") + ".jpg");
		try (OutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f.getPath();
	}

	/** Taps an upload button of a new NoticeActivity, picks the file in the gallery, and gives the screen it opens. */
	Intent pick(int button, String path) {
		NoticeActivity notice = start(NoticeActivity.class, null);
		Gallery.path = path;
		notice.findViewById(button).performClick();
		return answerPick(notice);
	}

	Intent answerPick(NoticeActivity notice) {
		Intent pick = forResult(notice);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(notice).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent next = shadowOf(notice).getNextStartedActivity();
		assertEquals(user.getUserId(), ((User) next.getParcelableExtra("user")).getUserId());
		assertEquals(Gallery.path, next.getStringExtra("lol_image_path"));
		return next;
	}

	/** What the activity started for a result (taken off the list of started activities too). */
	static Intent forResult(Activity a) {
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(intent, shadowOf(a).getNextStartedActivity());
		return intent;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the screen's "next" menu item and gives what it starts. */
	static Intent next(Activity a) {
		shadowOf(a).clickMenuItem(R.id.menu_next);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	/** Waits for a save on a background thread to start the next screen. */
	static Intent awaitStarted(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// the caption editor saves after a delay
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				next[0] = shadowOf(a).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** The saved picture shows the picked one, at least half the screen wide and high, in its middle (not an empty image view). */
	static void assertPictureShown(String path, int colour) throws Exception {
		Bitmap b = decode(path);
		int half = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels / 2;
		assertTrue(b.getWidth() + "x" + b.getHeight(), Math.min(b.getWidth(), b.getHeight()) >= half);
		assertColour(colour, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	/** How many of this process's open files are the file at path. */
	static int openHandles(String path) throws Exception {
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(new File(path).getCanonicalPath()))
				n++;
		return n;
	}

	static Bitmap decode(String path) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			Bitmap b = BitmapFactory.decodeStream(in);
			assertNotNull(path, b);
			return b;
		}
	}

	static void assertColour(int expected, int actual) {
		int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual));
		assertTrue(Integer.toHexString(actual), d < 60 && Color.alpha(actual) == 255);
	}

	static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void awaitCategories(final UploadPicActivity upload) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !field(upload, R.id.select_category_button).startsWith("Loading");
			}
		});
	}

	static void chooseCategory(UploadPicActivity upload, String name) {
		upload.findViewById(R.id.select_category_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i)))
				shadowOf(dialog).clickOnItem(i);
		assertEquals(name, field(upload, R.id.select_category_button));
	}

	static void assertRefused(UploadPicActivity upload, int message) {
		shadowOf(upload).clickMenuItem(R.id.menu_next);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(upload.getString(message), shadowOf(alert).getMessage().toString());
		alert.dismiss();
		shadowOf(upload).getNextStartedActivity();
	}

	/** Ticks the agreement, sends, and answers the server's "submitted" message, which returns to the main page. */
	static void agreeAndUpload(final UploadPicActivity upload, int message) throws Exception {
		upload.findViewById(R.id.agreement_checkbox).performClick();
		shadowOf(upload).clickMenuItem(R.id.menu_next);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && !(d instanceof ProgressDialog);
			}
		});
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(upload.getString(message), shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainPageActivity.class.getName(),
				shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
		assertTrue(upload.isFinishing());
	}

	/** The picture is at the top of its category's feed, from this test's user, with the given R-rated flag. */
	JSONObject assertInFeed(int category, String description, String rated) throws Exception {
		JSONObject answer = new JSONObject(post("action", "feed", "categoryid", "" + category, "feedtype", "2",
				"userid", "0", "shown_ids", ""));
		JSONObject row = answer.getJSONArray("data").getJSONObject(0);
		assertEquals(description, row.getString("description"));
		assertEquals(user.getUserId(), row.getString("userid"));
		assertEquals(rated, row.getString("r_rated"));
		return row;
	}

	static String post(String... pairs) throws Exception {
		return StandInCalls.post(API, null, pairs);
	}

	/** A GIF the gallery holds no file for opens the upload screen, which asks for a photo. */
	@Test
	public void gifWithoutAFileOpensAnUploadScreenThatAsksForOne() throws Exception {
		UploadPicActivity upload = start(UploadPicActivity.class, pick(R.id.upload_gif, null));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(upload).clickMenuItem(R.id.menu_next);
		assertEquals(upload.getString(R.string.please_add_your_photo), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** Add text again, with the bottom position checked, edits the bottom caption and keeps the top one. */
	@Test
	public void memeAddTextAgainEditsTheCheckedCaption() throws Exception {
		CreateMemeActivity meme = start(CreateMemeActivity.class,
				next(start(RotateImageActivity.class, pick(R.id.upload_meme, picture(300, 200)))));
		EditText field = (EditText) meme.findViewById(R.id.text_edittext);
		meme.findViewById(R.id.add_text_button).performClick();
		field.setText("top words");
		meme.findViewById(R.id.bottom_radiobutton).performClick();
		field.setText("bottom words");
		meme.findViewById(R.id.add_text_button).performClick();
		assertEquals("bottom words", field.getText().toString());
		CustomImageEditorView editor = (CustomImageEditorView) meme.findViewById(R.id.image_editor_layout);
		assertEquals("top words", editor.getTopText().toString());
		assertEquals("bottom words", editor.getBottomText().toString());
	}

	/** The crop frame stays as the user leaves it: dragged smaller over a turn, pinched narrow by two fingers and still cropping, and turned with the view. */
	@Test
	public void cropFrameStaysAsTheUserLeavesIt() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), RotateImageActivity.class)
				.putExtra("image-path", picture(300, 150)).putExtra("scale", true);
		RotateImageActivity rotate = start(RotateImageActivity.class, in);
		CropSelectImageView crop = (CropSelectImageView) rotate.findViewById(R.id.crop_image_view);
		int w = crop.getWidth(), h = crop.getHeight();
		// the screen draws its default frame (a phone draws it; the runner draws nothing itself)
		Canvas screen = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		crop.draw(screen);
		Rect frame = new Rect(crop.getOnScreenCroppingRect());
		// one finger drags the bottom right corner 40 px in; the frame stays so over a turn
		touch(crop, MotionEvent.ACTION_DOWN, frame.right, frame.bottom);
		frame.right -= 40;
		frame.bottom -= 40;
		touch(crop, MotionEvent.ACTION_MOVE, frame.right, frame.bottom);
		touch(crop, MotionEvent.ACTION_UP, frame.right, frame.bottom);
		rotate.findViewById(R.id.rotate_right_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		crop.draw(screen);
		assertEquals(frame, crop.getOnScreenCroppingRect());

		// two fingers on opposite corners; the first comes within 10 px of the second's side
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x = frame.right - 10;
		touch(crop, MotionEvent.ACTION_DOWN, frame.left, frame.top);
		touch(crop, MotionEvent.ACTION_POINTER_DOWN | second, frame.left, frame.top, frame.right, frame.bottom);
		touch(crop, MotionEvent.ACTION_MOVE, x, frame.top, frame.right, frame.bottom);
		touch(crop, MotionEvent.ACTION_POINTER_UP | second, x, frame.top, frame.right, frame.bottom);
		touch(crop, MotionEvent.ACTION_UP, x, frame.top);
		shadowOf(rotate).clickMenuItem(R.id.menu_next);
		assertEquals(Activity.RESULT_OK, shadowOf(rotate).getResultCode());

		// the view's own quarter turn, for a screen turned with the phone, keeps the frame's shape
		crop.setCropRegion(new Rect(0, 0, w / 2, h / 4));
		crop.rotate(w, h, h, w);
		assertEquals(new Rect(h - h / 4, 0, h, w / 2), crop.getOnScreenCroppingRect());
	}

	/** A caption of seven lines that fits its box keeps its size, and on black bands its band is as high as the text. */
	@Test
	public void memeCaptionKeepsItsSizeAndBandsFitIt() throws Exception {
		CreateMemeActivity meme = start(CreateMemeActivity.class,
				next(start(RotateImageActivity.class, pick(R.id.upload_meme, picture(300, 200)))));
		shadowOf(Looper.getMainLooper()).idle();
		TextView top = ((CustomImageEditorView) meme.findViewById(R.id.image_editor_layout)).mTopTextView;
		float size = top.getTextSize();
		meme.findViewById(R.id.add_text_button).performClick();
		((EditText) meme.findViewById(R.id.text_edittext)).setText("one\ntwo\nthree\nfour\nfive\nsix\nseven");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(top.getLayout().getHeight() + " in " + top.getHeight(), top.getLayout().getHeight() < top.getHeight());
		assertEquals(size, top.getTextSize(), 0);
		meme.findViewById(R.id.font_off).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(top.getLayout().getHeight() + top.getPaddingTop() + top.getPaddingBottom(), top.getHeight());
	}

	/** The strokes of the drawing image view: undone ones come back on redo, closed groups and an open one alike. */
	@Test
	public void undoneStrokesComeBackOnRedo() throws Exception {
		CommandManager strokes = new CommandManager();
		strokes.addCommand(line(5));
		strokes.addToStack();
		strokes.addCommand(line(15));
		strokes.addToStack();
		strokes.undo();
		strokes.redo();
		strokes.addCommand(line(25));
		strokes.undo();
		strokes.redo();
		Bitmap b = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		strokes.executeAll(new Canvas(b));
		for (int y : new int[] { 5, 15, 25 })
			assertColour(Color.BLACK, b.getPixel(10, y));
	}

	/** A text view held to its lines, once taken off a screen, is left alone by that screen's later layouts. */
	@Test
	public void removedLinesRestrictedTextIsLeftAlone() {
		NoticeActivity notice = start(NoticeActivity.class, null);
		ViewGroup content = (ViewGroup) notice.findViewById(android.R.id.content);
		LinesRestrictedTextView text = new LinesRestrictedTextView(notice);
		content.addView(text);
		shadowOf(Looper.getMainLooper()).idle();
		content.removeView(text);
		text.setText("two\nlines");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("two\nlines", text.getText().toString());
	}

	static DrawingPath line(int y) {
		Path path = new Path();
		path.moveTo(0, y);
		path.lineTo(30, y);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		return new DrawingPath(path, paint);
	}

	/** A touch on the view with one pointer per x, y pair. */
	static void touch(View v, int action, int... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** Given a second tall picture after laying out a first, the caption editor sizes the second. */
	@Test
	public void captionEditorSizesASecondTallPicture() throws Exception {
		CreateCaptionActivity caption = start(CreateCaptionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CreateCaptionActivity.class).putExtra("lol_image_path", picture(200, 600)));
		shadowOf(Looper.getMainLooper()).idle();
		LOLPicsCaptionsEditor editor = (LOLPicsCaptionsEditor) caption.findViewById(R.id.editor);
		assertEquals(1, editor.contentSizeType);
		editor.setBitmap(picture(200, 800));
		assertTrue(editor.imageViewHeight > 3 * editor.imageViewWidth);
		assertEquals(editor.imageViewHeight, editor.imageView.getLayoutParams().height);
	}

	/** With setupUI, the meme editor takes a touch on its picture (which hides the keyboard) while nothing has the focus. */
	@Test
	public void memeEditorTakesATouchWithNothingFocused() throws Exception {
		CreateMemeActivity meme = start(CreateMemeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CreateMemeActivity.class).putExtra("lol_image_path", picture(300, 200)));
		CustomImageEditorView ciev = (CustomImageEditorView) meme.findViewById(R.id.image_editor_layout);
		ciev.setupUI(ciev);
		assertEquals(null, meme.getCurrentFocus());
		ciev.getImageView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
}
