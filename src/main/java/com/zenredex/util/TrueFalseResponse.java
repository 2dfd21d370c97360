/*
 * Sends single-action POST requests to the server API and turns the plain-text reply into a
 * success flag. getResponse builds its parameters from requestedFor and reads the reply for
 * "false", "true" or "suspend". forgetPassword returns the raw reply, and reportProfileImage uses
 * the same true/false reading. An instance keeps isSuccess and isException from one call to the
 * next. requestSucceeded is set only by getResponse, and isSuspended is static and shared by all
 * instances.
 */
package com.zenredex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TrueFalseResponse {

	/**
	 * Set only by getResponse and read through hasRequestSucceeded; the other two request methods
	 * leave it alone.
	 */
	private boolean requestSucceeded = false;
	private boolean isSuccess;
	/**
	 * Static, so one instance's getResponse can change what any other code sees; reset to false at
	 * the start of each getResponse call.
	 */
	public static boolean isSuspended = false;
	private boolean isException;
	private Context _context;
	private String token;
	private SharedPreferences pref;
	private Activity _activity;
	public TrueFalseResponse(Context context) {
		this._context = context;
		if (_context != null) {
			// The context must be an Activity or this cast throws ClassCastException; the later
			// runOnUiThread calls rely on it.
			_activity = (Activity) _context;
		pref = _context. getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE);
		// The token is read once, when the object is built, and is sent only with FOR_LIKE
		// requests.
		token = pref.getString("token", "YOUR_API_TOKEN");
		}
	}
	public boolean getResponse(String action, String userid, String pictureid,
			String code, int requestedFor) {
		if (_context != null) {
			requestSucceeded = false;
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("action", action));
			isSuspended = false;
			// The string parameters are reused per request type: pictureid carries the old
			// password for CHANGE_PASSWORD, the subscribed category ids for FOR_INSET_CATEGORY and
			// the email for FOR_RESEND_EMAIL, while code carries the category id, the reason or
			// the new password; any other requestedFor sends only the action.
			if (requestedFor == Common.FOR_DELETE_CATEGORY) {
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("categoryid", String
						.valueOf(code)));
			} else if (requestedFor == Common.FOR_LIKE) {
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("pictureid", pictureid));
				nameValuePairs.add(new BasicNameValuePair("token", token));
			} else if (requestedFor == Common.FOR_LOL_FAVORITE) {
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("pictureid", pictureid));
			} else if (requestedFor == Common.FOR_REPORT_IMAGE
					|| requestedFor == Common.FOR_BURY_IMAGE) {
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("pictureid", pictureid));
				nameValuePairs.add(new BasicNameValuePair("reason", code));
			} else if (requestedFor == Common.CHANGE_PASSWORD) {
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("oldpassword", pictureid));
				nameValuePairs.add(new BasicNameValuePair("password", code));
			} else if (requestedFor == Common.FOR_INSET_CATEGORY) {
				nameValuePairs.add(new BasicNameValuePair("userid", userid));
				nameValuePairs.add(new BasicNameValuePair("subscribe_categoryids",
						pictureid));
			}else if (requestedFor == Common.FOR_RESEND_EMAIL) {
				nameValuePairs.add(new BasicNameValuePair("email", pictureid));
			}
			String response = null;
			// FOR_LIKE catches every Exception, while the other branch catches only
			// IllegalStateException and IOException, so any other runtime exception there leaves
			// this method.
			if (requestedFor == Common.FOR_LIKE) {
				try {
					response = ConnectionToHttp.executePostRquest(
							"http://www.app.example/lolpics/api/getDataV8.php?", nameValuePairs);
				} catch (IllegalStateException e) {
					isException = true;
					e.printStackTrace();
					response = "";
				} catch (Exception e) {
					isException = true;
					e.printStackTrace();
					response = "";
				}
			} else {
				try {
					response = ConnectionToHttp.executePostRquest(
							"http://www.app.example/lolpics/api/getDataV8.php?", nameValuePairs);
				} catch (IllegalStateException e) {
					isException = true;
					e.printStackTrace();
					response = "";
				} catch (IOException e) {
					isException = true;
					e.printStackTrace();
					response = "";
				}
			}
			try {
				// Checked in order: exactly "false" gives false, any reply containing "true" gives
				// true, and otherwise a reply containing "suspend" in any case, such as "Account
				// Suspended", sets isSuspended; in that last case, or when nothing matches,
				// isSuccess keeps its earlier value.
				if (response.equals("false"))
					isSuccess = false;
				else if (response.contains("true"))
					isSuccess = true;
				else if (response.equals("true:1"))
					isSuccess = true;
				else if (response.toLowerCase(Locale.getDefault()).contains(
						"suspend"))
					isSuspended = true;
				// True only if no exception flag is set on this instance, including one left by an
				// earlier call.
				requestSucceeded = !isException;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				isException = true;
			} catch (Exception e) {
				isException = true;
				e.printStackTrace();
			}
			_activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
		// With a null context nothing is sent, and a new instance returns false.
		return isSuccess;
	}

	public String forgetPassword(final String action, String pictureid,
			final int requestedFor) {
		String response = "";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("action", action));
		// The email is added only for FORGET_PASS; otherwise only the action is posted.
		if (requestedFor == Common.FORGET_PASS) {
			nameValuePairs.add(new BasicNameValuePair("email", pictureid));
		}
		try {
			response = ConnectionToHttp.executePostRquest("http://www.app.example/lolpics/api/getDataV8.php?",
					nameValuePairs);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			isException = true;
		} catch (IOException e) {
			e.printStackTrace();
			isException = true;
		}

		((Activity) _context).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (isException)
					isException = Common.showExceptionMessage(_context,
							isException);
			}
		});
		// Returns "" when the request threw one of the two caught exceptions.
		return response;

	}

	public boolean reportProfileImage(String action, String to_userid,
			String from_userid, String image_name, String reason) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("action", action));
		nameValuePairs.add(new BasicNameValuePair("to_userid", to_userid));
		nameValuePairs.add(new BasicNameValuePair("from_userid", from_userid));
		nameValuePairs.add(new BasicNameValuePair("image_name", image_name));
		nameValuePairs.add(new BasicNameValuePair("reason", reason));

		String response;
		try {
			response = ConnectionToHttp.executePostRquest("http://www.app.example/lolpics/api/getDataV8.php?",
					nameValuePairs);
			// Uses the same reply reading as getResponse but ignores "suspend", so an unmatched
			// reply returns the previous isSuccess.
			if (response.equals("false"))
				isSuccess = false;
			else if (response.contains("true"))
				isSuccess = true;
			else if (response.equals("true:1"))
				isSuccess = true;
		} catch (IOException e) {
			isException = true;
		} catch (Exception e) {
			isException = true;
			e.printStackTrace();
		}

		((Activity) _context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isException) {
					isException = Common.showExceptionMessage(_context,
							isException);
				}
			}
		});
		return isSuccess;
	}

	/**
	 * Reflects only the last getResponse call.
	 */
	public boolean hasRequestSucceeded() {
		return requestSucceeded;
	}
}
