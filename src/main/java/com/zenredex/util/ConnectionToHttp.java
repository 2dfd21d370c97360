/*
 * Static helpers that post form parameters and download images through IoUtils, always passing the
 * application instance as the context. Each call rewrites "+" in its URL as "%20" before use,
 * except the plain post.
 */
package com.zenredex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;

public class ConnectionToHttp {

	private static String response;

	/**
	 * Throws IOException on failure instead of catching it. The returned body is also kept in the
	 * static response field.
	 */
	public static String executePostRquest(String uRLWithParameters,
			List<NameValuePair> list) throws ClientProtocolException,
			IOException {
		String result = IoUtils.post(MyApplication.getInstance(), uRLWithParameters, list);
		response = result;
		return result;
	}

	public static String executePostWithImage(String uRLWithParameters,
			List<NameValuePair> list) throws ClientProtocolException,
			IOException {
		// For example, "a+b" becomes "a%20b", so plus signs are sent as encoded spaces.
		String newUri = uRLWithParameters.replace("+", "%20");
		return IoUtils.post(MyApplication.getInstance(), newUri, list, new String[] { "imageurl", "image", "imageurl" });
	}

	/** Download a bitmap from a URL and decode it. */
	public static synchronized Bitmap readBitmapFromNetwork(URL url) {
		InputStream inputStream = null;
		Bitmap result = null;

		try {
			URL urla = new URL(url.toString().replace("+", "%20"));

			Log.v("LOLPicsReborn", "Downloading >>" + urla.toString() + "<<");
			inputStream = IoUtils.getStream(MyApplication.getInstance(),
					urla.toString(), "");
			result = BitmapFactory.decodeStream(inputStream);

		} catch (MalformedURLException e) {
			Log.e("LOLPicsReborn", "Bad ad URL", e);
		} catch (IOException e) {
			Log.e("LOLPicsReborn", "Could not get remote ad image", e);
		} catch (Exception e) {
			Log.e("LOLPicsReborn", "Unknown exception", e);
		} finally {
			// The stream is closed whether decoding succeeded or failed, and a failure to close is
			// only logged.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.w("LOLPicsReborn", "Error closing stream.");
				}
			}
		}
		return result;

	}

}
