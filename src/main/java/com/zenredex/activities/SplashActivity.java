/*
 * Shows the splash layout, starts Crashlytics, and routes to MainPageActivity, showing a
 * terms-of-service dialog first when needed. The state lives in the "LOLPicsReborn" preferences:
 * agreed_to_terms_of_service, versionCode, position and selected_layout. onResume goes straight on
 * once the terms are accepted. When the stored versionCode differs, it waits 3 s (or for a tap)
 * before startMainTabsActivity; otherwise it calls that method at once. startNextActivity stores
 * the current versionCode, so later launches skip the dialog.
 */
package com.zenredex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.sphinx.lolpics.R;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SplashActivity extends Activity {

	/**
	 * The dialog is kept in this field so startNextActivity can dismiss it and
	 * startMainTabsActivity does not open a second one.
	 */
	private AlertDialog dialog;
	/**
	 * The timer is created only in onResume's version-mismatch branch. It is cancelled on pause,
	 * on a tap and when the dialog shows.
	 */
	private CountDownTimer timer;

	@Override
	protected void onPause() {
		super.onPause();
		// Before the mismatch branch runs, the timer is null, and the catch absorbs that case.
		try {
			timer.cancel();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Logs the Base64 SHA-1 digest of each signing certificate. Base64.DEFAULT appends a line
	 * break to the logged key.
	 */
	public static void printHashKey(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
				Log.i("LOLPicsReborn", "printHashKey() Hash Key: " + hashKey);
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e("LOLPicsReborn", "printHashKey()", e);
		} catch (Exception e) {
			Log.e("LOLPicsReborn", "printHashKey()", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// don't show the splash screen if the user already accepted the TOS.
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			SharedPreferences preferences = getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE);
			if (preferences.getBoolean("agreed_to_terms_of_service", false)) {
				startNextActivity();
			} else if (preferences.getInt("versionCode", 1) != versionCode) {
				// The timer runs 3000 ms. Its ticks do nothing, and only onFinish acts.
				timer = new CountDownTimer(3000, 1000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						startMainTabsActivity();
					}
				};
				timer.start();
			} else {
				startMainTabsActivity();
			}
		} catch (Exception ignore) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());

		// requestFeature must come before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);

		Handler handler = new Handler();
		// After 2 s the preferences are written and the tap handler is installed, so a tap during
		// the first 2 s does nothing.
		handler.postDelayed(new Runnable() {
			public void run() {
				final SharedPreferences preferences = getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE);

				if (getIntent().getStringExtra("isChange") != null) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("selected_layout", "new");
					editor.apply();
				}

				SharedPreferences.Editor editor2 = preferences.edit();
				// "position" is reset to 0 on every launch.
				editor2.putInt("position", 0);
				editor2.apply();

				LinearLayout splash_layout = (LinearLayout) findViewById(R.id.splash_layout);
				splash_layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						timer.cancel();
						startMainTabsActivity();
					}
				});
			}
		}, 2000);
	}

	private void startMainTabsActivity() {
		final SharedPreferences preferences = getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE);
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// A versionCode that matches the stored one skips the dialog. Otherwise the terms
			// dialog is shown, unless it is still open (back from Review).
			if (preferences.getInt("versionCode", 1) == versionCode) {
				startNextActivity();
			} else if (dialog == null || !dialog.isShowing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.terms_of_service));
				builder.setMessage(getString(R.string.terms_of_service_validation));
				// The listeners passed here are null, and the real ones are attached in onShow.
				// Those replace the default close-on-click, so Review leaves the dialog open while
				// Agree closes it explicitly.
				builder.setPositiveButton(getString(R.string.agree_terms), null);
				builder.setNegativeButton(getString(R.string.review), null);
				dialog = builder.create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						// The countdown is stopped so it cannot call this method again while the
						// dialog is open.
						timer.cancel();
						Button button = SplashActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// apply() updates the in-memory value at once, so onDismiss,
								// triggered by the dismiss call, reads true.
								preferences.edit().putBoolean("agreed_to_terms_of_service", true).apply();
								SplashActivity.this.dialog.dismiss();
							}
						});
						button = SplashActivity.this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(SplashActivity.this, OtherAppsActivity.class);
								intent.putExtra("http://www.taptapentertainment.com/lolpics/api/getDataV8.php?", "http://www.appmaker.example/terms.php");
								intent.putExtra("title", getString(R.string.terms_of_service));
								startActivity(intent);
							}
						});
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Every dismissal lands here, including back: without the stored agreement
						// the app closes.
						boolean isAccepted = getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE).getBoolean("agreed_to_terms_of_service", false);
						if (isAccepted) {
							startNextActivity();
						} else {
							SplashActivity.this.finish();
						}
					}
				});
				if (!isFinishing())
					dialog.show();
			}
		} catch (Exception ignore) {
		}
	}

	private void startNextActivity() {
		// This closes the terms dialog if it is still showing when navigation starts.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			SharedPreferences preferences = getSharedPreferences("LOLPicsReborn", Context.MODE_PRIVATE);
			// commit() writes synchronously, so the new versionCode is stored before this activity
			// finishes.
			preferences.edit().putInt("versionCode", versionCode).commit();
		} catch (Exception ignore) {

		}
		Intent intent = new Intent(getApplicationContext(), MainPageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("from", "SPASH_ACTIVITY");
		startActivity(intent);
		// The splash finishes so that back from the main page does not return to it.
		finish();
	}
}
