package com.zenredex;

import static com.zenredex.TestSupport.idleUntil;
import static com.zenredex.TestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sphinx.lolpics.R;
import com.zenredex.activities.CommentsActivity;
import com.zenredex.activities.MyProfileActivity;
import com.zenredex.activities.ShowImageBaseActivity;
import com.zenredex.activities.SignupActivity;
import com.zenredex.util.Image;
import com.zenredex.util.WebServiceSocket;

/** Comments of a picture: read, sort, post, reply and vote, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

	Context app;
	Intent comments;

	/** A new user and picture; the comments screen as the viewer's comment button opens it. */
	@Before
	public void openFromViewer() throws Exception {
		TestSupport.awaitServer();
		app = RuntimeEnvironment.getApplication();
		SeedPictures.upload(app, SeedPictures.signUp(app), ViewerTest.CATEGORY, unique("talk "), 0xFF8844CC);
		ArrayList<Image> list = ViewerTest.feed();
		ShowImageBaseActivity viewer = ViewerTest.open(list, 0, "MainPageActivity");
		viewer.findViewById(R.id.content_comment_btn).performClick();
		comments = shadowOf(viewer).getNextStartedActivity();
		assertEquals(list.get(0).getId(), comments.getStringExtra("image_id"));
	}

	/** The empty list, an empty comment refused, three posts, a vote, and the three sorts. */
	@Test
	public void postVoteAndSort() throws Exception {
		CommentsActivity a = start(comments).get();
		idleUntil(() -> a.noReplies.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.comments_no_comments), a.noReplies.getText().toString());
		a.comment_post.performClick();
		assertEquals("You must enter a valid comment", ShadowToast.getTextOfLatestToast());

		for (String text : new String[] { "first", "second", "third" })
			post(a, text);
		assertEquals(Arrays.asList("third", "second", "first"), shown(a));
		row(a, 1).findViewById(R.id.comment_vote_up).performClick();
		assertEquals("1", ((TextView) row(a, 1).findViewById(R.id.comment_vote_value)).getText().toString());
		idleUntil(() -> "1".equals(server(a.image_id, null).getJSONObject(0).getString("vote_status")));

		sort(a, R.id.menu_sort_oldest, Arrays.asList("first", "second", "third"));
		sort(a, R.id.menu_sort_popular, Arrays.asList("second", "third", "first"));
		assertEquals(app.getString(R.string.comment_popular_first), a.main.getTitle().toString());
		sort(a, R.id.menu_sort_newset, Arrays.asList("third", "second", "first"));
	}

	/** A reply posted on the thread shows under its parent; comment and reply take votes; a poster opens his profile. */
	@Test
	public void replyShownUnderParentAndVoted() throws Exception {
		CommentsActivity a = start(comments).get();
		idleUntil(() -> a.noReplies.getVisibility() == View.VISIBLE);
		post(a, "parent");
		row(a, 0).findViewById(R.id.comment_replies).performClick();
		CommentsActivity thread = start(shadowOf(a).getNextStartedActivity()).get();
		assertEquals("parent", thread.parentComment.getText().toString());
		idleUntil(() -> thread.noReplies.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.comments_no_replies), thread.noReplies.getText().toString());
		post(thread, "child");

		CommentsActivity fresh = start(comments).get();
		idleUntil(() -> shown(fresh).equals(Arrays.asList("parent")));
		fresh.listView.expandGroup(0);
		idleUntil(() -> shown(fresh).equals(Arrays.asList("parent", "child")));
		row(fresh, 1).findViewById(R.id.comment_vote_up).performClick();
		row(fresh, 0).findViewById(R.id.comment_vote_down).performClick();
		assertEquals("-1", ((TextView) row(fresh, 0).findViewById(R.id.comment_vote_value)).getText().toString());
		row(fresh, 1).findViewById(R.id.comment_user_name).performClick();
		Intent profile = shadowOf(fresh).getNextStartedActivity();
		assertEquals(MyProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(fresh.comments.getJSONObject(0).getString("id"), profile.getStringExtra("user_id"));
		String parentId = fresh.comments.getJSONObject(0).getString("p_id");
		idleUntil(() -> "-1".equals(server(fresh.image_id, null).getJSONObject(0).getString("votes"))
				&& "1".equals(server(fresh.image_id, parentId).getJSONObject(0).getString("votes")));
		// the reply's vote taken back on its row, up and then down
		assertEquals("0", vote(fresh, 1, R.id.comment_vote_up, parentId, "1"));
		assertEquals("-1", vote(fresh, 1, R.id.comment_vote_down, parentId, "0"));
		assertEquals("0", vote(fresh, 1, R.id.comment_vote_down, parentId, "-1"));
	}

	/** A visitor is sent to sign up, and the comment field stays usable then and after a refused post. */
	@Test
	public void visitorIsSentToSignUp() throws Exception {
		app.getSharedPreferences("LOLPicsReborn", 0).edit().clear().commit();
		ActivityController<CommentsActivity> c = start(comments);
		CommentsActivity a = c.get();
		idleUntil(() -> a.noReplies.getVisibility() == View.VISIBLE);
		a.comment_text.setText("hello");
		a.comment_post.performClick();
		assertEquals(SignupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.comment_text.isEnabled());

		SeedPictures.signUp(app);
		c.pause().resume();
		a.comment_text.setText("  ");
		a.comment_post.performClick();
		assertFalse(a.comment_text.isEnabled());
		idleUntil(() -> a.comment_text.isEnabled());
		assertEquals("  ", a.comment_text.getText().toString());
		post(a, "hello");
	}

	static ActivityController<CommentsActivity> start(Intent intent) throws Exception {
		ActivityController<CommentsActivity> c = Robolectric.buildActivity(CommentsActivity.class, intent).setup();
		idleUntil(() -> c.get().main != null);
		return c;
	}

	/** Types the comment, posts it and waits until it shows first. */
	static void post(CommentsActivity a, String text) throws Exception {
		a.comment_text.setText(text);
		a.comment_post.performClick();
		idleUntil(() -> a.comment_text.isEnabled() && !shown(a).isEmpty() && shown(a).get(0).equals(text));
		assertEquals("", a.comment_text.getText().toString());
	}

	static void sort(CommentsActivity a, int item, List<String> expected) throws Exception {
		shadowOf(a).clickMenuItem(item);
		idleUntil(() -> shown(a).equals(expected));
	}

	/** The texts of the rows the list shows, comments and replies, top to bottom. */
	static List<String> shown(CommentsActivity a) {
		List<String> texts = new ArrayList<String>();
		ExpandableListView list = a.listView;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.comment_text);
			if (text != null)
				texts.add(text.getText().toString());
		}
		return texts;
	}

	static View row(CommentsActivity a, int shownIndex) {
		return a.listView.getChildAt(shownIndex);
	}

	/** The comments (or a comment's replies) as the server gives them to the current user. */
	JSONArray server(String imageId, String parent) throws Exception {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("image_id", imageId));
		if (parent != null)
			data.add(new BasicNameValuePair("parent_comment_id", parent));
		data.add(new BasicNameValuePair("sortby", "2"));
		return new JSONObject(SeedPictures.send(new WebServiceSocket(), 1, data, true, app)).getJSONArray("comments");
	}

	/** A post the server refuses says so; one whose connection fails frees the field and the button. */
	@Test
	public void refusedOrFailedPostSaysSoAndFreesTheField() throws Exception {
		CommentsActivity a = start(comments).get();
		idleUntil(() -> a.noReplies.getVisibility() == View.VISIBLE);
		a.comment_text.setText("  ");
		a.comment_post.performClick();
		idleUntil(() -> a.comment_text.isEnabled());
		assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());

		a.comment_post.performClick();
		assertEquals("Posting", a.comment_post.getText().toString());
		a.onConnectionError("No connection to the server."); // as the socket reports a request that fails
		assertTrue(a.comment_post.isEnabled() && a.comment_text.isEnabled());
		assertEquals("Comment", a.comment_post.getText().toString());
	}

	/** Taps a vote arrow of a shown row; gives the server's vote on the first reply of parent once it is no longer was. */
	String vote(CommentsActivity a, int row, int arrow, String parent, String was) throws Exception {
		row(a, row).findViewById(arrow).performClick();
		String[] now = new String[1];
		idleUntil(() -> !was.equals(now[0] = server(a.image_id, parent).getJSONObject(0).getString("vote_status")));
		return now[0];
	}
}
