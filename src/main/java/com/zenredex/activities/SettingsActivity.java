/*
 * Builds the app's settings and menu screen from a preference XML and wires each entry to a
 * screen, dialog or action, reshaping the list on every resume according to whether a user is
 * stored. onCreate records the login state and inflates the list. Each onResume compares that
 * state with the current one, re-inflates if it changed, looks every entry up again by key and
 * attaches fresh listeners. The three notification checkboxes share a dirty flag in Common, which
 * onPause reads to push their values to the server once and then clear.
 */
package com.zenredex.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenredex.util.CacheCleaner;
import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.zenredex.util.WebServiceSocket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sphinx.lolpics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Hosts the settings list; entries are found by key on each resume rather than held from creation,
 * because re-inflating the screen replaces the Preference objects.
 */
public class SettingsActivity extends PreferenceActivity {
	private Preference btnMyProfile, btnChangePassword, btnSubscribeCat,
			btnSearchImage, btnSearchPeople, reoportImageOrUser, btnFeedback,
			btnOtherapp, btnTerms, btnprivacy, btnPermittedUsePolicy,
			btnAbtUs, btnDeleteAcc, btnClearCache, btnRateApp, btnFavorite,
			btnLikeOnSocial, btnBrianSocial,btnSpecialThanks,btnUpload;
	/**
	 * Notification and auto-next checkboxes; the first three also mark the settings dirty when
	 * toggled.
	 */
	public CheckBoxPreference btnDailReminder, btnNewFollowers, btnMainFeed,
			btnAutoNext;
	private User user;
	private SharedPreferences prefs;
	/**
	 * Login state at the last inflate: 0 when no user is stored, 1 when one is; onResume
	 * re-inflates only when this changes.
	 */
	private int loginStatus = 0;
	protected boolean isLogOut,isLogin = false;

	/**
	 * Sends the notification flags only if a checkbox changed since the last send, so leaving the
	 * screen without edits makes no request.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		if (Common.areSettingsDirty) {

			WebServiceSocket server = new WebServiceSocket();

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Unset keys default to true, matching checkboxes that start on.
			boolean daily = prefs.getBoolean("prefDailyReminder", true);
			boolean follow = prefs.getBoolean("prefNewFollowers", true);
			boolean main = prefs.getBoolean("prefMainFeed", true);

			// Each flag goes as "1" or "0"; for example daily on, follow off, main on sends
			// daily=1, main=1, follow=0.
			params.add(new BasicNameValuePair("daily", (daily ? "1" : "0")));
			params.add(new BasicNameValuePair("main", (main ? "1" : "0")));
			params.add(new BasicNameValuePair("follow", (follow ? "1" : "0")));

			// request 24 sends the notification settings to the server
			server.fetch(24, params,
					SettingsActivity.this);

			// Cleared after the request is handed off, so a later pause sends nothing until a
			// checkbox changes again.
			Common.areSettingsDirty = false;
		}

	}

	/**
	 * Re-derives the login state and rebuilds the entries' wiring each time the screen returns to
	 * the front, so a login or logout done elsewhere shows here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int old = loginStatus;
		if (Common.getCurrentUser(getApplicationContext()) == null)
			loginStatus = 0;
		else
			loginStatus = 1;
		// Re-inflating on a state change brings back entries that an earlier logged-out pass
		// removed; clearing the screen first stops the XML being added twice.
		if (old != loginStatus) {
			setPreferenceScreen(null);
			addPreferencesFromResource(R.xml.settings_pre_honeycomb);
		}
		// When the state is unchanged the screen is not re-inflated, so entries removed on an
		// earlier resume come back null here; hence the null checks before they are used.
		btnMyProfile = findPreference("prefMyProfile");
		btnChangePassword = findPreference("prefChangePassword");
		btnSubscribeCat = findPreference("prefSubscribe");
		btnSearchImage = findPreference("prefSearchImages");
		btnSearchPeople = findPreference("prefSearchPeople");
		reoportImageOrUser = findPreference("prefReportUser");
		btnFeedback = findPreference("prefFeedback");
		btnOtherapp = findPreference("prefOtherApps");
		btnTerms = findPreference("prefTos");
		btnprivacy = findPreference("prefPrivacy");
		btnPermittedUsePolicy = findPreference("prefPermitted");
		btnAbtUs = findPreference("prefAboutUs");
		btnDeleteAcc = findPreference("prefDelete");
		btnClearCache = findPreference("prefClearCache");
		btnRateApp = findPreference("prefRate");
		btnFavorite = findPreference("prefFavorite");
		btnLikeOnSocial = findPreference("prefLikeSocial");
		btnBrianSocial = findPreference("prefBrianSocial");
		btnSpecialThanks = findPreference("prefSpecialThanks");
		btnUpload = findPreference("prefUpload");
		btnDailReminder = (CheckBoxPreference) findPreference("prefDailyReminder");
		btnNewFollowers = (CheckBoxPreference) findPreference("prefNewFollowers");
		btnMainFeed = (CheckBoxPreference) findPreference("prefMainFeed");
		btnAutoNext = (CheckBoxPreference) findPreference("prefAutoNext");
		// Returning true from these change listeners lets the checkbox persist its new value to
		// the default preferences that onPause reads.
		btnDailReminder
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						Common.areSettingsDirty = true;
						return true;
					}
				});
		btnNewFollowers
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Common.areSettingsDirty = true;
						return true;
					}
				});
		btnMainFeed
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Common.areSettingsDirty = true;
						return true;
					}
				});

		// Both social entries open the same screen and differ only in the type extra, 1 here and 2
		// below.
		btnLikeOnSocial
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(SettingsActivity.this,
								LikeSocialActivity.class);
						intent.putExtra("type", 1);

						startActivity(intent);
						// Returning false after starting the activity leaves any default click
						// handling in place.
						return false;
					}
				});

		btnBrianSocial
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this,
						LikeSocialActivity.class);
				intent.putExtra("type", 2);

				startActivity(intent);
				return false;
			}
		});
		
		// The action bar exists only from Honeycomb on, so the up button is set only there;
		// onOptionsItemSelected handles its press.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(true);
		}
		// prefs is first assigned here, and onPause always follows an onResume, so prefs is set by
		// the time onPause reads it.
		// The checkboxes persist to the default preferences, so the flags are read from there.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The user is looked up on each resume, so a logout or another login shows. Without a
		// stored user the account-only items are hidden and the profile entry relabelled as a
		// login prompt.
		user = Common.getCurrentUser(getApplicationContext());
		if (user == null) {
			if (btnChangePassword != null) {
				this.getPreferenceScreen().removePreference(
						btnChangePassword);
			}
			
			if (btnFavorite != null) {
				this.getPreferenceScreen().removePreference(btnFavorite);
			}
			
			if(btnUpload != null){
				this.getPreferenceScreen().removePreference(btnUpload);
			}
			// Assumes the profile entry is always in the XML; it is relabelled rather than removed
			// so it serves as the login entry.
			btnMyProfile.setTitle("Log in or Sign up");
		}

		// Accounts with a Facebook id (longer than one character) get no password change entry.
		if (user != null && user.getFbUserId() != null && user.getFbUserId().length() > 1) {
			if (btnChangePassword != null) {
				this.getPreferenceScreen().removePreference(btnChangePassword);
			}
		}
		
		if(btnFavorite != null){
			btnFavorite
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent i = new Intent(SettingsActivity.this,
									FavoritesActivity.class);
							startActivity(i);
							return false;
						}
					});
		}

		// Opens the store listing for this package; with no app that handles the market scheme, a
		// toast is shown instead of crashing.
		btnRateApp.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(SettingsActivity.this,
							SettingsActivity.this
									.getString(R.string.cant_launch_market),
							Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
		// Clears the image loader's disk and memory caches, then trims the separate cache, before
		// confirming with a toast.
		btnClearCache
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						ImageLoader.getInstance().clearDiskCache();
						ImageLoader.getInstance().clearMemoryCache();
						// The editors' own image cache is trimmed to its newest 40 files.
						new CacheCleaner().execute();
						Toast.makeText(
								SettingsActivity.this,
								SettingsActivity.this
										.getString(R.string.cache_cleared),
								Toast.LENGTH_LONG).show();
						return false;
					}
				});
		// Reads the stored user at click time rather than using the field, so the choice reflects
		// any login since the last resume.
		btnMyProfile
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						user = Common.getCurrentUser(SettingsActivity.this);

						if (user != null) {

							// A stored user whose id is "0" gets neither the profile nor the
							// signup screen; the click does nothing.
							if (!user.getUserId().equalsIgnoreCase("0")
									&& !user.getUserId().equalsIgnoreCase("0")) {
								Intent intent = new Intent(
										getApplicationContext(),
										MyProfileActivity.class);
								// The user is passed as an extra along with where the profile was
								// opened from.
								intent.putExtra("user", user);
								intent.putExtra("from", "SETTING");
								startActivity(intent);
							}
						} else {
							Intent intent = new Intent(getApplicationContext(),
									SignupActivity.class);
							startActivity(intent);
						}
						return false;
					}
				});
		// Only reached when the entry survived the removals above, that is for a logged-in user
		// without a Facebook id.
		if (btnChangePassword != null) {
			btnChangePassword
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(SettingsActivity.this,
									ChangePasswordActivity.class);
							intent.putExtra("user", user);
							startActivity(intent);
							return false;
						}
					});
		}
		
		if (btnUpload != null) {
			btnUpload
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							Common.showPopUp(SettingsActivity.this);							
							return false;
						}
					});
		}
		// Like the profile entry, the user is re-read at click time; without one, signup is opened
		// in place of the category screen.
		btnSubscribeCat
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						User currentUser = Common
								.getCurrentUser(getApplicationContext());
						if (currentUser == null) {
							Intent intent = new Intent(SettingsActivity.this,
									SignupActivity.class);
							startActivity(intent);
							
						} else {
							Intent intent = new Intent(
									getApplicationContext(),
									SubscribeToCategoryActivity.class);
							intent.putExtra("user", currentUser);
							startActivity(intent);
						}
						return false;
					}
				});

		// Passes the field as it stood at the last resume, which is null when logged out.
		btnSearchImage
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								SearchImageActivity.class);
						intent.putExtra("user", user);
						startActivity(intent);
						return false;
					}
				});

		btnSearchPeople
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								SearchPeopleActivity.class);
						intent.putExtra("user", user);
						startActivity(intent);
						return false;
					}
				});

		reoportImageOrUser
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								ReportImageOrUserActivity.class);
						intent.putExtra("user", user);
						startActivity(intent);
						return false;
					}
				});

		// This and the following document entries all open the same web screen, each passing a
		// page address under one shared extra key plus a title.
		btnOtherapp
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								OtherAppsActivity.class);
						intent.putExtra(
								"http://www.taptapentertainment.com/lolpics/api/getDataV8.php?",
								"http://www.studio.example/otherapps/otherapp_lolpics.html");
						intent.putExtra("title",
								getString(R.string.other_apps));
						startActivity(intent);
						return false;
					}
				});

		btnTerms.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getApplicationContext(),
						OtherAppsActivity.class);
				intent.putExtra(
						"http://www.taptapentertainment.com/lolpics/api/getDataV8.php?",
						"http://www.studio.example/terms.php");
				intent.putExtra("title",
						getString(R.string.terms_of_service));
				startActivity(intent);
				return false;
			}
		});
		btnprivacy.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getApplicationContext(),
						OtherAppsActivity.class);
				intent.putExtra(
						"http://www.taptapentertainment.com/lolpics/api/getDataV8.php?",
						"http://www.studio.example/privacypolicy.html");
				intent.putExtra("title",
						getString(R.string.privacy_policy));
				startActivity(intent);
				return false;
			}
		});
		btnPermittedUsePolicy
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(),
								OtherAppsActivity.class);
						intent.putExtra(
								"http://www.taptapentertainment.com/lolpics/api/getDataV8.php?",
								"http://studio.example/permittedusepolicy.html");
						intent.putExtra("title",
								getString(R.string.permitted_use_policy));
						startActivity(intent);
						return false;
					}
				});

		btnAbtUs.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getApplicationContext(),
						OtherAppsActivity.class);
				intent.putExtra(
						"http://www.taptapentertainment.com/lolpics/api/getDataV8.php?",
						"http://www.studio.example/aboutus.html");
				intent.putExtra("title",
						getString(R.string.about_us));
				startActivity(intent);
				return false;
			}
		});
		btnSpecialThanks.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getApplicationContext(),
						OtherAppsActivity.class);
				intent.putExtra(
						"http://www.taptapentertainment.com/lolpics/api/getDataV8.php?",
						"http://www.studio.example/thanks_android.html");
				// The title is a literal here rather than a string resource like the other
				// entries.
				intent.putExtra("title","Special Thanks");				
				startActivity(intent);
				return false;
			}
		});
		// Account deletion is not done in the app; the entry only shows an alert with
		// instructions.
		btnDeleteAcc
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String sayOnDeleteAccount = "If you would like to have your account deleted, please email info@studio.example from the email address you signed up with.";
						Common.showAlert(SettingsActivity.this, SettingsActivity.this.getString(R.string.lol_pics),
								sayOnDeleteAccount);
						return false;
					}
				});

		// Composes a plain-text email prefilled with the app version, device maker and product,
		// and Android release, then lets the user pick a sending app.
		btnFeedback
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Flag 0 asks for basic package info, enough for the version name.
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					Intent i = new Intent(Intent.ACTION_SEND);
					
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "info@studio.example" });
					i.putExtra(Intent.EXTRA_SUBJECT, "LOL Pics Feedback");
					i.putExtra(Intent.EXTRA_TEXT, "Please enter your message: \n\n"+
							"//Application Info\n"+"App Version: "+pInfo.versionName+"\n"+
							"Device: "+Build.MANUFACTURER+" "+Build.PRODUCT+"\n"+
							"Android Version: "+Build.VERSION.RELEASE);
					// The chooser lets the user pick among apps that take ACTION_SEND.
					startActivity(Intent.createChooser(i, "Feedback"));
				} catch (Exception ex) {
				}

				return false;
			}
		});

	}

	/**
	 * Sets the initial login state before the first inflate so the first onResume sees no change
	 * and does not inflate again.
	 */
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		if (Common.getCurrentUser(getApplicationContext()) == null)
			loginStatus = 0;
		else
			loginStatus = 1;
		addPreferencesFromResource(R.xml.settings_pre_honeycomb);
		// Uses a custom selector and a transparent list background so the activity's own
		// background shows behind the entries.
		getListView().setSelector(R.drawable.list_selector);
		getListView().setBackgroundColor(Color.TRANSPARENT);

	}
	
	/**
	 * Handles the action bar home button by closing the screen, which returns to the caller; other
	 * items are left unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
