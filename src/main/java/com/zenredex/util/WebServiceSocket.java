/*
 * Sends one form POST to a web service on a background thread and reports the response text
 * through a WebServiceSocketListener. A caller creates an instance, sets the listener, then calls
 * fetch, which appends user, token and action fields to the caller's list and starts the task.
 * doInBackground posts the list as a URL-encoded form, or as a multipart body when a file path was
 * given, and onPostExecute hands a non-empty reply to onConnectionDone. Failures reach
 * onConnectionError through a Handler created in fetch, so they arrive on the thread that called
 * fetch.
 */
package com.zenredex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WebServiceSocket extends AsyncTask<String, Integer, String> {
	/**
	 * Indexed by the action number given to fetch: the entry is sent as the action field and
	 * passed to doInBackground, where it becomes the request URL only when sameHost is false. For
	 * example, action 0 sends action=authenticate.
	 */
	private static String[] actions = new String[] { "authenticate",
			"getComments", "makefollower", "removefollower", "search", "feed",
			"images_uploadedbyuser", "getCommentsList", "getLikeList",
			"getFavoritesList", "checkActiveStatus", "getbaseurl",
			"postComment", "seenpicture", "getcountdown", "commentVote",
			"getlollive", "newcheckuser", "repostphoto", "registerdevice",
			"getimage", "http://statushost.example/api/status/getstatus",
			"newcheckemail",
			"http://node01.appserver.example/lolpics/user/iphoneUpload",
			"notificationsetting", "makeVoteNew" };
	/**
	 * Created in fetch on the calling thread, so fetch must run on a thread that has a Looper.
	 */
	private Handler handle;
	private List<NameValuePair> data;
	private int action;
	private String file;
	private String fileKey;
	/**
	 * When true, doInBackground ignores the action entry as a URL and posts to the fixed endpoint
	 * instead.
	 */
	private boolean sameHost;

	public WebServiceSocket() {
	}

	/**
	 * A non-null file switches doInBackground to a multipart upload, with the file's bytes sent
	 * under the part name fileKey.
	 */
	public WebServiceSocket(String file, String fileKey) {
		this.file = file;
		this.fileKey = fileKey;
	}

	/**
	 * Same as the four-argument fetch with sameHost true, so the request goes to the fixed
	 * endpoint.
	 */
	@SuppressLint("NewApi")
	public void fetch(int action, List<NameValuePair> data, Context context) {
		fetch(action, data, true, context);
	}

	/**
	 * Adds fields to the caller's own list, so reusing a list across calls repeats them. An
	 * AsyncTask instance can run only once, so each call needs a new WebServiceSocket. An action
	 * outside 0 to 25 throws ArrayIndexOutOfBoundsException before the task starts.
	 */
	@SuppressLint("NewApi")
	public void fetch(int action, List<NameValuePair> data, boolean sameHost,
			Context context) {
		this.data = data;
		this.action = action;
		this.sameHost = sameHost;
		this.handle = new Handler();
		User user = Common.getCurrentUser(context);
		// Both user_id and userid carry the same value; with no current user, both are 0.
		if (user != null) {
			this.data.add(new BasicNameValuePair("user_id", (user.getUserId())));
			this.data.add(new BasicNameValuePair("userid", (user.getUserId())));
		} else {
			this.data.add(new BasicNameValuePair("user_id", "0"));
			this.data.add(new BasicNameValuePair("userid", "0"));
		}

		SharedPreferences preferences = context.getSharedPreferences(
				"LOLPicsReborn", Context.MODE_PRIVATE);
		// The stored token, or an empty string when none has been saved.
		this.data.add(new BasicNameValuePair("token", preferences.getString(
				"token", "")));
		this.data.add(new BasicNameValuePair("action", WebServiceSocket.actions[action]));
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool executor
		// is used to let several requests overlap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { actions[action] });
		} else {
			execute(actions[action]);
		}
		// Fires only after the task has started, so a listener set after fetch misses this event
		// and may also miss the result.
		if (listener != null) {
			listener.onConnectionOpen(action);
		}
	}

	private WebServiceSocketListener listener;

	public void setWebServiceCommuncatorListener(
			WebServiceSocketListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		String url = params[0];
		String result = null;
		// The action entry is replaced by the fixed endpoint, and the action then travels only as
		// the form field added in fetch.
		if (sameHost) {
			url = "http://www.appserver.example/lolpics/api/getDataV8.php?";
		}
		final HttpParams httpParameters = new BasicHttpParams();
		// Both the connect timeout and the read timeout are 40000 ms, which is 40 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
		HttpConnectionParams.setSoTimeout(httpParameters, 40000);
		HttpClient httpclient;
		httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);

		try {
			// The whole file is read into memory, with its length cast to int, and sent as one
			// part named by fileKey, followed by every form field as a UTF-8 text part.
			if (file != null) {
				File myfile = new File(file);
				FileInputStream fs = new FileInputStream(myfile);
				BufferedInputStream bis = new BufferedInputStream(fs);
				byte[] bytes = new byte[(int) myfile.length()];
				bis.read(bytes);
				fs.close();
				String fileName = myfile.getName();

				ByteArrayBody fileBody = new ByteArrayBody(bytes, fileName);
				// Prepare the Entity.
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart(fileKey, fileBody);

				for (int i = 0; i < data.size(); i++) {
					// Each element must be a BasicNameValuePair; any other NameValuePair raises
					// ClassCastException, which the last catch reports as an unknown exception.
					BasicNameValuePair pair = (BasicNameValuePair) data.get(i);
					reqEntity.addPart(pair.getName(), new StringBody(pair
							.getValue(), Charset.forName("UTF-8")));
				}

				httppost.setEntity(reqEntity);
			} else {
				// Without a file, the fields go out as an ordinary UTF-8 URL-encoded form body.
				httppost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
			}
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			result = EntityUtils.toString(entity, "UTF-8");
			
			Log.d("hi", result);
		} catch (UnsupportedEncodingException e) {
			sendError("This encoding is not supported");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			sendError("Unknown Protocol Used.");
			e.printStackTrace();
		} catch (IOException e) {
			sendError("No connection to the server.");
			e.printStackTrace();
		} catch (Exception e) {
			sendError("Unknown exception.");
			e.printStackTrace();
		}
		// Stays null when any exception was caught, so onPostExecute skips onConnectionDone and
		// the caller sees only the error callback.
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// A null or empty body produces no callback at all; this class always passes false for
		// fromCache.
		if (result != null && !result.equalsIgnoreCase("")) {
			if (listener != null) {
				listener.onConnectionDone(action, result, false);
			}
		}
	}

	private void sendError(final String text) {
		// doInBackground runs off the calling thread, so the error callback is posted to the
		// handler made in fetch to run on fetch's thread.
		handle.post(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onConnectionError(text);
				}
			}
		});
	}
}
