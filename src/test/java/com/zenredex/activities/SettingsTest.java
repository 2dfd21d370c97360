/*
 * Tests both settings screens: SettingsFragment shown inside MainPageActivity's fragment_place,
 * and the older SettingsActivity. Each test taps preference rows through the screen's ListView, as
 * a user would, and checks what follows: the next started activity, a toast, an alert dialog, or
 * the state stored on the server. Notification choices are read back with a getuserdetails request
 * and polled with idleUntil, because the test does not wait on the screens' own requests. Logins
 * come from StandInCalls, so the account entries on each screen depend on the order of logIn,
 * pause and resume calls within a test.
 */
package com.zenredex.activities;

import static com.zenredex.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sphinx.lolpics.R;
import com.zenredex.TestSupport;
import com.zenredex.util.Common;
import com.zenredex.util.User;

/** The settings: both settings screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void server() throws Exception {
		// Runs before each test, since every test here builds screens that talk to the server.
		TestSupport.awaitServer();
	}

	/** The main screen's settings entry shows SettingsFragment in its fragment_place. */
	static SettingsFragment openSettings(MainPageActivity main) {
		// Clicking the menu item only schedules the fragment change; idling lets it commit, so the
		// lookup below finds the settings fragment.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		shadowOf(Looper.getMainLooper()).idle();
		// The cast fails the test if anything other than SettingsFragment occupies fragment_place.
		return (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.fragment_place);
	}

	static SettingsFragment openSettings() {
		// setup runs the new activity through create, start, resume and visible before the menu is
		// clicked.
		return openSettings(Robolectric.buildActivity(MainPageActivity.class).setup().get());
	}

	/** Taps the settings row of that key, as a finger on the list would. */
	static void click(ListView list, String key) {
		// Idles first so the list holds the current rows before the adapter is scanned.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter a = list.getAdapter();
		// Rows are found by key, not position, because a visitor's list lacks some entries and the
		// positions shift with login state.
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Going through performItemClick reaches the list's item click listener, which is
				// how a PreferenceScreen dispatches a row tap to its Preference.
				list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached when no row carries the key, for example prefChangePassword on a visitor's
		// screen.
		fail("no row " + key);
	}

	static Intent next(Activity a, Class<?> expected) {
		// Each call takes the next intent off the shadow's queue, so consecutive calls see
		// consecutive starts.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static void assertAccountEntries(PreferenceScreen screen, boolean loggedIn) {
		for (String key : new String[] { "prefChangePassword", "prefFavorite", "prefUpload" })
			assertEquals(key, loggedIn, screen.findPreference(key) != null);
		// prefMyProfile is present in both states; only its title tells a visitor (the "Log in or
		// Sign up" title) from an account.
		assertEquals(loggedIn, !"Log in or Sign up".equals(screen.findPreference("prefMyProfile").getTitle()));
	}

	/** A visitor gets the shorter list; an e-mail account also gets "change password". */
	@Test
	public void visitorGetsTheShorterListAndAnAccountEveryEntry() throws Exception {
		SettingsFragment f = openSettings();
		assertAccountEntries(f.getPreferenceScreen(), false);
		// A visitor tapping Subscribe is sent to sign up.
		click(f.getListView(), "prefSubscribe");
		next(f.getActivity(), SignupActivity.class);
		SettingsActivity old = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertAccountEntries(old.getPreferenceScreen(), false);

		User user = StandInCalls.logIn(RuntimeEnvironment.getApplication());
		// The controller is kept so that main can be paused and resumed around the logout below.
		ActivityController<MainPageActivity> main = Robolectric.buildActivity(MainPageActivity.class).setup();
		f = openSettings(main.get());
		assertAccountEntries(f.getPreferenceScreen(), true);
		click(f.getListView(), "prefChangePassword");
		// The intent must carry the logged-in user, compared by id.
		assertEquals(user.getUserId(), ((User) next(f.getActivity(), ChangePasswordActivity.class).getParcelableExtra("user")).getUserId());
		old = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertAccountEntries(old.getPreferenceScreen(), true);

		// My Profile's "Log out", then back to the same settings: the guest list again
		click(f.getListView(), "prefMyProfile");
		Intent profile = next(f.getActivity(), MyProfileActivity.class);
		// Pausing before the logout and resuming after it mirrors leaving for the profile screen
		// and coming back.
		main.pause();
		Robolectric.buildActivity(MyProfileActivity.class, profile).setup().get().findViewById(R.id.profile_logout).performClick();
		main.resume();
		// The same fragment instance f is checked, so the guest list must appear without reopening
		// settings.
		assertAccountEntries(f.getPreferenceScreen(), false);
	}

	static JSONObject serverSettings(User user) throws Exception {
		// A null file field sends text parts only; the choices sit under
		// data[0].notification_settings in the reply.
		return new JSONObject(StandInCalls.post(StandInCalls.API, null, "action", "getuserdetails", "userid", user.getUserId()))
				.getJSONArray("data").getJSONObject(0).getJSONObject("notification_settings");
	}

	/** An unticked notification reaches the server as 0, from both screens. */
	@Test
	public void notificationSettingsReachTheServer() throws Exception {
		User user = StandInCalls.logIn(RuntimeEnvironment.getApplication());
		SettingsFragment f = openSettings();
		MainPageActivity main = (MainPageActivity) f.getActivity();
		// This row replaces fragment_place with NotificationsFragment, found by the lookup on the
		// next line.
		click(f.getListView(), "prefNotifications");
		SettingsFragment.NotificationsFragment n = (SettingsFragment.NotificationsFragment) main.getFragmentManager()
				.findFragmentById(R.id.fragment_place);
		click(n.getListView(), "prefDailyReminder");
		// After a single tap the daily reminder must read unticked.
		assertFalse(n.btnDailReminder.isChecked());
		// Back, twice (the platform's Back pops these fragments; Robolectric's only finishes the screen)
		main.getFragmentManager().popBackStackImmediate();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_place) == f);
		// The second pop leaves settings entirely; only after that does the test expect the daily
		// key on the server.
		main.getFragmentManager().popBackStackImmediate();
		// Waits for the key to exist at all before comparing all three values at once.
		idleUntil(() -> serverSettings(user).has("daily"));
		// sorted builds the string in a fixed key order, so the comparison does not depend on
		// JSONObject's key order.
		assertEquals("{\"daily\":\"0\",\"main\":\"1\",\"follow\":\"1\"}", sorted(serverSettings(user)));

		ActivityController<SettingsActivity> old = Robolectric.buildActivity(SettingsActivity.class).setup();
		click(old.get().getListView(), "prefMainFeed");
		// Pausing the older screen comes before polling, and the main value is then expected to
		// reach 0 on the server.
		old.pause();
		idleUntil(() -> serverSettings(user).getString("main").equals("0"));
		assertEquals("{\"daily\":\"0\",\"main\":\"0\",\"follow\":\"1\"}", sorted(serverSettings(user)));
	}

	static String sorted(JSONObject o) throws Exception {
		// getString throws a JSONException if any of the three keys is missing, which fails the
		// test with that key's name.
		return "{\"daily\":\"" + o.getString("daily") + "\",\"main\":\"" + o.getString("main") + "\",\"follow\":\""
				+ o.getString("follow") + "\"}";
	}

	/** Clearing the cache also trims the editors' cache, keeping its newest 40 files. */
	@Test
	public void clearCacheKeepsTheNewestFortyEdits() throws Exception {
		File dir = Common.CACHE_IMAGES_PATH;
		dir.mkdirs();
		// Emptying the directory first makes the count exactly the 45 files created below.
		for (File old : dir.listFiles())
			old.delete();
		for (int i = 0; i < 45; i++) {
			File edit = new File(dir, "edit" + i + ".jpg");
			edit.createNewFile();
			// Each file is stamped one minute (60000 ms) later than the one before, so edit0 is
			// the oldest and edit44 the newest.
			edit.setLastModified(1500000000000L + i * 60000L);
		}
		SettingsFragment f = openSettings();
		click(f.getListView(), "prefClearCache");
		assertEquals(f.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
		// The trim can finish after the toast, so the test polls until 40 files remain.
		idleUntil(() -> dir.list().length == 40);
		for (int i = 0; i < 45; i++)
			assertEquals("edit" + i, i >= 5, new File(dir, "edit" + i + ".jpg").exists());
	}

	/** An info entry opens its page in the in-app web page screen, under the entry's title. */
	@Test
	public void webPageEntryOpensItsPage() throws Exception {
		SettingsFragment f = openSettings();
		click(f.getListView(), "prefPrivacy");
		Intent page = next(f.getActivity(), OtherAppsActivity.class);
		// The page screen is built from the captured intent, so the URL and title it was given can
		// be read back.
		OtherAppsActivity web = Robolectric.buildActivity(OtherAppsActivity.class, page).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webview);
		assertEquals("http://www.appmaker.example/privacypolicy.html", shadowOf(view).getLastLoadedUrl());
		// The action bar title must be the entry's own title string.
		assertEquals(f.getString(R.string.privacy_policy), web.getSupportActionBar().getTitle());
	}

	/** The feedback mail, the store page (a toast without a store) and the delete-account notice. */
	@Test
	public void feedbackRateAndDeleteAccount() throws Exception {
		SettingsFragment f = openSettings();
		Activity a = f.getActivity();
		click(f.getListView(), "prefFeedback");
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The SEND intent is wrapped in a chooser, and the inner intent travels as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@appmaker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: "));

		click(f.getListView(), "prefRate");
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.sphinx.lolpics", store.getDataString());
		// With activity checking on, Robolectric throws ActivityNotFoundException when no activity
		// resolves an intent, so the second tap takes the toast branch.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(f.getListView(), "prefRate");
		assertEquals(a.getString(R.string.cant_launch_market), ShadowToast.getTextOfLatestToast());

		click(f.getListView(), "prefDelete");
		// Deleting an account only shows a notice whose message holds the contact address.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("info@appmaker.example"));
		// No activity is started by the delete entry.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	/** On the older settings screen: back after another login, Subscribe takes that account; back after a logout, the guest list. */
	@Test
	public void oldSettingsFollowAnotherLoginAndALogout() throws Exception {
		StandInCalls.logIn(RuntimeEnvironment.getApplication());
		ActivityController<SettingsActivity> old = Robolectric.buildActivity(SettingsActivity.class).setup();
		// Pausing before the second login makes the resume act as a return after signing in as
		// someone else.
		old.pause();
		User other = StandInCalls.logIn(RuntimeEnvironment.getApplication());
		old.resume();
		click(old.get().getListView(), "prefSubscribe");
		// The Subscribe intent must name the account that is current at resume, not the one
		// current when the screen was created.
		assertEquals(other.getUserId(), ((User) next(old.get(), SubscribeToCategoryActivity.class).getParcelableExtra("user")).getUserId());

		click(old.get().getListView(), "prefMyProfile");
		Intent profile = next(old.get(), MyProfileActivity.class);
		// Same pause, logout and resume sequence as on the new screen; the older screen must fall
		// back to the guest entries.
		old.pause();
		Robolectric.buildActivity(MyProfileActivity.class, profile).setup().get().findViewById(R.id.profile_logout).performClick();
		old.resume();
		assertAccountEntries(old.get().getPreferenceScreen(), false);
	}
}
