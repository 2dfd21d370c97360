/*
 * Posts a request to a fixed endpoint, with parameters chosen by list type, and parses the JSON
 * reply into Image objects. Afterwards it keeps the server's total count, a success flag and the
 * last exception for callers to read. getImage does the network work on the calling thread, then
 * posts a Runnable through the Context cast to Activity, so the context must be an Activity.
 * Parsed images are appended to one list per instance, so repeated calls accumulate results.
 */
package com.zenredex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageListResponse {

	private Context context;
	private ProgressDialog pd = null;
	private ArrayList<Image> imageListFromJson = null;
	private int imagesCount;
	private MyApplication ma = null;
	private boolean isException;
	/**
	 * Sent as the isFromReport parameter; "N" unless the three-argument constructor supplies
	 * another value.
	 */
	private String isReporting = "N";
	private Exception e;
	/**
	 * Static, so it is shared by all instances. It is set to 0 on a "fail" reply and to 1 once
	 * "total_count" and "data" parse. It is never reset, so a call that throws earlier leaves the
	 * previous value.
	 */
	private static int response;

	public ImageListResponse(Context context) {
		this.context = context;
		imageListFromJson = new ArrayList<Image>();
		ma = null;
	}

	public ImageListResponse(Context context, MyApplication ma) {
		this.context = context;
		imageListFromJson = new ArrayList<Image>();
		this.ma = ma;
	}

	public ImageListResponse(Context context, MyApplication ma,
			String isReporting) {
		this.context = context;
		this.ma = ma;
		imageListFromJson = new ArrayList<Image>();
		this.isReporting = isReporting;
	}

	/**
	 * The server's total_count from the last parsed reply, not the size of the returned list.
	 */
	public int getCount() {
		return imagesCount;
	}

	/**
	 * The type argument picks the parameters. For search lists, search is the query; for category
	 * lists, search is sent as categoryid. Any other type sends only action and isFromReport.
	 */
	public ArrayList<Image> getImage(final String action, final int page,
			String search, String uid, int flag, int type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", action));
		params.add(new BasicNameValuePair("isFromReport", isReporting));
		if (type == Common.FOR_SEARCH_IMAGELIST) {
			params.add(new BasicNameValuePair("mainapp", "1"));
			params.add(new BasicNameValuePair("search", search));
			params.add(new BasicNameValuePair("page", page + ""));
		} else if (type == Common.FOR_IMAGELIST_BY_CATEGORY) {
			params.add(new BasicNameValuePair("page", page + ""));
			if (uid != null)
				params.add(new BasicNameValuePair("userid", uid));
			params.add(new BasicNameValuePair("categoryid", search));
		}
		try {
			String serverReply = ConnectionToHttp
					.executePostRquest(
							"http://www.pics-api.example/pics/api/getDataV8.php?",
							params);
			// A literal "fail" reply, in any letter case, sets the flag to 0 and adds nothing. A
			// null reply throws here and is caught below as an exception.
			if (serverReply.equalsIgnoreCase("fail"))
				response = 0;
			else
				try {
					JSONObject js = new JSONObject(serverReply);
					// A non-numeric count throws NumberFormatException rather than JSONException,
					// so the outer Exception handler sets isException.
					imagesCount = Integer.valueOf(js.getString("total_count"));
					JSONArray data = js.getJSONArray("data");
					response = 1;

					for (int i = 0; i < data.length(); i++) {
						JSONObject jData = data.getJSONObject(i);
						String id = null, description = null, categoryID = null, categoryName = null, userId = null, imageUrl = null, imagelink = null, rate = null, numberofrate = null, numberOfDownload = null, numberOfComment = null, createdDate = null, attribution = null, status = null, publishTime = null, appearMainApp = null, userName = null, timeAgo = null, followStatus = null;
						// Keys are read in order, so the first missing key leaves that field and
						// all later ones null, yet the image is still added below.
						try {
							id = jData.getString("id");
							description = jData.getString("description");
							categoryID = jData.getString("categoryid");
							userId = jData.getString("userid");
							imageUrl = jData.getString("image_url");
							imagelink = jData.getString("imageurl");
							rate = jData.getString("rate");
							numberofrate = jData.getString("numberofrate");
							numberOfDownload = jData
									.getString("numberofdownload");
							numberOfComment = jData.getString("numberofcomment");
							createdDate = jData.getString("createddate");
							attribution = jData.getString("attribution");
							status = jData.getString("status");
							publishTime = jData.getString("publishtime");
							appearMainApp = jData.getString("appearmainapp");
							userName = jData.getString("username");
							timeAgo = jData.getString("timeago");
							followStatus = jData.getString("follow_status");

						} catch (JSONException e) {
							this.e = e;
							Log.v("LOLPicsRebornField Not Found", "NOT FOUND");
						}
						// to get the name of category
						if (ma != null && !TextUtils.isEmpty(categoryID)
								&& TextUtils.isEmpty(categoryName)) {
							// indexOf compares with equals, so whether a Category holding only the
							// id matches depends on how Category defines equality.
							Category currnt = new Category();
							currnt.setCategoryId(categoryID);
							int indexofCategory = ma.getCategories().indexOf(
									currnt);
							if (indexofCategory >= 0)
								categoryName = ma.getCategories()
										.get(indexofCategory).getCategoryName();
						}
						// optString falls back to "0" for missing vote fields; content_type falls
						// back to an empty string.
						String voteCount = jData.optString("vote_value", "0");
						String total_vote_count = jData.optString(
								"total_votes", "0");
						String contentTypeCurrent = jData.optString("content_type");

						Image image = new Image(id, description, categoryID,
								userId, imagelink, rate, numberofrate,
								numberOfDownload, numberOfComment, createdDate,
								attribution, status, publishTime,
								appearMainApp, userName, timeAgo, categoryName,
								imageUrl, followStatus, voteCount,
								total_vote_count, contentTypeCurrent);
						imageListFromJson.add(image);
					}
				} catch (JSONException e) {
					this.e = e;
					e.printStackTrace();
				}
		} catch (IllegalStateException e) {
			this.e = e;
			isException = true;
			e.printStackTrace();
		} catch (Exception e) {
			this.e = e;
			e.printStackTrace();
			isException = true;
		}
		((Activity) context).runOnUiThread(new Runnable() {

			// Runs later on the UI thread; getImage returns without waiting for it. Failures of
			// dismiss are swallowed, and showExceptionMessage's return value replaces the flag.
			@Override
			public void run() {
				try {
					pd.dismiss();
				} catch (Exception e) {

				}
				if (isException) {
					isException = Common.showExceptionMessage(context,
							isException);
				}
			}
		});
		// Returns the instance's own list, which also holds results from earlier calls.
		return imageListFromJson;
	}

	public int getRsponse() {
		return response;
	}

	public Exception getE() {
		return e;
	}
}
