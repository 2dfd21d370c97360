/*
 * Robolectric tests that walk from the settings screen into the favourites and
 * category-subscription screens, and check what those screens show, send and store. Each test logs
 * in through StandInCalls and seeds data by posting to StandInCalls.API. It then opens
 * SettingsFragment, clicks a preference, and builds the target activity from the intent that click
 * started. idleUntil waits for each asynchronous load or dialog before any assertion. The
 * subscribe test carries state from one screen to the next through the "LOLPicsReborn" shared
 * preferences and MyApplication's subscribed-category list.
 */
package com.zenredex.activities;

import static com.zenredex.TestSupport.idleUntil;
import static com.zenredex.activities.SettingsTest.click;
import static com.zenredex.activities.SettingsTest.next;
import static com.zenredex.activities.SettingsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sphinx.lolpics.R;
import com.zenredex.adapters.SubscribeToCategoryActivityAdapter;
import com.zenredex.TestSupport;
import com.zenredex.util.Category;
import com.zenredex.util.Image;
import com.zenredex.util.MyApplication;
import com.zenredex.util.User;

/** My favourites and category subscriptions, reached from the settings, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSubscribeTest {

	/**
	 * Runs before every test, so no test body starts until TestSupport.awaitServer has returned.
	 */
	@Before
	public void server() throws Exception {
		TestSupport.awaitServer();
	}

	/** The server's favourites, newest first; back from the viewer the list is at its page. */
	@Test
	public void myFavouritesOpenTheViewerAndComeBackToItsPage() throws Exception {
		User user = StandInCalls.logIn(RuntimeEnvironment.getApplication());
		// Pictures fav0 to fav7 are uploaded and favourited in that order, so a newest-first list
		// must show "fav7" at row 0 and hold eight rows.
		for (int i = 0; i < 8; i++) {
			String picture = StandInCalls.upload(user, "fav" + i);
			StandInCalls.post(StandInCalls.API, null, "action", "favorite", "userid", user.getUserId(), "pictureid", picture);
		}
		SettingsFragment settings = openSettings();
		click(settings.getListView(), "prefFavorite");
		// The activity is built from the intent the preference click actually started, so whatever
		// SettingsFragment put in it reaches FavoritesActivity.
		ActivityController<FavoritesActivity> c = Robolectric.buildActivity(FavoritesActivity.class,
				next(settings.getActivity(), FavoritesActivity.class)).setup();
		FavoritesActivity fav = c.get();
		ListView list = (ListView) fav.findViewById(R.id.listSearchImage);
		idleUntil(() -> list.getAdapter().getCount() == 8);
		assertEquals("fav7", ((Image) list.getAdapter().getItem(0)).getDescription());

		// Clicks row 6 with position and id both 6; the started intent must carry
		// "positionfavorite" 6 and "from_activity" "favorite".
		list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
		Intent open = next(fav, ShowImageBaseActivity.class);
		assertEquals("favorite", open.getStringExtra("from_activity"));
		assertEquals(6, open.getIntExtra("positionfavorite", -1));
		// The favourites screen is paused and stopped before the viewer is built, so the later
		// restart and resume act like a return from the viewer.
		c.pause().stop();
		ActivityController<ShowImageBaseActivity> viewer = Robolectric.buildActivity(ShowImageBaseActivity.class, open).setup();
		// The viewer's count must equal the position passed in the intent.
		assertEquals(6, viewer.get().count);
		viewer.pause().stop();
		c.restart().resume();
		// Lets the main looper run 300 ms of posted work after the resume, so the list has
		// restored its page before lastKnownPosition is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(6, fav.lastKnownPosition);
	}

	/** Nothing ticked is refused, offline too; "all", then two rows off; the ticked ones are saved, subscribed, ticked again later, and the drawer's after a restart. */
	@Test
	public void subscribeRefusesNothingTickedAndSavesTheTicked() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		User user = StandInCalls.logIn(app);
		SettingsFragment settings = openSettings();
		click(settings.getListView(), "prefSubscribe");
		Intent intent = next(settings.getActivity(), SubscribeToCategoryActivity.class);
		assertEquals(user.getUserId(), ((User) intent.getParcelableExtra("user")).getUserId());
		SubscribeToCategoryActivity s = Robolectric.buildActivity(SubscribeToCategoryActivity.class, intent).setup().get();
		ListView list = (ListView) s.findViewById(R.id.listSubscribeList);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

		// Next with no row ticked must raise the select_atleast_one_cat dialog and leave the
		// activity open.
		shadowOf(s).clickMenuItem(R.id.menu_next);
		assertEquals(s.getString(R.string.select_atleast_one_cat),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(s.isFinishing());

		// Ticking "all" and then clicking rows 1 and 3 must clear the "all" box; rows 0 and 2 are
		// left ticked, as the later re-open checks.
		CheckBox all = (CheckBox) s.findViewById(R.id.checkCategory);
		all.setChecked(true);
		for (int i : new int[] { 1, 3 })
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		assertFalse(all.isChecked());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be put back once the offline attempt has been
		// tried.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the device look offline, so Next must show the connection
		// dialog instead of saving.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(s).clickMenuItem(R.id.menu_next);
		idleUntil(() -> s.getString(R.string.make_sure_you_are_connected_to_internet)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(s.isFinishing());
		shadowOf(cm).setActiveNetworkInfo(online);
		shadowOf(s).clickMenuItem(R.id.menu_next);
		idleUntil(s::isFinishing);
		// The stored preference joins the two ticked ids with a colon, while the app's list holds
		// a further entry, "0", ahead of them.
		assertEquals("90:1", app.getSharedPreferences("LOLPicsReborn", 0).getString("subscribe_categoryids", ""));
		ArrayList<String> ids = new ArrayList<String>();
		for (Category c : ((MyApplication) s.getApplication()).getSubscribedCategories())
			ids.add(c.getCategoryId());
		assertEquals("[0, 90, 1]", ids.toString());

		// A second screen built from the same intent must tick rows 0 and 2 again, reading back
		// what was saved.
		SubscribeToCategoryActivity again = Robolectric.buildActivity(SubscribeToCategoryActivity.class, intent).setup().get();
		ListView ticks = (ListView) again.findViewById(R.id.listSubscribeList);
		idleUntil(() -> ticks.getAdapter() != null);
		SubscribeToCategoryActivityAdapter adapter = (SubscribeToCategoryActivityAdapter) ticks.getAdapter();
		for (int i = 0; i < 4; i++)
			assertEquals("row " + i, i == 0 || i == 2, adapter.isCategorySelectedAt(i));

		// A new start, with nothing in the app's memory: the drawer lists the stored ones only
		((MyApplication) s.getApplication()).setSubscribedCategories(new ArrayList<Category>());
		// Once the in-memory list is emptied, the drawer can only take its subscribed rows from
		// what was stored; it ends with 8 rows, and rows 6 and 7 are the two saved categories.
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		idleUntil(() -> drawer.getAdapter().getCount() > 5);
		assertEquals(8, drawer.getAdapter().getCount());
		assertEquals("LOL Gifs", StartScreensTest.rowText(drawer, 6));
		assertEquals("Meme World", StartScreensTest.rowText(drawer, 7));
	}

	/** When a refresh of the favourites fails to connect, its spinners stop. */
	@Test
	public void favouritesSpinnersStopWhenARefreshFails() throws Exception {
		StandInCalls.logIn(RuntimeEnvironment.getApplication());
		FavoritesActivity fav = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		// A newly logged-in user has no favourites, so the first load ends with the no-result view
		// showing.
		idleUntil(() -> fav.noResult.getVisibility() == View.VISIBLE);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) fav.findViewById(R.id.swipe_container);
		swipe.setRefreshing(true); // a pull, which asks for the first page again
		// With the swipe spinner on, a reload of the first page shows progBar; the connection
		// error below must then hide both.
		fav.loadData(true);
		assertEquals(View.VISIBLE, fav.progBar.getVisibility());
		fav.onConnectionError("No connection to the server."); // as the socket reports a request that fails
		assertEquals(View.GONE, fav.progBar.getVisibility());
		assertFalse(swipe.isRefreshing());
	}
}
