package com.zenredex.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * The in-app web page that Splash, the settings and the upload screen open: WebViewActivity's page
 * screen, given the address its callers send and their optional "title".
 */
public class OtherAppsActivity extends WebViewActivity {

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra(EXTRA_URL, pageUrl(getIntent()));
		title = getIntent().getStringExtra("title");
		super.onCreate(savedInstanceState);
		if (title != null)
			getSupportActionBar().setTitle(title);
	}

	/**
	 * The callers put the page under a key that is itself a server address, and not all of them
	 * under the same one: the page is the value of whichever such key the intent holds.
	 */
	static String pageUrl(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				if (key.startsWith("http://") && extras.get(key) instanceof String)
					return extras.getString(key);
			}
		}
		return null;
	}

	/** WebViewActivity puts the app's name back once a page is loaded: the caller's title stays. */
	@Override
	public void setTitle(int titleId) {
		if (title != null)
			setTitle(title);
		else
			super.setTitle(titleId);
	}
}
