/*
 * Shares the typed word, the page count and the loaded list between the refresh, scroll and tap
 * listeners. search() sets the word and calls loadData(true) to restart from the first page, and
 * reaching the end of the list calls loadData(false) for the next page. Each page is fetched on a
 * background task. A page that arrives after the word has changed is dropped.
 */
package com.zenredex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenredex.adapters.MainPageActivityAdapter;
import com.zenredex.util.BaseAsyncTask;
import com.zenredex.util.Common;
import com.zenredex.util.Image;
import com.zenredex.util.ImageListResponse;
import com.zenredex.util.MyApplication;
import com.zenredex.util.User;
import com.sphinx.lolpics.R;

import java.util.ArrayList;


/**
 * Searches the pictures by a word (ImageListResponse, "search" by page) and lists them as the feed
 * does; a tap opens the viewer, which pages the same search, or in reporting mode the report.
 */
public class SearchImageActivity extends BaseActivity {

	private MainPageActivityAdapter adapter = null;
	/**
	 * On each refresh this is replaced by a new list rather than cleared, and the adapter is given
	 * the new list through setImageList.
	 */
	private ArrayList<Image> imageListObtained = new ArrayList<Image>();
	private ListView imageList;
	private EditText searchText;
	private TextView noResult;
	private ProgressBar progBar;
	private SwipeRefreshLayout pullToRefreshListView;
	/**
	 * Set while a page request runs so that onScroll does not start a second one; every task
	 * callback clears it.
	 */
	private boolean isLoading = false;
	/** The word the list shows the pictures of. */
	private String searchWord = "";
	/** The last page of the search in the list. */
	private int page = 0;
	/** "Y" when the search picks a picture to report (Settings' report screen), else "N". */
	private String isFromReport;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getSupportActionBar().setTitle(R.string.search_image_title);
		// Any value other than "Y" counts as "N". The string itself, not a boolean, is passed to
		// ImageListResponse.
		isFromReport = "Y".equals(getIntent().getStringExtra("isFromReport")) ? "Y" : "N";
		progBar = (ProgressBar) findViewById(R.id.progressBar);
		noResult = (TextView) findViewById(R.id.emptytext);
		searchText = (EditText) findViewById(R.id.search_image_text);
		pullToRefreshListView = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		pullToRefreshListView.setColorSchemeColors(Common.SWIPE_REFRESH_COLORS[0],
				Common.SWIPE_REFRESH_COLORS[1], Common.SWIPE_REFRESH_COLORS[2],
				Common.SWIPE_REFRESH_COLORS[3]);
		pullToRefreshListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads the current word from its first page.
				loadData(true);
			}
		});
		imageList = (ListView) findViewById(R.id.listSearchImage);
		adapter = new MainPageActivityAdapter(this, R.layout.item_main_list, imageListObtained, false);
		imageList.setAdapter(adapter);
		imageList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The loader row, last in the list, asks for the next page as soon as it shows.
				if (adapter.hasMore && !isLoading && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadData(false);
				}
			}
		});
		imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions past the pictures, such as the loader row, are ignored.
				if (position >= imageListObtained.size())
					return;
				if (isFromReport.equals("Y")) {
					// The picked picture goes on to the reason for the report.
					Intent intent = new Intent(SearchImageActivity.this, ReportImageReasonActivity.class);
					intent.putExtra("image", imageListObtained.get(position));
					intent.putExtra("user", (User) getIntent().getParcelableExtra("user"));
					intent.putExtra("title", getString(R.string.report_image));
					startActivity(intent);
					return;
				}
				Intent intent = new Intent(SearchImageActivity.this, ShowImageBaseActivity.class);
				intent.putExtra("image", imageListObtained.get(position));
				// The viewer receives the whole list, the tapped index and the word, so it can
				// carry on with the same search.
				intent.putExtra("arraylist_of_images", imageListObtained);
				intent.putExtra("positionSearchImageActivity", position);
				intent.putExtra("from_activity", "SearchImageActivity");
				intent.putExtra("search_by_word", searchWord);
				intent.putExtra("user", (User) getIntent().getParcelableExtra("user"));
				startActivity(intent);
			}
		});
		findViewById(R.id.search_image_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
	}

	private void search() {
		// A blank entry starts no load but still replaces searchWord. Any page still on its way
		// for the previous word is then dropped in onPostExecute.
		searchWord = searchText.getText().toString().trim();
		if (searchWord.length() > 0)
			loadData(true);
	}

	/**
	 * Asks ImageListResponse for a page of the search (the first page on a refresh) and appends
	 * the pictures not shown yet.
	 */
	public void loadData(final boolean isRefresh) {
		// A refresh starts a new list and page count before the request and hides the loader row
		// until the answer shows that more pages exist.
		if (isRefresh) {
			imageListObtained = new ArrayList<Image>();
			page = 0;
			adapter.hasMore = false;
			adapter.setImageList(imageListObtained);
		}
		isLoading = true;
		noResult.setVisibility(View.GONE);
		// The bar shows only when the swipe spinner is not already showing this load.
		if (!pullToRefreshListView.isRefreshing())
			progBar.setVisibility(View.VISIBLE);
		// The word is captured now so that the answer can be checked against searchWord when it
		// arrives.
		final String word = searchWord;
		final ImageListResponse response = new ImageListResponse(this, MyApplication.getInstance(), isFromReport);
		new BaseAsyncTask<Object, Void, ArrayList<Image>>() {
			@Override
			public void internetNotConnected() {
				isLoading = false;
				pullToRefreshListView.setRefreshing(false);
				progBar.setVisibility(View.GONE);
				Common.showAlert(SearchImageActivity.this, getString(R.string.lol_pics),
						getString(R.string.make_sure_you_are_connected_to_internet));
			}

			@Override
			protected ArrayList<Image> doInBackground(Object... params) {
				// Asks for the page after the last one kept; after a refresh page is 0, so page 1
				// is requested.
				return response.getImage("search", page + 1, word, null, 0, Common.FOR_SEARCH_IMAGELIST);
			}

			@Override
			public void onPostExecute(ArrayList<Image> images) {
				// The flag and spinners are reset before the word check, so a dropped answer still
				// ends the loading state.
				isLoading = false;
				pullToRefreshListView.setRefreshing(false);
				progBar.setVisibility(View.GONE);
				if (!word.equals(searchWord))
					return;
				// page goes up only for answers that are kept, so a dropped page is requested
				// again on the next load.
				page++;
				ShowImageBaseActivity.addAll(imageListObtained, images);
				// More pages are expected while the last page brought pictures and the list is
				// shorter than the response's total count. For example, 20 shown out of 45 keeps
				// the loader row, while 45 out of 45 hides it.
				adapter.hasMore = images.size() > 0 && imageListObtained.size() < response.getCount();
				adapter.setImageList(imageListObtained);
				// The empty text shows only when an answer for the current word leaves the list
				// empty.
				noResult.setVisibility(imageListObtained.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}.execute();
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_search_image;
	}
}
