/*
 * Tests the splash's terms prompt and its stored preferences, the web page screen
 * OtherAppsActivity, MainPageActivity's feed with its drawer, paging and menu, and
 * SearchImageActivity. Pictures are seeded through SeedPictures with unique descriptions, so the
 * assertions can pick them out among other data on the server. Asynchronous loads are awaited with
 * idleUntil, polling predicates built on shown, which reads picture descriptions from a list whose
 * rows may include a loader row that is not an Image. The splash tests set or clear the
 * LOLPicsReborn preferences before each splash is built, since those decide whether the terms are
 * asked.
 */
package com.zenredex.activities;

import static com.zenredex.TestSupport.idleUntil;
import static com.zenredex.TestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sphinx.lolpics.R;
import com.zenredex.SeedPictures;
import com.zenredex.TestSupport;
import com.zenredex.util.Category;
import com.zenredex.util.Image;
import com.zenredex.util.User;

/** The splash and its terms, the page screen, the main feed with its drawer, and the picture search. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	/**
	 * Both fields are set afresh for each test in setUp.
	 */
	Context context;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.awaitServer();
		context = RuntimeEnvironment.getApplication();
		// The file name the splash's terms and version values are stored under.
		prefs = context.getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE);
	}

	/** Terms agreed before (even on a new version) and the same version both go straight to the feed. */
	@Test
	public void splashGoesStraightOnWhenAgreedOrSameVersion() {
		// Agreement stored with versionCode 0, which differs from the 2 stored on agreeing, still
		// goes straight to the feed.
		prefs.edit().putBoolean("agreed_to_terms_of_service", true).putInt("versionCode", 0).commit();
		assertStartsFeed(splash());
		// Clearing drops the agreement, but versionCode 2 alone is enough to skip the prompt.
		prefs.edit().clear().putInt("versionCode", 2).commit();
		assertStartsFeed(splash());
		// Going straight on by version does not set the agreement flag.
		assertFalse(prefs.getBoolean("agreed_to_terms_of_service", false));
	}

	/** A first start waits 3 s, then asks: Review opens the terms page, Agree goes on, Back closes the app. */
	@Test
	public void splashAsksForTheTermsOnAFirstStart() {
		prefs.edit().clear().commit();
		SplashActivity splash = splash();
		// Nothing is started before the delay has passed.
		assertNull(shadowOf(splash).getNextStartedActivity());
		AlertDialog dialog = awaitTermsDialog();
		// The negative button is Review; it opens the terms page, and the dialog stays up.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent review = shadowOf(splash).getNextStartedActivity();
		assertEquals(OtherAppsActivity.class.getName(), review.getComponent().getClassName());
		OtherAppsActivity page = Robolectric.buildActivity(OtherAppsActivity.class, review).setup().get();
		assertEquals("http://www.appmaker.example/terms.php", loadedUrl(page));
		assertEquals(context.getString(R.string.terms_of_service), page.getSupportActionBar().getTitle());
		assertTrue(dialog.isShowing());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("agreed_to_terms_of_service", false));
		// Agreeing records 2 as the version code next to the agreement flag.
		assertEquals(2, prefs.getInt("versionCode", 0));
		assertStartsFeed(splash);

		prefs.edit().clear().commit();
		splash = splash();
		// Backing out of the dialog finishes the splash, starts nothing and stores no agreement.
		awaitTermsDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(prefs.getBoolean("agreed_to_terms_of_service", false));
	}

	/** The upload screen sends its pages under another key than Splash and Settings; they open all the same. */
	@Test
	public void pageScreenOpensTheUploadScreensKeyToo() {
		Intent intent = new Intent(context, OtherAppsActivity.class);
		// The extra's name is itself an address-like string; OtherAppsActivity reads the page from
		// it, and the title shows app_name here.
		intent.putExtra("http://www.pics-api.example/lolpics/api/getDataV8.php?", "http://www.pics-api.example/privacypolicy.html");
		OtherAppsActivity page = Robolectric.buildActivity(OtherAppsActivity.class, intent).setup().get();
		assertEquals("http://www.pics-api.example/privacypolicy.html", loadedUrl(page));
		assertEquals(context.getString(R.string.app_name), page.getSupportActionBar().getTitle());
	}

	/** Uploaded pictures show in the feed; the drawer picks the feed type and then a category; a tap opens the viewer on that feed. */
	@Test
	public void feedShowsUploadedPicturesByFeedTypeAndCategory() throws Exception {
		User user = SeedPictures.signUp(context);
		String meme = unique("meme "), graph = unique("graph ");
		// Two pictures in categories 1 and 3, so category filtering can be told apart.
		SeedPictures.upload(context, user, "1", meme, 0xFFCC3333);
		SeedPictures.upload(context, user, "3", graph, 0xFF33CC33);

		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		ListView feed = (ListView) main.findViewById(R.id.listMainPage);
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The drawer's category rows arrive separately from the feed, hence the extra condition
		// that it holds more than 5 rows.
		idleUntil(() -> shown(feed).contains(graph) && shown(feed).contains(meme) && drawer.getCount() > 5);
		// Row 0 is graph, the later upload, so the feed lists the newest first.
		assertEquals(graph, ((TextView) feed.getAdapter().getView(0, null, feed).findViewById(R.id.txtimageNameMainPage)).getText().toString());
		assertEquals(context.getString(R.string.lol_all_pics), rowText(drawer, 5));

		// Drawer row 2 picks feed type 2; its active marker shows while row 1's is hidden.
		drawer.performItemClick(null, 2, 2);
		assertEquals(2, main.feedType);
		assertEquals(View.VISIBLE, drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.category_active).getVisibility());
		assertEquals(View.GONE, drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.category_active).getVisibility());
		idleUntil(() -> shown(feed).contains(meme) && shown(feed).contains(graph));

		int graphRow = 5;
		// Scans from row 5, the all-pictures row, instead of assuming the category's position.
		while (!"Graph World".equals(rowText(drawer, graphRow)))
			graphRow++;
		drawer.performItemClick(null, graphRow, graphRow);
		assertEquals("3", main.selectedCategory.getCategoryId());
		idleUntil(() -> shown(feed).contains(graph));
		assertFalse(shown(feed).contains(meme));
		// Every picture left in the feed must belong to category 3.
		for (int i = 0; i < shown(feed).size(); i++)
			assertEquals("3", ((Image) feed.getAdapter().getItem(i)).getCategoryid());

		feed.performItemClick(null, 0, 0);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(ShowImageBaseActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("MainPageActivity", viewer.getStringExtra("from_activity"));
		// The viewer gets the feed type, category, picture and position, so it can page through
		// the same feed.
		assertEquals(2, viewer.getIntExtra("feedtype", 0));
		assertEquals("3", ((Category) viewer.getParcelableExtra("selected_cat")).getCategoryId());
		assertEquals(graph, ((Image) viewer.getParcelableExtra("image")).getDescription());
		assertEquals(0, viewer.getIntExtra("positionMainPageActivity", -1));

		// following: this new user follows nobody, so the feed is empty and says so
		drawer.performItemClick(null, 3, 3);
		assertEquals(3, main.feedType);
		View empty = main.findViewById(R.id.emptytext);
		idleUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, feed.getCount());
	}

	/** A feed longer than a page shows a loader row; reaching it loads the next page without repeating a picture. */
	@Test
	public void feedLoadsTheNextPageAtItsEnd() throws Exception {
		User user = SeedPictures.signUp(context);
		// 21 pictures in category 30, one more than the 20 the first page shows, so a loader row
		// is appended.
		for (int i = 0; i < 21; i++)
			SeedPictures.upload(context, user, "30", unique("poster "), 0xFF000000 + i * 0x0A0A0A);
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		ListView feed = (ListView) main.findViewById(R.id.listMainPage);
		idleUntil(() -> shown(feed).size() == 20);
		// 20 pictures plus the loader row make a count of 21.
		assertEquals(21, feed.getCount());
		// Selecting row 20 brings the loader row on screen, which loads the next page.
		feed.setSelection(20);
		idleUntil(() -> shown(feed).size() > 20);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < shown(feed).size(); i++) {
			String id = ((Image) feed.getAdapter().getItem(i)).getId();
			// Ids must not repeat between the pages.
			assertFalse(ids.contains(id));
			ids.add(id);
		}
	}

	/** A word finds the pictures whose text holds it, and the viewer pages the same search; an unknown word finds none. */
	@Test
	public void searchFindsUploadedPicturesByWord() throws Exception {
		User user = SeedPictures.signUp(context);
		String word = unique("kw");
		SeedPictures.upload(context, user, "1", "a cat " + word, 0xFF3333CC);
		// The second picture lacks the word, so the search must return exactly one result.
		SeedPictures.upload(context, user, "3", unique("other "), 0xFFCCCC33);

		SearchImageActivity search = Robolectric.buildActivity(SearchImageActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.listSearchImage);
		((EditText) search.findViewById(R.id.search_image_text)).setText(word);
		search.findViewById(R.id.search_image_button).performClick();
		idleUntil(() -> shown(list).size() == 1);
		assertEquals("a cat " + word, shown(list).get(0));

		list.performItemClick(null, 0, 0);
		Intent viewer = shadowOf(search).getNextStartedActivity();
		assertEquals(ShowImageBaseActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("SearchImageActivity", viewer.getStringExtra("from_activity"));
		// The viewer gets the search word so it can page the same search.
		assertEquals(word, viewer.getStringExtra("search_by_word"));
		assertEquals(0, viewer.getIntExtra("positionSearchImageActivity", -1));

		((EditText) search.findViewById(R.id.search_image_text)).setText(unique("none"));
		search.findViewById(R.id.search_image_button).performClick();
		View empty = search.findViewById(R.id.emptytext);
		idleUntil(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, list.getCount());
	}

	/** The main screen's menu is the way to the settings (shown in its fragment_place) and, logged in, to the upload chooser. */
	@Test
	public void menuOpensSettingsInPlaceAndTheUploadChooser() throws Exception {
		// A signed-in user, so the upload menu leads to NoticeActivity.
		SeedPictures.signUp(context);
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_place) instanceof SettingsFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_place).getVisibility());
		// Back pops the settings off (Robolectric's own onBackPressed only finishes the activity)
		main.getFragmentManager().popBackStackImmediate();
		// fragment_place is hidden once the settings fragment is popped.
		assertEquals(View.GONE, main.findViewById(R.id.fragment_place).getVisibility());

		shadowOf(main).clickMenuItem(R.id.menu_upload);
		assertEquals(NoticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	SplashActivity splash() {
		// Builds a new splash, which sees the preferences as they are at this moment.
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	static void assertStartsFeed(SplashActivity splash) {
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MainPageActivity.class.getName(), next.getComponent().getClassName());
		// The extra value is compared exactly as spelled.
		assertEquals("SPASH_ACTIVITY", next.getStringExtra("from"));
		assertTrue(splash.isFinishing());
	}

	static AlertDialog awaitTermsDialog() {
		// Advances the looper clock by 3 s, which runs the delayed prompt; the latest dialog must
		// be showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static String loadedUrl(OtherAppsActivity page) {
		// The last URL the WebView was asked to load.
		return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	static String rowText(ListView drawer, int row) {
		// getView with no recycled view inflates a fresh row to read its category name.
		return ((TextView) drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.category_name)).getText().toString();
	}

	/** The descriptions of the pictures a feed-style list shows, in order (the loader row left out). */
	static List<String> shown(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows past the adapter's own count, and rows whose getItem throws, are both treated
			// as the loader row and skipped.
			Object item = i < list.getAdapter().getCount() ? safeItem(list, i) : null;
			if (item instanceof Image)
				texts.add(((Image) item).getDescription());
		}
		return texts;
	}

	static Object safeItem(ListView list, int i) {
		try {
			return list.getAdapter().getItem(i);
		} catch (IndexOutOfBoundsException loaderRow) {
			return null;
		}
	}

	/** Back from the terms page with the terms still asked, the splash keeps its one dialog. */
	@Test
	public void splashKeepsOneTermsDialogAfterReview() {
		prefs.edit().clear().commit();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		AlertDialog dialog = awaitTermsDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Pause then resume stands in for coming back from the terms page.
		splash.pause().resume();
		// awaitTermsDialog idles another 3 s, so a second delayed prompt would replace the latest
		// dialog and fail assertSame.
		assertSame(dialog, awaitTermsDialog());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertStartsFeed(splash.get());
	}

	/** Offline: a page address with an anchor that fails is tried once without the anchor, not again as it was. */
	@Test
	public void pageFailingAtAnAnchorIsTriedWithoutIt() {
		Intent intent = new Intent(context, OtherAppsActivity.class)
				.putExtra("http://www.pics-api.example/lolpics/api/getDataV8.php?", "http://www.appmaker.example/terms.php#use");
		OtherAppsActivity page = Robolectric.buildActivity(OtherAppsActivity.class, intent).setup().get();
		WebView view = (WebView) page.findViewById(R.id.webview);
		// Calls the client's error callback directly with a host-lookup failure, for the exact
		// address containing the anchor.
		shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
				"http://www.appmaker.example/terms.php#use");
		// The next load must be the same address with the #use anchor cut off.
		assertEquals("http://www.appmaker.example/terms.php", loadedUrl(page));
	}
}
