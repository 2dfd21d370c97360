/*
 * Posts a user-list request (search, likes, block list, followers or following) to the server API
 * and turns the JSON reply into User objects. getUser builds the parameters from REQUEST and reads
 * "total_count" into usersCount. It then appends one User per "data" entry to a list owned by the
 * instance and returns that same list. Because the list is created only in the constructors,
 * repeated calls on one instance add to it. Failures set isException, which is reported on the UI
 * thread.
 */
package com.zenredex.util;

import android.app.Activity;
import android.content.Context;

import com.zenredex.activities.SearchPeopleActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListResponse {

	private ArrayList<User> usersListFromJson = null;
	private boolean isException;
	private Context _context;
	/**
	 * Sent as "isFromReport" on every request; "N" unless the SearchPeopleActivity constructor
	 * supplies another value.
	 */
	private String isReporting = "N";
	private int usersCount;

	public UserListResponse(Context context) {
		this._context = context;
		usersListFromJson = new ArrayList<User>();
	}

	public UserListResponse(SearchPeopleActivity context, String isReporting) {
		this.isReporting = isReporting;
		this._context = context;
		usersListFromJson = new ArrayList<User>();
	}

	/**
	 * Holds the server's total_count from the last parsed reply, not the size of the returned
	 * list.
	 */
	public int getCount() {
		return usersCount;
	}

	public ArrayList<User> getUser(String action, String id,
			final StringBuilder followID, int REQUEST) {

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

		// IS_LIKE_LIST_FROM_COMMENTS matches none of the branches below either, so it posts only
		// isFromReport.
		if (REQUEST != Common.IS_LIKE_LIST_FROM_COMMENTS)
			nameValuePair.add(new BasicNameValuePair("action", action));
		nameValuePair.add(new BasicNameValuePair("isFromReport", isReporting));

		String response = null;

		if (REQUEST == Common.IS_SEARCH_USER) {
			nameValuePair.add(new BasicNameValuePair("userids", followID
					.toString()));
			nameValuePair.add(new BasicNameValuePair("search", String
					.valueOf(id)));
		} else if (REQUEST == Common.IS_LIKE_LIST) {
			nameValuePair.add(new BasicNameValuePair("pictureid", id));
			nameValuePair.add(new BasicNameValuePair("likeids", followID
					.toString()));
		} else if (REQUEST == Common.FOR_BLOCK_LIST) {
			nameValuePair.add(new BasicNameValuePair("userids", followID
					.toString()));
			nameValuePair.add(new BasicNameValuePair("blocker_userid", id));
		} else if (REQUEST == Common.FOR_FOLLOWERS_LIST) {
			nameValuePair.add(new BasicNameValuePair("userid", id));
			nameValuePair.add(new BasicNameValuePair("followerids", followID
					.toString()));
		} else if (REQUEST == Common.FOR_FOLLOWING_LIST) {
			nameValuePair.add(new BasicNameValuePair("userid", id));
			nameValuePair.add(new BasicNameValuePair("followingids", followID
					.toString()));
		}

		// Request failures here are not reported to the user
		if (REQUEST == Common.IS_LIKE_LIST
				|| REQUEST == Common.IS_LIKE_LIST_FROM_COMMENTS) {
			try {
				response = ConnectionToHttp.executePostRquest("http://www.app.example/lolpics/api/getDataV8.php?", nameValuePair);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				response = "";
			} catch (IOException e) {
				e.printStackTrace();
				response = "";
			}
		} else {
			try {
				response = ConnectionToHttp.executePostRquest("http://www.app.example/lolpics/api/getDataV8.php?", nameValuePair);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				isException = true;
				response = "";
			} catch (Exception e) {
				e.printStackTrace();
				isException = true;
				response = "";
			}
		}

		try {
			Log.v("Name value pair", nameValuePair.toString());
			// A "fail" reply (any case) skips parsing and returns the list unchanged. An empty
			// reply after a caught failure reaches new JSONObject, which throws a JSONException
			// that is caught below without setting isException.
			if (!response.equalsIgnoreCase("fail")) {
				JSONObject jsonObject;
				JSONArray jsonArray;
				try {
					jsonObject = new JSONObject(response);
					// A non-numeric total_count throws NumberFormatException, which is not a
					// JSONException, so the outer catch handles it and sets isException.
					usersCount = Integer.valueOf(jsonObject.getString("total_count"));
					jsonArray = jsonObject.getJSONArray("data");

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject profileContent = jsonArray
								.getJSONObject(i);
						String uid = null, uname = null, uimage = null;
						// Fields are read in order, so a missing "user_name" leaves uname and
						// uimage null while uid is kept.
						try {
							uid = profileContent.getString("userid");
							uname = profileContent.getString("user_name");
							uimage = profileContent.getString("image_url");
						} catch (JSONException e) {
							Log.v("LOLPicsReborn", "VALUE NOT FOUND");
						}
						User user;
						user = new User(uid, uname, uimage);
						// Each optional field has its own try so that one missing key does not
						// skip the rest; a missing gender leaves the default "M".
						try {
							user.setLikeId(profileContent
									.getString("like_id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							user.setFollowerId(profileContent
									.getString("followerid"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							user.setGender(profileContent
									.getString("gender"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.v("LOLPicsReborn User is", user.toString());
						usersListFromJson.add(user);
					}

					Log.v("LOLPicsReborn List from Jeson oject obtained is",
							jsonArray.toString());
					Log.v("LOLPicsReborn List from Jeson oject obtained is",
							usersListFromJson.toString());
					setAdapter(usersListFromJson);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			isException = true;
		}

		((Activity) _context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The flag is read when the UI thread runs, and is replaced with the value
				// returned by showExceptionMessage.
				if (isException)
					isException = Common.showExceptionMessage(_context,
							isException);
			}
		});

		return usersListFromJson;
	}

	/**
	 * getUser passes the field itself, so the stored list and the returned list are the same
	 * object.
	 */
	private ArrayList<User> setAdapter(ArrayList<User> usersListFromJson1) {
		usersListFromJson = usersListFromJson1;

		return usersListFromJson1;
	}
}
