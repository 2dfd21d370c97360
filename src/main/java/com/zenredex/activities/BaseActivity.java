package com.zenredex.activities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mopub.mobileads.MoPubView;
import com.zenredex.util.WebServiceSocket;

/**
 * The app's screens: each gives its layout, and is kept in InternalActivityStack while it lives.
 */
public abstract class BaseActivity extends AppCompatActivity {

	private MoPubView moPubView;

	public abstract int getLayoutResource();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		InternalActivityStack.add(this);
	}

	@Override
	protected void onDestroy() {
		InternalActivityStack.remove(this);
		if (moPubView != null)
			moPubView.destroy();
		super.onDestroy();
	}

	/** Loads the banner ad into its view. */
	public void initializeAd(LinearLayout adViewContainer, MoPubView moPubView) {
		this.moPubView = moPubView;
		moPubView.loadAd();
	}

	/** Registers this device for push messages and tells the server its registration id. */
	public void initGCM() {
		final Context context = getApplicationContext();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return GoogleCloudMessaging.getInstance(context).register();
			}

			@Override
			protected void onPostExecute(String regId) {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("regid", regId));
				data.add(new BasicNameValuePair("device_type", "android"));
				new WebServiceSocket().fetch(19, data, context);
			}
		}.execute();
	}
}
