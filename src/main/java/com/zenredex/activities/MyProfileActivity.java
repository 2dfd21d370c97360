package com.zenredex.activities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sphinx.lolpics.R;
import com.squareup.picasso.Picasso;
import com.zenredex.adapters.ProfileActivityAdapter;
import com.zenredex.util.BaseAsyncTask;
import com.zenredex.util.Common;
import com.zenredex.util.ConnectionToHttp;
import com.zenredex.util.Image;
import com.zenredex.util.PicassoRoundImageView;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;
import com.zenredex.util.WebServiceSocketListener;

/**
 * A user's profile: opened with a (maybe partial) "user", a "user_id", or nothing for the
 * logged-in user. It shows the user's details, their uploaded, commented and liked pictures, and
 * leads to the viewer, the user lists, the big avatar, following and the report screens.
 */
public class MyProfileActivity extends BaseActivity implements WebServiceSocketListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

	private static final String[] LIST_TYPES = { "uploadedImages", "comment", "liked" };
	private static final int FIRST_LIST_ACTION = 6;
	private static final String PROFILE_USER_ID = "profile_userid";

	private User user;
	private User loggedInUser;
	private boolean isFollowing;
	private ProfileActivityAdapter[] adapters = new ProfileActivityAdapter[3];
	private boolean[] requested = new boolean[3];
	private boolean isLoading;
	private int shownList;
	private ListView list;
	private ImageView avatar;
	private TextView userName, since, empty;
	private Button followers, following, follow;
	private Button[] tabs = new Button[3];
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getIntent().getParcelableExtra(Common.USER);
		String userId = getIntent().getStringExtra(Common.USER_ID);
		if (user == null && userId != null) {
			user = new User(userId, "", "");
		}
		if (user == null) {
			user = Common.getCurrentUser(getApplicationContext());
		}
		if (user == null) {
			finish();
			return;
		}
		loggedInUser = Common.getCurrentUser(getApplicationContext());
		getSupportActionBar().setTitle(R.string.profile_title);

		avatar = (ImageView) findViewById(R.id.profile_avatar);
		userName = (TextView) findViewById(R.id.profile_username);
		since = (TextView) findViewById(R.id.profile_since);
		followers = (Button) findViewById(R.id.profile_followers);
		following = (Button) findViewById(R.id.profile_following);
		follow = (Button) findViewById(R.id.profile_follow);
		tabs[0] = (Button) findViewById(R.id.profile_tab_uploads);
		tabs[1] = (Button) findViewById(R.id.profile_tab_comments);
		tabs[2] = (Button) findViewById(R.id.profile_tab_likes);
		list = (ListView) findViewById(R.id.profile_list);
		empty = (TextView) findViewById(R.id.profile_empty);
		progress = (ProgressBar) findViewById(R.id.profile_progress);

		int[] buttons = { R.id.profile_avatar, R.id.profile_followers, R.id.profile_following,
				R.id.profile_follow, R.id.profile_blocked, R.id.profile_report_user,
				R.id.profile_report_picture, R.id.profile_tab_uploads, R.id.profile_tab_comments,
				R.id.profile_tab_likes, R.id.profile_logout };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		boolean own = isOwnProfile();
		findViewById(R.id.profile_blocked).setVisibility(own ? View.VISIBLE : View.GONE);
		findViewById(R.id.profile_logout).setVisibility(own ? View.VISIBLE : View.GONE);
		follow.setVisibility(own ? View.GONE : View.VISIBLE);
		findViewById(R.id.profile_report_user).setVisibility(own ? View.GONE : View.VISIBLE);
		findViewById(R.id.profile_report_picture).setVisibility(own ? View.GONE : View.VISIBLE);

		for (int i = 0; i < adapters.length; i++) {
			adapters[i] = new ProfileActivityAdapter(this, R.layout.item_profile_list,
					new ArrayList<Image>(), LIST_TYPES[i], this, i == 0, false);
		}
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The loader row is in sight: fetch the next page.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& adapters[shownList].hasMore && !isLoading) {
					loadList(shownList);
				}
			}
		});
		showUser();
		new LoadProfile().execute();
		showList(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loggedInUser = Common.getCurrentUser(getApplicationContext());
	}

	private boolean isOwnProfile() {
		return loggedInUser != null && loggedInUser.getUserId().equals(user.getUserId());
	}

	private void showUser() {
		userName.setText(user.getUserName());
		since.setText(TextUtils.isEmpty(user.getJoinTime()) ? ""
				: getString(R.string.profile_member_since, user.getJoinTime()));
		followers.setText(getString(R.string.profile_followers, user.getFollowersCount()));
		following.setText(getString(R.string.profile_following, user.getFollowingCount()));
		follow.setText(isFollowing ? R.string.profile_unfollow : R.string.profile_follow);
		if (!TextUtils.isEmpty(user.getImageUrl())) {
			String name = user.getImageUrl();
			try {
				name = name.contains("/") ? name : URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Picasso.with(this).load(Common.URL_IMAGE_LIST + name)
					.transform(new PicassoRoundImageView()).error(R.drawable.adduser).into(avatar);
		} else {
			avatar.setImageResource("F".equalsIgnoreCase(user.getGender()) ? R.drawable.adduser_female
					: R.drawable.adduser);
		}
	}

	private void showList(int index) {
		shownList = index;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == index);
		}
		list.setAdapter(adapters[index]);
		empty.setVisibility(requested[index] && adapters[index].getCount() == 0 ? View.VISIBLE
				: View.GONE);
		if (!requested[index]) {
			loadList(index);
		}
	}

	/** Fetches the next page of a list (6, 7 or 8), leaving out the pictures already shown. */
	private void loadList(int index) {
		isLoading = true;
		requested[index] = true;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mainapp", "1"));
		params.add(new BasicNameValuePair(PROFILE_USER_ID, user.getUserId()));
		params.add(new BasicNameValuePair("shown_ids",
				MainPageActivity.shownIds(adapters[index].getArraylistAttachedToAdapter())));
		progress.setVisibility(View.VISIBLE);
		WebServiceSocket socket = new WebServiceSocket();
		socket.setWebServiceCommuncatorListener(this);
		socket.fetch(FIRST_LIST_ACTION + index, params, this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.profile_tab_uploads || id == R.id.profile_tab_comments
				|| id == R.id.profile_tab_likes) {
			showList(id == R.id.profile_tab_uploads ? 0 : id == R.id.profile_tab_comments ? 1 : 2);
		} else if (id == R.id.profile_avatar) {
			startActivity(new Intent(this, UserPhotoViewerActivity.class).putExtra(Common.USER, user));
		} else if (id == R.id.profile_followers || id == R.id.profile_following
				|| id == R.id.profile_blocked) {
			Intent intent = new Intent(this, BlockListActivity.class);
			intent.putExtra(Common.USER, user);
			intent.putExtra(Common.TITLE, id == R.id.profile_followers ? Common.TITLE_FOLLOWERS
					: id == R.id.profile_following ? Common.TITLE_FOLLOWING : Common.TITLE_BLOCKED_USERS);
			startActivity(intent);
		} else if (id == R.id.profile_logout) {
			Common.logoutCurrentUser(getApplicationContext());
			finish();
		} else if (loggedInUser == null) {
			// Following and reporting need an account.
			startActivity(new Intent(this, SignupActivity.class));
		} else if (id == R.id.profile_follow) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(PROFILE_USER_ID, user.getUserId()));
			WebServiceSocket socket = new WebServiceSocket();
			socket.setWebServiceCommuncatorListener(this);
			socket.fetch(isFollowing ? 3 : 2, params, this);
		} else if (id == R.id.profile_report_user) {
			Intent intent = new Intent(this, ReportUserActivity.class);
			intent.putExtra(Common.USER, user);
			intent.putExtra(Common.FROM, Common.PROFILE);
			startActivity(intent);
		} else if (id == R.id.profile_report_picture) {
			Intent intent = new Intent(this, ReportImageActivity.class);
			intent.putExtra(Common.USER, user);
			intent.putExtra(Common.FROM, Common.PROFILE);
			intent.putExtra(Common.TITLE, getString(R.string.report_image));
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProfileActivityAdapter adapter = adapters[shownList];
		ArrayList<Image> images = adapter.getArraylistAttachedToAdapter();
		if (position >= images.size()) {
			if (!isLoading) {
				loadList(shownList);
			}
			return;
		}
		Intent intent = new Intent(this, ShowImageBaseActivity.class);
		intent.putExtra("image", images.get(position));
		intent.putParcelableArrayListExtra("arraylist_of_images", images);
		intent.putExtra("positionMyProfileActivity", position);
		intent.putExtra("from_activity", "MyProfileActivity");
		intent.putExtra(Common.IMAGE_LIST_TYPE, adapter.getImageListType());
		intent.putExtra(PROFILE_USER_ID, user.getUserId());
		startActivityForResult(intent, shownList);
	}

	/** A long press on a picture lists the users who like it. */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ArrayList<Image> images = adapters[shownList].getArraylistAttachedToAdapter();
		if (position >= images.size()) {
			return false;
		}
		Intent intent = new Intent(this, BlockListActivity.class);
		intent.putExtra(Common.PICTURE_ID, images.get(position).getId());
		startActivity(intent);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The viewer hands back its list, grown by the pages it loaded.
		if (resultCode == RESULT_OK && data != null && requestCode >= 0 && requestCode < adapters.length) {
			ArrayList<Image> images = data.getParcelableArrayListExtra("arraylist_of_images");
			if (images != null) {
				adapters[requestCode].setImageList(images);
			}
		}
	}

	@Override
	public void onConnectionOpen(int type) {
	}

	@Override
	public void onConnectionError(String text) {
		isLoading = false;
		progress.setVisibility(View.GONE);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnectionDone(int type, String response, boolean fromCache) {
		if (type == 2 || type == 3) {
			if (response.trim().equalsIgnoreCase("true")) {
				isFollowing = type == 2;
				int count = Integer.parseInt(user.getFollowersCount()) + (isFollowing ? 1 : -1);
				user.setFollowersCount(String.valueOf(Math.max(0, count)));
				showUser();
			}
			return;
		}
		int index = type - FIRST_LIST_ACTION;
		isLoading = false;
		progress.setVisibility(View.GONE);
		ProfileActivityAdapter adapter = adapters[index];
		ArrayList<Image> images = adapter.getArraylistAttachedToAdapter();
		adapter.hasMore = MainPageActivity.addPage(images, response);
		adapter.setImageList(images);
		if (index == shownList) {
			empty.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	/** Loads the user's details (name, avatar, counts, whether I follow them) for the header. */
	private class LoadProfile extends BaseAsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair(Common.ACTION, "getuserdetails"));
			data.add(new BasicNameValuePair(PROFILE_USER_ID, user.getUserId()));
			data.add(new BasicNameValuePair(Common.USERID, loggedInUser == null ? "0"
					: loggedInUser.getUserId()));
			try {
				return ConnectionToHttp.executePostRquest(
						"http://www.app.example/lolpics/api/getDataV8.php?", data);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String response) {
			try {
				user = Common.parseUserFromJson(response);
				JSONObject row = new JSONObject(response).getJSONArray("data").getJSONObject(0);
				isFollowing = "1".equals(row.optString("follow_status"));
			} catch (Exception e) {
				// keep what the caller gave
			}
			showUser();
		}

		@Override
		public void internetNotConnected() {
			Common.showAlert(MyProfileActivity.this, getString(R.string.lol_pics),
					getString(R.string.make_sure_you_are_connected_to_internet));
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_my_profile;
	}
}
