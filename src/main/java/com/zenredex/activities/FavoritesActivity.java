/*
 * Shows the user's favorite images in a swipe-to-refresh list and loads more from web service
 * request 9 as the user scrolls. loadData sends the request with the ids already shown.
 * onConnectionDone parses the reply, appends it to imageListObtained and hands that list to the
 * adapter, while isLoading stops scrolling from firing a second request before an answer or error
 * arrives. Tapping a row opens ShowImageBaseActivity with the whole list, and on return onResume
 * scrolls back to the position saved in shared preferences. A connectivity receiver, registered
 * between onResume and onPause, redraws the list when the device comes back online.
 */
package com.zenredex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenredex.adapters.MainPageActivityAdapter;
import com.zenredex.util.Common;
import com.zenredex.util.Image;
import com.zenredex.util.WebServiceSocket;
import com.zenredex.util.WebServiceSocketListener;
import com.sphinx.lolpics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FavoritesActivity extends BaseActivity implements WebServiceSocketListener {

	private MainPageActivityAdapter adapter = null;
	/**
	 * Backing list for the adapter and the source of shown_ids; refresh replaces it with an empty
	 * list, and onActivityResult replaces it with the list the viewer returns.
	 */
	private ArrayList<Image> imageListObtained = new ArrayList<Image>();
	private ListView imageList;
	/**
	 * Set by loadData and cleared by either connection callback; onScroll checks it so only one
	 * page is requested at a time.
	 */
	private boolean isLoading = false;
	public TextView noResult;
	public ProgressBar progBar;
	private SwipeRefreshLayout pullToRefreshListView;
	/**
	 * Set when a row opens the viewer; from then on every onResume restores the saved scroll
	 * position.
	 */
	private boolean hasPictureDetailsStartedActivity;
	protected SharedPreferences pref;
	/**
	 * Stays -1 until the delayed task in timerDelayRemoveView reads the saved position.
	 */
	protected int lastKnownPosition = -1;

	private InternetConnectionListener receiver = new InternetConnectionListener();

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so connectivity broadcasts reach the list only
		// while the screen is in front.
		unregisterReceiver(receiver);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		progBar = (ProgressBar) findViewById(R.id.progressBar);
		noResult = (TextView) findViewById(R.id.emptytext);
		pullToRefreshListView = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		pullToRefreshListView.setColorSchemeColors(Common.SWIPE_REFRESH_COLORS[0],
				Common.SWIPE_REFRESH_COLORS[1], Common.SWIPE_REFRESH_COLORS[2],
				Common.SWIPE_REFRESH_COLORS[3]);
		imageList = (ListView) findViewById(R.id.listSearchImage);
		adapter = new MainPageActivityAdapter(this, R.layout.item_main_list, imageListObtained, true);
		imageList.setAdapter(adapter);
		getSupportActionBar().setTitle("Favorites");
		pullToRefreshListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull-to-refresh asks for the first page again. The spinner is stopped in
				// onConnectionDone or onConnectionError.
				loadData(true);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
		imageList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Fires when the last visible row is exactly three rows before the end of a list
				// longer than 15 rows. Example: 20 rows, first visible 10 and 7 visible gives 17
				// == 20 - 3, so the next page loads.
				if (((firstVisibleItem + visibleItemCount) == totalItemCount - 3) && (totalItemCount > 15) && !isLoading) {
					loadData(false);
				}
			}
		});
		imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
				Image img = (Image) adapter.getItem(position);
				// Tells onResume to restore the scroll position when the user comes back from the
				// viewer.
				hasPictureDetailsStartedActivity = true;
				Intent intent = new Intent(FavoritesActivity.this, ShowImageBaseActivity.class);
				intent.putExtra("image", img);
				// The viewer gets the full list and the tapped position, plus a tag naming this
				// screen as its source.
				intent.putExtra("arraylist_of_images", imageListObtained);
				intent.putExtra("positionfavorite", position);
				intent.putExtra("from_activity", "favorite");
				startActivity(intent);
			}
		});
		loadData(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
		if (hasPictureDetailsStartedActivity)
			timerDelayRemoveView(250, imageList);
	}

	public void loadData(boolean isRefresh) {
		isLoading = true;
		if (isRefresh)
			imageListObtained = new ArrayList<Image>();
		WebServiceSocket ws = new WebServiceSocket();
		ws.setWebServiceCommuncatorListener(this);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mainapp", "1"));
		// Ids of images already in the list are sent comma-joined as shown_ids; ids 5, 8 and 13
		// give "5,8,13".
		if (imageListObtained.size() > 0) {
			String imageidsforshownImages = "";
			String delim = "";
			for (int i = 0; i < imageListObtained.size(); i++) {
				imageidsforshownImages += delim + imageListObtained.get(i).getId();
				delim = ",";
			}
			nameValuePairs.add(new BasicNameValuePair("shown_ids", imageidsforshownImages));
		}
		// Request code 9 is the one onConnectionDone handles; this activity is passed as the
		// listener for the reply.
		ws.fetch(9, nameValuePairs, this);
	}

	/**
	 * Posts a task to a Handler on the calling thread's looper; after the given delay in
	 * milliseconds it reads the saved position and scrolls mList to it.
	 */
	public void timerDelayRemoveView(long time, final ListView mList ) { 
        Handler handler = new Handler(); 
        handler.postDelayed(new Runnable() { 
             public void run() {
            	 // Reads preference file "LOLPicsReborn", key "positionfavorite", where the viewer
            	 // opened from here saves its page. It falls back to the top row (0).
            	 pref = getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE);
		 		 lastKnownPosition = pref.getInt("positionfavorite",0);
		 		 mList.setSelection(lastKnownPosition); 
             } 
        }, time);
   } 

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are used; both request codes take the image list the viewer sent
		// back and bind a new adapter to it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11:
				if (data != null) {
					imageListObtained = data
							.getParcelableArrayListExtra("arraylist_of_images");
					adapter.notifyDataSetChanged();
					// Request 11 also scrolls to the position last read from preferences, which is
					// still -1 if the delayed read has not run yet.
					imageList.setSelection(lastKnownPosition);
					adapter = new MainPageActivityAdapter(this, R.layout.item_main_list,
							imageListObtained, true);
					imageList.setAdapter(adapter);
				}
				break;
			case 12:
				imageListObtained = data
						.getParcelableArrayListExtra("arraylist_of_images");
				adapter.notifyDataSetChanged();
				adapter = new MainPageActivityAdapter(this, R.layout.item_main_list,
						imageListObtained, true);
				imageList.setAdapter(adapter);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onConnectionOpen(int urlId) {
		progBar.setVisibility(View.VISIBLE);
		noResult.setVisibility(View.GONE);
	}

	@Override
	public void onConnectionError(String errorMessage) {
		// Clearing the flag lets scrolling request a page again after a failure. The spinners stop
		// as they do for an answer.
		isLoading = false;
		pullToRefreshListView.setRefreshing(false);
		progBar.setVisibility(View.GONE);
	}

	@Override
	public void onConnectionDone(int urlCode, String responseString, boolean fromCache) {
		try {
			// The flag and spinners are reset first, so they clear even if the parsing below
			// throws.
			isLoading = false;
			pullToRefreshListView.setRefreshing(false);
			progBar.setVisibility(View.GONE);
			switch (urlCode) {
			case 9:
				JSONObject jobject = new JSONObject(responseString);
				String newCount = jobject.getString("total_count");
				// More pages are assumed when the server's total is over 10: "12" sets hasMore and
				// "10" clears it.
				if (Integer.parseInt(newCount) > 10) {
					adapter.hasMore = true;
				} else {
					adapter.hasMore = false;
				}

				ArrayList<Image> tempList = ShowImageBaseActivity
						.getImagesListFromJson(responseString);
				// New images are appended to the current list, so each page adds rows below the
				// ones already shown.
				ShowImageBaseActivity.addAll(imageListObtained, tempList);
				adapter.setImageList(imageListObtained);
				break;
			}
		} catch (Exception e) {
		} finally {
			// Runs after success and after any caught parse error; the empty-state text appears
			// whenever the list is still empty.
			if (imageListObtained.size() > 0) {
			} else {
				noResult.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_favorites;
	}

	/**
	 * When a connectivity change leaves the device online, the adapter is invalidated and then
	 * notified so every row is rebuilt.
	 */
	public class InternetConnectionListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				return;
			}
			Boolean isConnected = Common.isOnline(context);
			if (isConnected) {
				try {
					adapter.notifyDataSetInvalidated();
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		}
	}
}
