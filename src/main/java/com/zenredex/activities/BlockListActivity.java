package com.zenredex.activities;

import java.util.ArrayList;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sphinx.lolpics.R;
import com.zenredex.adapters.CustomBlockListAdapter;
import com.zenredex.listeners.BlockListActivityListener;
import com.zenredex.util.BaseAsyncTask;
import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.zenredex.util.UserListResponse;

/**
 * A list of users: the followers or the following of "user", the users "user" blocked (by
 * "title"), or the likers of the picture "pictureid". Pull to refresh reloads it, the load-more
 * button fetches the users not shown yet, and a tap opens the user's profile.
 */
public class BlockListActivity extends BaseActivity {

	/** The users shown by the screen in front (BlockListActivityListener reads it for load-more). */
	public static ArrayList<User> usersListFromJson = new ArrayList<User>();
	public CustomBlockListAdapter adapter;
	public String title;
	public StringBuilder tempIds = new StringBuilder();
	public boolean isPullToRefresh;
	public boolean isLoadMore;

	protected ArrayList<User> users = new ArrayList<User>();
	protected User user;
	protected int request;
	private String pictureId;
	protected BlockListActivityListener listener;
	protected ListView list;
	private SwipeRefreshLayout swipe;
	private Button loadMore;
	private TextView empty;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		usersListFromJson = users;
		title = getIntent().getStringExtra(Common.TITLE);
		user = getIntent().getParcelableExtra(Common.USER);
		if (user == null) {
			user = Common.getCurrentUser(getApplicationContext());
		}
		pictureId = getIntent().getStringExtra(Common.PICTURE_ID);
		request = chooseRequest();
		if (title != null) {
			getSupportActionBar().setTitle(title);
		}

		list = (ListView) findViewById(R.id.user_list);
		swipe = (SwipeRefreshLayout) findViewById(R.id.user_list_swipe);
		loadMore = (Button) findViewById(R.id.user_list_load_more);
		empty = (TextView) findViewById(R.id.user_list_empty);
		progress = (ProgressBar) findViewById(R.id.user_list_progress);
		adapter = new CustomBlockListAdapter(this, R.layout.item_users_grid, users);
		adapter.setIsLikelist(request == Common.IS_LIKE_LIST);
		list.setAdapter(adapter);
		listener = new BlockListActivityListener(this);
		list.setOnItemClickListener(listener);
		swipe.setOnRefreshListener(listener);
		loadMore.setOnClickListener(listener);

		if (request != Common.IS_SEARCH_USER) {
			if (request != Common.IS_LIKE_LIST && user == null) {
				finish();
				return;
			}
			new SetList().execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		usersListFromJson = users;
	}

	/** The UserListResponse request that fills this list. */
	protected int chooseRequest() {
		if (pictureId != null) {
			if (title == null) {
				title = getString(R.string.user_list_likes);
			}
			return Common.IS_LIKE_LIST;
		}
		if (Common.TITLE_BLOCKED_USERS.equals(title)) {
			return Common.FOR_BLOCK_LIST;
		}
		if (Common.TITLE_FOLLOWING.equals(title)) {
			return Common.FOR_FOLLOWING_LIST;
		}
		if (title == null) {
			title = Common.TITLE_FOLLOWERS;
		}
		return Common.FOR_FOLLOWERS_LIST;
	}

	/** Fetches the next users (called off the UI thread); returns them and their total. */
	protected ArrayList<User> fetchUsers(StringBuilder shownIds, int[] total) {
		UserListResponse response = new UserListResponse(this);
		ArrayList<User> result;
		switch (request) {
		case Common.IS_LIKE_LIST:
			result = response.getUser("getpicturelikes", pictureId, shownIds, request);
			break;
		case Common.FOR_BLOCK_LIST:
			result = response.getUser("getblockedusers", user.getUserId(), shownIds, request);
			break;
		case Common.FOR_FOLLOWING_LIST:
			result = response.getUser("getfollowing", user.getUserId(), shownIds, request);
			break;
		default:
			result = response.getUser("getfollowers", user.getUserId(), shownIds, request);
			break;
		}
		total[0] = response.getCount();
		return result;
	}

	/** The ids the server leaves out of the next page: like ids in a like list, else user ids. */
	public StringBuilder getIdsOfDisplayedUsers(ArrayList<User> shown) {
		StringBuilder ids = new StringBuilder();
		for (User u : shown) {
			if (ids.length() > 0) {
				ids.append(",");
			}
			ids.append(request == Common.IS_LIKE_LIST ? u.getLikeId() : u.getUserId());
		}
		return ids;
	}

	/** Loads a page: the first one, a refresh (isPullToRefresh) or the next one (isLoadMore). */
	public class SetList extends BaseAsyncTask<Void, Void, ArrayList<User>> {
		private int[] total = new int[1];
		private StringBuilder shownIds = new StringBuilder(tempIds);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isCancelled() && !isPullToRefresh) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected ArrayList<User> doInBackground(Void... params) {
			return fetchUsers(shownIds, total);
		}

		@Override
		protected void onPostExecute(ArrayList<User> result) {
			if (!isLoadMore) {
				users.clear();
			}
			users.addAll(result);
			// The server counts the users it has not sent yet, this page included.
			loadMore.setVisibility(total[0] > result.size() ? View.VISIBLE : View.GONE);
			done();
		}

		@Override
		public void internetNotConnected() {
			done();
			Common.showAlert(BlockListActivity.this, getString(R.string.lol_pics),
					getString(R.string.make_sure_you_are_connected_to_internet));
		}

		private void done() {
			isPullToRefresh = false;
			isLoadMore = false;
			swipe.setRefreshing(false);
			progress.setVisibility(View.GONE);
			empty.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_block_list;
	}
}
