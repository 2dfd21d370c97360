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
import com.zenredex.util.Common;
import com.zenredex.util.Image;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;
import com.zenredex.util.WebServiceSocketListener;
import com.sphinx.lolpics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Searches the pictures by a word (action 4 "search") and lists them as the feed does; a tap opens
 * the viewer, which pages the same search.
 */
public class SearchImageActivity extends BaseActivity implements WebServiceSocketListener {

	private MainPageActivityAdapter adapter = null;
	private ArrayList<Image> imageListObtained = new ArrayList<Image>();
	private ListView imageList;
	private EditText searchText;
	private TextView noResult;
	private ProgressBar progBar;
	private SwipeRefreshLayout pullToRefreshListView;
	private boolean isLoading = false;
	/** The word the list shows the pictures of. */
	private String searchWord = "";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getSupportActionBar().setTitle(R.string.search_image_title);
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
				if (position >= imageListObtained.size())
					return;
				Intent intent = new Intent(SearchImageActivity.this, ShowImageBaseActivity.class);
				intent.putExtra("image", imageListObtained.get(position));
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
		searchWord = searchText.getText().toString().trim();
		if (searchWord.length() > 0)
			loadData(true);
	}

	/**
	 * Asks for a page of the search. A refresh starts the list again; otherwise the ids already
	 * shown go as shown_ids and the answer is appended.
	 */
	public void loadData(boolean isRefresh) {
		if (isRefresh) {
			imageListObtained = new ArrayList<Image>();
			adapter.hasMore = false;
			adapter.setImageList(imageListObtained);
		}
		isLoading = true;
		WebServiceSocket ws = new WebServiceSocket();
		ws.setWebServiceCommuncatorListener(this);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("mainapp", "1"));
		nameValuePairs.add(new BasicNameValuePair("search", searchWord));
		if (imageListObtained.size() > 0)
			nameValuePairs.add(new BasicNameValuePair("shown_ids", MainPageActivity.shownIds(imageListObtained)));
		ws.fetch(4, nameValuePairs, this);
	}

	@Override
	public void onConnectionOpen(int urlId) {
		noResult.setVisibility(View.GONE);
		if (!pullToRefreshListView.isRefreshing())
			progBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConnectionError(String errorMessage) {
		isLoading = false;
		pullToRefreshListView.setRefreshing(false);
		progBar.setVisibility(View.GONE);
	}

	@Override
	public void onConnectionDone(int urlCode, String responseString, boolean jsonobjectOrEmpty) {
		isLoading = false;
		pullToRefreshListView.setRefreshing(false);
		progBar.setVisibility(View.GONE);
		adapter.hasMore = MainPageActivity.addPage(imageListObtained, responseString);
		adapter.setImageList(imageListObtained);
		noResult.setVisibility(imageListObtained.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_search_image;
	}
}
