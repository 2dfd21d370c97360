/*
 * Lets a signed-in user pick the categories they subscribe to, and saves that choice. onCreate
 * takes the user from the intent or from the stored current user; with neither, it opens sign-up
 * instead. getCategoryList fetches the categories on a worker thread and then posts two messages.
 * The first goes to handler, which shows status toasts. The second goes to handlerForAdapter,
 * which builds the adapter and ticks rows found in the application's subscribed categories or in
 * the ids saved in preferences. Row clicks and the select-all box change the adapter's ticks, and
 * the Save menu item sends the ticked ids to the server, stores them, updates the application's
 * list and closes the screen.
 */
package com.zenredex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zenredex.adapters.SubscribeToCategoryActivityAdapter;
import com.zenredex.util.BaseAsyncTask;
import com.zenredex.util.Category;
import com.zenredex.util.Common;
import com.zenredex.util.ConnectionToHttp;
import com.zenredex.util.MyApplication;
import com.zenredex.util.TrueFalseResponse;
import com.zenredex.util.User;
import com.sphinx.lolpics.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeToCategoryActivity extends BaseActivity {

	private CheckBox	checkCategory;
	private ListView		categoryList;
	private User			user;
	private ProgressDialog pd=null;
	/**
	 * Filled by the worker thread in getCategoryList and read by handlerForAdapter on message 11,
	 * which is sent only after the whole parsing loop has run.
	 */
	private ArrayList<Category>	categoryListFromJson	= null;
	/**
	 * Set when onCreate found no user and opened sign-up; onResume uses it to load the list once a
	 * user exists.
	 */
	private boolean	isLoginRequested=false;
	private SubscribeToCategoryActivityAdapter adapter;
	private boolean isResponse=false;
	/**
	 * Colon-separated ids of the last saved selection; Save rebuilds it, and it is the fallback
	 * value when saved ids are read from preferences.
	 */
	private StringBuilder tempIds = new StringBuilder();
	/**
	 * Tells the select-all listener whether an uncheck came from the user (true, so all rows are
	 * cleared) or from a row click (false, so the rows are left as they are).
	 */
	protected boolean isUnselsected = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = getIntent().getParcelableExtra("user");
		isLoginRequested=false;
		// The intent extra wins; otherwise the stored current user is used, and with neither the
		// activity opens sign-up and closes before any view is looked up.
		if (user == null) {
			user = Common.getCurrentUser(getApplicationContext());
			if(user==null)
			{
				isLoginRequested=true;
				Intent in=new Intent(SubscribeToCategoryActivity.this, SignupActivity.class);
				startActivity(in);
				finish();
				return;
			}
		}
		
		checkCategory = (CheckBox) findViewById(R.id.checkCategory);
		categoryList = (ListView) findViewById(R.id.listSubscribeList);
		
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles just this row, then unticks the select-all box; isUnselsected is cleared
				// first so the box's listener keeps the other rows' ticks instead of clearing them
				// all.
				adapter.setSelected(position, !adapter.isCategorySelectedAt(position));
				adapter.notifyDataSetChanged();
				
				isUnselsected = false;
				checkCategory.setChecked(false);
			}
		});
		
		checkCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Before the list has loaded there are no rows to tick.
				if (adapter == null)
					return;
				// Checking always ticks every row. Unchecking clears every row only when
				// isUnselsected is true; after a row click it is false, so the else branch leaves
				// the rows alone.
				if (isChecked || isUnselsected) {
					final int count = adapter.getCount();
					for (int i = 0; i < count; i++) {
						adapter.setSelected(i, isChecked);
					}
					adapter.notifyDataSetChanged();
					isUnselsected = true;
					
				} else {
					isUnselsected = false;
				}
			}
		});

		categoryListFromJson = new ArrayList<Category>();
		if (user != null) {
			getCategoryList(user);
		}
	}
	

	/**
	 * Shows the progress dialog, reusing it on later calls, and fetches the list on a new thread
	 * so the network call stays off the UI thread; dialog errors are ignored.
	 */
	private void getCategoryList(final User user) {

		try {
			if (pd == null) {
				pd = ProgressDialog.show(this, "", getString(R.string.please_wait));
			} else {
				pd.show();
			}
		} catch (Exception e) {
		}
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Both messages start at 2, the failure code. A network exception leaves both at
				// 2, a "fail" reply sets only the status to 3, and malformed JSON leaves the
				// adapter message at 2.
				Message msgLoginBox=new Message();
				msgLoginBox.what=2;
				Message msgAdapterBox=new Message();
				msgAdapterBox.what=2;
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("action", "getcategorylist"));
				params.add(new BasicNameValuePair("user_id", user.getUserId()));

				try {
					String responseLoginBox = ConnectionToHttp.executePostRquest("http://www.photo-host.example/lolpics/api/getDataV8.php?", params);
					if (responseLoginBox.equalsIgnoreCase("fail")) {
						msgLoginBox.what = 3;
					} else {
						JSONArray jObj;
						try {
							jObj = new JSONArray(responseLoginBox);
							msgLoginBox.what = 1;
							// Each element needs all six fields; a missing one throws
							// JSONException, which skips the rest, so the status stays 1 while the
							// adapter message stays 2.
							for (int i = 0; i < jObj.length(); i++) {
								JSONObject jsonObj = jObj.getJSONObject(i);

								String categoryId = jsonObj.getString("id");
								String userId = jsonObj.getString("userid");
								String categoryName = jsonObj.getString("name");
								String weight = jsonObj.getString("weight");
								String imageUrl = jsonObj.getString("imageurl");
								String enableUpload = jsonObj.getString("enable_upload");
								Category category = new Category(categoryId, userId, categoryName, weight, imageUrl, enableUpload);
								categoryListFromJson.add(category);
							}
							
							setAdapterList(categoryListFromJson);
							msgAdapterBox.what = 11;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Both messages are always sent, so both handlers run and each dismisses the
				// dialog if it is still showing.
				handler.sendMessage(msgLoginBox);
				handlerForAdapter.sendMessage(msgAdapterBox);
			}
		}).start();
	}
	
	@SuppressWarnings("rawtypes")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
			}
			switch (msg.what) {

			case 1:
				if (getIntent().getBooleanExtra("show_login_toast", false)) {
					Toast.makeText(SubscribeToCategoryActivity.this, getString(R.string.login_success), Toast.LENGTH_LONG).show();
				}

				break;

			case 2:
				Common.showExceptionMessage(SubscribeToCategoryActivity.this, false);
				break;
			}
		}
	};
	
	private ArrayList<Category> setAdapterList(ArrayList<Category> categoryListFromJson) {
		this.categoryListFromJson = categoryListFromJson;
		return categoryListFromJson;
	}
	
	/**
	 * On 11 it builds the list; on 2 it shows a connection toast and closes the activity, so any
	 * failed or malformed load ends the screen.
	 */
	Handler handlerForAdapter = new Handler() {
		
		@SuppressWarnings("rawtypes")
		public void handleMessage(Message msg) {
			
			if (pd != null && pd.isShowing()) {
				try {
					pd.dismiss();
				} catch (Exception e) {
				}
			}
			
			switch (msg.what) {
			
			case 2:
				Toast.makeText(SubscribeToCategoryActivity.this, getString(R.string.make_sure_you_are_connected_to_internet), Toast.LENGTH_LONG).show();
				finish();
				break;
				
			case 11:
				
				ArrayList<Boolean> categotyCheckList = new ArrayList<Boolean>();
				MyApplication myApp = (MyApplication) getApplication();
				SharedPreferences pref = getSharedPreferences("LOLPicsReborn", MODE_PRIVATE);
				// Saved ids form a colon-separated string such as "3:7", which ticks the
				// categories with ids 3 and 7. When nothing is saved, the current tempIds is used
				// instead, and empty pieces after the split are skipped below.
				String savedIDs = pref.getString("subscribe_categoryids", tempIds.toString());
				if (savedIDs == null) {
					savedIDs = "";
				}
				String[] ids = savedIDs.split(":");
				if (ids == null) {
					ids = new String[1];
				}
				for (Category category : categoryListFromJson) {
					// A category already in the application's subscribed list is ticked without
					// checking the saved ids.
					if (myApp.getSubscribedCategories().contains(category)) {
						categotyCheckList.add(true);
						continue;
					}
					boolean contains = false;
					for (String id : ids) {
						if (!TextUtils.isEmpty(id) && id.equals(category.getCategoryId())) {
							contains = true;
							break;
						}
					}
					categotyCheckList.add(contains);
				}
				// The tick list is built in the same order as categoryListFromJson, so index i in
				// both refers to the same row.
				adapter = new SubscribeToCategoryActivityAdapter(SubscribeToCategoryActivity.this, R.layout.customelist_subscribe_category, categoryListFromJson, categotyCheckList, true);
				categoryList.setAdapter(adapter);
				int checkCount = 0;
				for (Boolean checked : categotyCheckList) {
					if (checked) {
						checkCount++;
					}
				}
				// When every row is ticked the select-all box is checked too, and an empty list
				// counts as all ticked; the box's listener then ticks all rows again, which
				// changes nothing.
				if (categoryListFromJson.size() == checkCount) {
					checkCategory.setChecked(true);
				}
			}
		}
	};
	
	public StringBuilder getIdsOfDisplayedCategpry(ArrayList<Category> categoryListFromJson2) {

		if (categoryListFromJson2 != null) {
			for (Category categeory : categoryListFromJson2) {

				if (!TextUtils.isEmpty(categeory.getCategoryId())) {
					if (tempIds.length() > 0) {
						tempIds.append(": ");
					}
					tempIds.append(categeory.getCategoryId());
				}
			}
		}
		return tempIds;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_subscribe;
	}

	@Override
	protected void onResume() {
		super.onResume();
		user = Common.getCurrentUser(getApplicationContext());
		if(isLoginRequested)
		{
			if(user!=null)
			{
				getCategoryList(user);
				isLoginRequested=false;
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_signup_one_two_three, menu);
		// The sign-up menu is reused, with its next item relabelled as Save.
		menu.findItem(R.id.menu_next).setTitle("Save");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		// Save does nothing before the list has loaded.
		if (id == R.id.menu_next && adapter != null) {
			
			// Rebuilds the id string from the adapter's ticks, joined by colons: ticked rows with
			// ids 4 and 9 give "4:9". With no ticks, the user is asked to pick one and nothing is
			// sent.
			tempIds = new StringBuilder();
			final int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				if (adapter.isCategorySelectedAt(i)) {
					if (tempIds.length() > 0) {
						tempIds.append(":");
					}
					tempIds.append(((Category) adapter.getItem(i)).getCategoryId());
				}
			}
			
			if (tempIds.length() > 0) {
				new BaseAsyncTask<Object, Void, Boolean>(){

					@Override
					public void internetNotConnected() {
						Common.showAlert(SubscribeToCategoryActivity.this, 
								getString(com.edmodo.cropper.R.string.app_name), 
								getString(R.string.make_sure_you_are_connected_to_internet));
					}
					
					@Override
					protected Boolean doInBackground(Object... params) {
						TrueFalseResponse tfr = new TrueFalseResponse(SubscribeToCategoryActivity.this);
						// A missing user is sent as "0". The ids are written to preferences
						// whatever the server answers, so the next load ticks them.
						isResponse = tfr.getResponse("insertsubscribe_categorylist", user == null ? "0" : user.getUserId(), tempIds.toString(), null, Common.FOR_INSET_CATEGORY);
						
						SharedPreferences pref= getSharedPreferences("LOLPicsReborn", MODE_PRIVATE);
						pref.edit().putString("subscribe_categoryids", tempIds.toString()).commit();
						
						return isResponse;
					}

					@Override
					public void onPostExecute(Boolean isResponse) {
						if (isResponse) {
							// On success the application's list becomes a synthetic all-pictures
							// category with id 0, followed by the ticked categories in row order.
							// The refresh_list flag is then set in preferences before the screen
							// closes.
							ArrayList<Category> categoryList = new ArrayList<Category>();
							Category allCategory = new Category("0", "", getString(R.string.lol_all_pics), "", "", "");
							categoryList.add(allCategory);
							int selectableCount = adapter.getCount();
							for (int i = 0; i < selectableCount;i++) {
								if (adapter.isCategorySelectedAt(i)) {
									Category category = (Category) adapter.getItem(i);
									categoryList.add(category);
								}
							}
							((MyApplication)getApplication()).setSubscribedCategories(categoryList);
							
							SharedPreferences pref= getSharedPreferences("LOLPicsReborn", MODE_PRIVATE);
							pref.edit().putBoolean("refresh_list", true).commit();
							SubscribeToCategoryActivity.this.finish();
						} else {
							Common.showAlert(SubscribeToCategoryActivity.this, "", getString(R.string.make_sure_you_are_connected_to_internet));
						}
					}
					
				}.execute(null, null);
			} else {
				Common.showAlert(this, getString(R.string.lol_pics), getString(R.string.select_atleast_one_cat));
			}
		}
		// The item is passed to the base class in every case, Save included.
		return super.onOptionsItemSelected(item);
	}
}
