/*
 * Shows one of two panels of social links and opens each link in the matching app when that app is
 * installed, or the web page when it is not. The three open methods detect a missing app in
 * different ways. openFacebook first asks PackageManager whether anything handles the link.
 * openTwitter and openInstagram instead catch the exception from a failed startActivity and retry
 * with a browser URL.
 */
package com.zenredex.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sphinx.lolpics.R;

import java.util.List;

public class LikeSocialActivity extends BaseActivity {
	public LinearLayout likeLolpics, likeBrian;
	public ImageView likeLolpicsFb, likeLolpicsTw, likeBrianFb, likeBrianTw, likeBrianInsta,
			likeBrianWebsite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		likeBrian = (LinearLayout) findViewById(R.id.like_brian);
		likeLolpics = (LinearLayout) findViewById(R.id.like_lolpics);
		likeBrianFb = (ImageView) findViewById(R.id.like_brian_fb);
		likeBrianTw = (ImageView) findViewById(R.id.like_brian_tw);
		likeBrianInsta = (ImageView) findViewById(R.id.like_brian_insta);
		likeBrianWebsite = (ImageView) findViewById(R.id.like_brian_website);
		likeLolpicsFb = (ImageView) findViewById(R.id.like_lolpics_fb);
		likeLolpicsTw = (ImageView) findViewById(R.id.like_lolpics_tw);
		// Type 1 shows the like_lolpics panel; any other value, including 0 when the key is absent
		// from the extras, shows the other panel.
		int type = getIntent().getExtras().getInt("type");
		if (type == 1) {
			likeLolpics.setVisibility(View.VISIBLE);
		} else {
			likeBrian.setVisibility(View.VISIBLE);
		}
		likeLolpicsFb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openFacebook("100000000000001");
			}
		});
		likeLolpicsTw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openTwitter("sample_user");
			}
		});
		likeBrianFb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openFacebook("100000000000002");
			}
		});
		likeBrianTw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openTwitter("sample_user");
			}
		});
		likeBrianInsta.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openInstagram("sample.user");
			}
		});
		likeBrianWebsite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens with whichever app handles http links, with no app-first attempt.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-user.example"));
				startActivity(intent);
			}
		});
	}

	public void openFacebook(String pageID) {
		String facebookUrl = "fb://page/" + pageID;
		Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
		facebookIntent.setData(Uri.parse(facebookUrl));

		// if the facebook app is not installed, open the page on facebook.com
		final PackageManager packageManager = this.getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(facebookIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() == 0) {
			facebookIntent.setData(Uri.parse("https://www.facebook.com/pages/" + pageID));
		}
		startActivity(facebookIntent);
	}

	public void openTwitter(String twittername) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("twitter://user?screen_name=" + twittername)));
		} catch (Exception e) {
			// no Twitter app, revert to browser
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/"
					+ twittername)));
		}
	}

	public void openInstagram(String userName) {
		Uri uri = Uri.parse("http://instagram.com/_u/" + userName);
		Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
		// Setting the package makes startActivity throw when that app is absent, which sends
		// control to the browser fallback below.
		likeIng.setPackage("com.instagram.android");
		try {
			startActivity(likeIng);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/"
					+ userName)));
		}
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_social_pages;
	}
}
