/*
 * Robolectric tests for the profile, people-list, people-search, report and social-link screens.
 * Most tests create accounts with account() and seed uploads, comments, votes, follows and blocks
 * through post(). They then choose the viewing user with logIn, build an activity from an intent
 * and wait with idleUntil. An intent taken from a shadow's started-activity queue is used to build
 * the next activity, so a flow such as chooser, report, search people and result is driven one
 * screen at a time. The static helpers at the end hold the repeated steps.
 */
package com.zenredex.activities;

import static com.zenredex.TestSupport.idleUntil;
import static com.zenredex.TestSupport.unique;
import static com.zenredex.activities.StandInCalls.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sphinx.lolpics.R;
import com.zenredex.TestSupport;
import com.zenredex.util.Common;
import com.zenredex.util.Image;
import com.zenredex.util.User;

/** Profiles and people, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	/**
	 * Every test starts only after TestSupport.awaitServer returns.
	 */
	@Before
	public void server() throws Exception {
		TestSupport.awaitServer();
	}

	/** A profile opened by id alone loads its header and its three lists, and opens the viewer and the avatar. */
	@Test
	public void profileShowsUploadsCommentsAndLikes() throws Exception {
		// The owner uploads two pictures, comments on "first" and likes "second"; a different new
		// account is then logged in, so the profile is seen by someone else.
		User owner = account();
		String own = owner.getUserId();
		String first = upload(owner, "first"), second = upload(owner, "second");
		post("postComment", "userid", own, "image_id", first, "replyto", "0", "comment", "nice one");
		post("makeVoteNew", "userid", own, "pictureid", second, "vote", "1");
		logIn(account());

		// Only "user_id" is passed, so the header name must come from the server; the wait
		// requires both two rows and a non-empty name.
		MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class,
				new Intent().putExtra("user_id", own)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.profile_list);
		TextView name = (TextView) a.findViewById(R.id.profile_username);
		idleUntil(() -> list.getAdapter().getCount() == 2 && name.length() > 0);
		assertEquals(owner.getUserName(), name.getText().toString());
		assertEquals(second, image(list, 0).getId());

		// The comments tab lists one row whose title field carries the comment text; the likes tab
		// lists only the liked picture.
		a.findViewById(R.id.profile_tab_comments).performClick();
		idleUntil(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("nice one", ((TextView) row.findViewById(R.id.txtimageNameMainPage)).getText().toString());
		a.findViewById(R.id.profile_tab_likes).performClick();
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(second, image(list, 0).getId());

		// The click opens the viewer with the liked list, its position 0 and a one-picture array
		// list.
		list.performItemClick(null, 0, 0);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowImageBaseActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("MyProfileActivity", viewer.getStringExtra("from_activity"));
		assertEquals("liked", viewer.getStringExtra("Image_list_of"));
		assertEquals(0, viewer.getIntExtra("positionMyProfileActivity", -1));
		assertEquals(1, viewer.getParcelableArrayListExtra("arraylist_of_images").size());
		// A long press on the row opens an activity given the liked picture's id as "pictureid".
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(second, shadowOf(a).getNextStartedActivity().getStringExtra("pictureid"));

		a.findViewById(R.id.profile_avatar).performClick();
		Intent photo = shadowOf(a).getNextStartedActivity();
		assertEquals(own, ((User) photo.getParcelableExtra("user")).getUserId());
		// The avatar click passes the owner's User, and the photo viewer built from it must stay
		// open.
		Activity viewerOfAvatar = Robolectric.buildActivity(UserPhotoViewerActivity.class, photo).setup().get();
		assertTrue(!viewerOfAvatar.isFinishing());
	}

	/** A profile with the viewer: paging on from another user's profile brings more of that user's pictures, not the viewer's own. */
	@Test
	public void viewerFromAnotherProfilePagesTheOwnersPictures() throws Exception {
		// Each account uploads one picture, and the viewer is logged in as "me" while looking at
		// the owner's profile.
		User owner = account(), me = account();
		String own = owner.getUserId();
		upload(owner, "theirs");
		upload(me, "mine");
		logIn(me);
		MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class,
				new Intent().putExtra("user_id", own)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.profile_list);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		// The viewer is started for a result, so its intent comes from the for-result queue.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		ShowImageBaseActivity viewer = Robolectric.buildActivity(ShowImageBaseActivity.class, intent).setup().get();
		// Waits until the viewer has finished its extra page; the list must still hold one
		// picture, owned by the owner, so "mine" was not added.
		idleUntil(() -> viewer.isLoadedMore && !viewer.isLoading);
		assertEquals(1, viewer.imageList.size());
		assertEquals(own, viewer.imageList.get(0).getUserid());
	}

	/** A profile's edges: logged out with nothing to show it closes; an unknown user shows empty lists; a guest's follow asks for an account. */
	@Test
	public void profileWithoutUserOrAccount() throws Exception {
		// With no current user and no extras, MyProfileActivity finishes straight away.
		Common.setCurrentUser(RuntimeEnvironment.getApplication(), null);
		assertTrue(Robolectric.buildActivity(MyProfileActivity.class).setup().get().isFinishing());

		// An id with no account behind it shows the empty view; follow with no one logged in
		// starts SignupActivity.
		MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class,
				new Intent().putExtra("user_id", "987654")).setup().get();
		idleUntil(() -> a.findViewById(R.id.profile_empty).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.profile_follow).performClick();
		assertEquals(SignupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Follow and unfollow change the button, the count and the followers list, whose row opens the follower. */
	@Test
	public void followAndUnfollow() throws Exception {
		User owner = account(), me = account();
		logIn(me);
		MyProfileActivity a = Robolectric.buildActivity(MyProfileActivity.class,
				new Intent().putExtra("user", new User(owner.getUserId(), owner.getUserName(), ""))).setup().get();
		Button follow = (Button) a.findViewById(R.id.profile_follow);
		Button followers = (Button) a.findViewById(R.id.profile_followers);
		TextView since = (TextView) a.findViewById(R.id.profile_since);
		// The "since" text filling in marks the profile as loaded before follow is pressed.
		idleUntil(() -> since.length() > 0);
		follow.performClick();
		idleUntil(() -> follow.getText().toString().equals(a.getString(R.string.profile_unfollow)));
		assertEquals(a.getString(R.string.profile_followers, "1"), followers.getText().toString());

		// The followers list built from the started intent must hold the viewer alone; its row
		// opens that user's profile with "from" set to TITLE_FOLLOWERS.
		followers.performClick();
		BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		idleUntil(() -> list.adapter.getCount() == 1);
		list.list.performItemClick(null, 0, 0);
		Intent profile = shadowOf(list).getNextStartedActivity();
		assertEquals(me.getUserId(), ((User) profile.getParcelableExtra("user")).getUserId());
		assertEquals(Common.TITLE_FOLLOWERS, profile.getStringExtra("from"));

		// A second press unfollows, returning the button text to follow and the count to "0".
		follow.performClick();
		idleUntil(() -> follow.getText().toString().equals(a.getString(R.string.profile_follow)));
		assertEquals(a.getString(R.string.profile_followers, "0"), followers.getText().toString());
	}

	/** Followers page by 20 with load more, and refresh starts over; following, likers and blocked users list theirs. */
	@Test
	public void userListsLoadMoreAndRefresh() throws Exception {
		User star = account();
		String id = star.getUserId();
		String picture = upload(star, "liked");
		// Of 22 new fans, all follow the star, the first 2 like the picture, the first 3 are
		// blocked by the star and the star follows the first 4, giving 22, 2, 3 and 4.
		for (int i = 0; i < 22; i++) {
			String fan = account().getUserId();
			post("makefollower", "userid", fan, "profile_userid", id);
			if (i < 2)
				post("makeVoteNew", "userid", fan, "pictureid", picture, "vote", "1");
			if (i < 3)
				post("blockuser", "userid", id, "to_userid", fan);
			if (i < 4)
				post("makefollower", "userid", id, "profile_userid", fan);
		}
		logIn(star);
		BlockListActivity a = list(new Intent().putExtra("title", Common.TITLE_FOLLOWERS));
		// The first page holds 20 of the 22 followers with load more shown; one click brings the
		// other 2 and hides it, and onRefresh goes back to one page of 20.
		idleUntil(() -> a.adapter.getCount() == 20);
		Button more = (Button) a.findViewById(R.id.user_list_load_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		idleUntil(() -> a.adapter.getCount() == 22);
		assertEquals(View.GONE, more.getVisibility());
		a.listener.onRefresh();
		idleUntil(() -> a.adapter.getCount() == 20);

		BlockListActivity following = list(new Intent().putExtra("title", Common.TITLE_FOLLOWING));
		BlockListActivity blocked = list(new Intent().putExtra("title", Common.TITLE_BLOCKED_USERS));
		// An intent with "pictureid" instead of a title lists the picture's likers, whose rows
		// read " likes this".
		BlockListActivity likers = list(new Intent().putExtra("pictureid", picture));
		idleUntil(() -> following.adapter.getCount() == 4 && blocked.adapter.getCount() == 3 && likers.adapter.getCount() == 2);
		TextView likes = (TextView) likers.adapter.getView(0, null, likers.list).findViewById(R.id.txtIsSuperFan);
		assertEquals(" likes this", likes.getText().toString());
	}

	/** Search people finds by name and opens the profile. */
	@Test
	public void searchPeople() throws Exception {
		User found = account();
		SearchPeopleActivity a = Robolectric.buildActivity(SearchPeopleActivity.class).setup().get();
		// A search by the new account's name must find exactly one person, whose row opens
		// MyProfileActivity with that User.
		search(a, found.getUserName());
		idleUntil(() -> a.adapter.getCount() == 1);
		a.list.performItemClick(null, 0, 0);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(found.getUserId(), ((User) profile.getParcelableExtra("user")).getUserId());
	}

	/** Settings' report chooser leads to ReportUserActivity, whose user is picked through search people, and the report is sent. */
	@Test
	public void reportUserPickedBySearch() throws Exception {
		User bad = account();
		logIn(account());
		ReportImageOrUserActivity chooser = Robolectric.buildActivity(ReportImageOrUserActivity.class).setup().get();
		chooser.findViewById(R.id.report_choice_user).performClick();
		ReportUserActivity report = Robolectric.buildActivity(ReportUserActivity.class,
				shadowOf(chooser).getNextStartedActivity()).setup().get();
		((EditText) report.findViewById(R.id.edtReason)).setText("spam");
		// A reason typed with no user picked gives the "Please Select a user" dialog.
		shadowOf(report).clickMenuItem(R.id.menu_next);
		assertEquals("Please Select a user", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Button select = (Button) report.findViewById(R.id.btnSelectUSer);
		select.performClick();
		// The user is picked in SearchPeopleActivity started for a result; it finishes with
		// RESULT_OK, and that result is handed back with the same intent so the button shows the
		// picked name.
		Intent pick = shadowOf(report).getNextStartedActivityForResult().intent;
		SearchPeopleActivity people = Robolectric.buildActivity(SearchPeopleActivity.class, pick).setup().get();
		search(people, bad.getUserName());
		idleUntil(() -> people.adapter.getCount() == 1);
		people.list.performItemClick(null, 0, 0);
		assertTrue(people.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(people).getResultCode());
		shadowOf(report).receiveResult(pick, Activity.RESULT_OK, shadowOf(people).getResultIntent());
		assertEquals(bad.getUserName(), select.getText().toString());

		shadowOf(report).clickMenuItem(R.id.menu_next);
		// With both a user and a reason set, Next sends the report and finishes the screen.
		idleUntil(report::isFinishing);
	}

	/** From Settings and from a profile: the report screens get what they need. */
	@Test
	public void reportPathsFromChooserAndProfile() throws Exception {
		User other = account();
		logIn(account());
		// A unique word in the description lets the picture search match this one upload only.
		String word = unique("rep");
		String pictureId = upload(other, "bad " + word);
		ReportImageOrUserActivity chooser = Robolectric.buildActivity(ReportImageOrUserActivity.class).setup().get();
		chooser.findViewById(R.id.report_choice_picture).performClick();
		SearchImageActivity find = Robolectric.buildActivity(SearchImageActivity.class,
				shadowOf(chooser).getNextStartedActivity()).setup().get();
		((EditText) find.findViewById(R.id.search_image_text)).setText(word);
		find.findViewById(R.id.search_image_button).performClick();
		ListView found = (ListView) find.findViewById(R.id.listSearchImage);
		idleUntil(() -> found.getCount() == 1);
		found.performItemClick(null, 0, 0);
		Intent reason = shadowOf(find).getNextStartedActivity();
		assertEquals(ReportImageReasonActivity.class.getName(), reason.getComponent().getClassName());
		assertEquals(pictureId, ((Image) reason.getParcelableExtra("image")).getId());

		MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
				new Intent().putExtra("user_id", other.getUserId())).setup().get();
		profile.findViewById(R.id.profile_report_user).performClick();
		Intent user = shadowOf(profile).getNextStartedActivity();
		assertEquals("profile", user.getStringExtra("from"));
		ReportUserActivity report = Robolectric.buildActivity(ReportUserActivity.class, user).setup().get();
		// Opened from a profile with "from" set to "profile", the report screen finishes on Next
		// without the user being picked by search.
		shadowOf(report).clickMenuItem(R.id.menu_next);
		idleUntil(report::isFinishing);
		profile.findViewById(R.id.profile_report_picture).performClick();
		Intent picture = shadowOf(profile).getNextStartedActivity();
		assertEquals(ReportImageActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals("profile", picture.getStringExtra("from"));
	}

	/** Each group of social links shows alone and opens its page. */
	@Test
	public void likeUsPages() throws Exception {
		// Type 1 shows the likeLolpics group and hides likeBrian; type 2 shows likeBrian, and its
		// Instagram link targets the Instagram app package.
		LikeSocialActivity one = Robolectric.buildActivity(LikeSocialActivity.class, new Intent().putExtra("type", 1)).setup().get();
		assertEquals(View.VISIBLE, one.likeLolpics.getVisibility());
		assertEquals(View.GONE, one.likeBrian.getVisibility());
		one.likeLolpicsFb.performClick();
		assertEquals(Uri.parse("https://www.facebook.com/pages/100000000000001"), shadowOf(one).getNextStartedActivity().getData());
		LikeSocialActivity two = Robolectric.buildActivity(LikeSocialActivity.class, new Intent().putExtra("type", 2)).setup().get();
		assertEquals(View.VISIBLE, two.likeBrian.getVisibility());
		two.likeBrianInsta.performClick();
		assertEquals("com.instagram.android", shadowOf(two).getNextStartedActivity().getPackage());
	}

	/**
	 * Sets the current user locally; no request is made.
	 */
	static void logIn(User u) {
		Common.setCurrentUser(RuntimeEnvironment.getApplication(), u);
	}

	/**
	 * Builds a BlockListActivity through its full setup, so its first load has begun when this
	 * returns.
	 */
	static BlockListActivity list(Intent intent) {
		return Robolectric.buildActivity(BlockListActivity.class, intent).setup().get();
	}

	/**
	 * Types the word and presses the search button, the same steps a user would take.
	 */
	static void search(SearchPeopleActivity a, String word) {
		((EditText) a.findViewById(R.id.search_people_text)).setText(word);
		a.findViewById(R.id.search_people_button).performClick();
	}

	static Image image(ListView list, int position) {
		return (Image) list.getAdapter().getItem(position);
	}

	/**
	 * Each call logs in through StandInCalls, and the tests treat every returned User as a
	 * separate account.
	 */
	static User account() throws Exception {
		return StandInCalls.logIn(RuntimeEnvironment.getApplication());
	}

	/**
	 * Puts "action" and its name in front of the key-value pairs, e.g. post("blockuser", "userid",
	 * "5", "to_userid", "9") sends ["action", "blockuser", "userid", "5", "to_userid", "9"], an
	 * array two longer than kv.
	 */
	static String post(String action, String... kv) throws Exception {
		String[] all = new String[kv.length + 2];
		all[0] = "action";
		all[1] = action;
		System.arraycopy(kv, 0, all, 2, kv.length);
		return StandInCalls.post(StandInCalls.API, null, all);
	}
}
