/*
 * Builds the app's settings screen from an XML preference resource and wires each entry to an
 * activity, a web page, a dialog or an email. onCreate inflates the screen and records whether
 * someone is logged in; onResume rebuilds the screen when that state has changed, hides entries
 * guests cannot use and attaches the click listeners again. The nested notifications screen only
 * raises the shared Common.areSettingsDirty flag, and SettingsFragment.onPause later sends the
 * three notification choices to the server and clears it.
 */
package com.zenredex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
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

public class SettingsFragment extends PreferenceFragment {
	
	private Preference btnMyProfile;
	private Preference btnChangePassword;
	private Preference btnSubscribeCat;
	private Preference btnSearchImage;
	private Preference btnSearchPeople;
	private Preference reoportImageOrUser;
	private Preference btnFeedback;
	private Preference btnOtherapp;
	private Preference btnTerms, btnprivacy, btnPermittedUsePolicy, btnAbtUs;
	private Preference btnDeleteAcc;
	private Preference btnClearCache;
	public CheckBoxPreference btnAutoNext;
	private Preference btnRateApp;
	private Preference btnFavorite;
	private Preference btnLikeOnSocial;
	private Preference btnBrianSocial;
	private Preference btnSpecialThanks;
	private Preference btnUpload;
	/**
	 * Login state the current screen was built for: 0 for a guest, 1 for a logged-in user,
	 * compared in onResume to decide whether to re-inflate.
	 */
	private int loginStatus = 0;
	/**
	 * Assigned in onResume and read in onPause, which the fragment lifecycle always runs after a
	 * resume.
	 */
	private SharedPreferences prefs;
	protected boolean isLogin = false;
	protected boolean isLogOut;
	private User user;
	
	@Override
	public void onPause() {
		super.onPause();
		// Send changed notification settings to the server
		if (Common.areSettingsDirty) {
			WebServiceSocket asyncObj = new WebServiceSocket();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// A choice never stored defaults to on, and each is sent as "1" or "0"; for example,
			// daily on, main off and follow on gives daily=1, main=0, follow=1.
			param.add(new BasicNameValuePair("daily",
					prefs.getBoolean("prefDailyReminder", true)?"1":"0"));
			param.add(new BasicNameValuePair("main",
					prefs.getBoolean("prefMainFeed", true)?"1":"0"));
			param.add(new BasicNameValuePair("follow",
					prefs.getBoolean("prefNewFollowers", true)?"1":"0"));
			// The request code 24 and the parameter list are handed to WebServiceSocket unchanged.
			asyncObj.fetch(24, param, getActivity());
			// Cleared after sending so that leaving the screen again without new changes sends
			// nothing.
			Common.areSettingsDirty = false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		int loginCheck;
		if(Common.getCurrentUser(getActivity().getApplicationContext())==null)
			loginCheck=0;
		else
			loginCheck=1;
		
		// Re-inflating restores the entries removed for a guest after a login, and gives a fresh
		// set to strip after a logout.
		if (loginStatus!=loginCheck){
			// Clearing the screen first keeps the second inflate from adding a duplicate copy of
			// every entry.
			setPreferenceScreen(null);
			addPreferencesFromResource(R.xml.settings);
			loginStatus = loginCheck;
		}
		
		// The lookups and listeners are redone on every resume because re-inflating replaces all
		// the Preference objects held in these fields.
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
		
		btnAutoNext = (CheckBoxPreference) findPreference("prefAutoNext");
		
		btnLikeOnSocial.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), LikeSocialActivity.class);
				// The type extra is the only difference between the two social entries: 1 here, 2
				// below.
				intent.putExtra("type", 1);
				startActivity(intent);
				// Returning false from these click listeners leaves the preference's default click
				// handling to run as well.
				return false;
			}
		});
		
		btnBrianSocial.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), LikeSocialActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
				return false;
			}
		});
		
		// NotificationsFragment's checkboxes persist to the default preferences, read from there.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// The user is looked up on each resume, so a logout shows the guest items again.
		user = Common.getCurrentUser(getActivity());
		// On a resume without re-inflation these entries were already removed, findPreference
		// returned null for them, and the null checks skip them.
		if(user==null){
			if(btnChangePassword!=null)
				getPreferenceScreen().removePreference(btnChangePassword);
			if(btnFavorite!=null)
				getPreferenceScreen().removePreference(btnFavorite);
			if (btnUpload!=null)
				getPreferenceScreen().removePreference(btnUpload);
			// For a guest the profile entry becomes the sign-up entry; its click listener below
			// sends a guest to SignupActivity.
			btnMyProfile.setTitle("Log in or Sign up");}
		
		// Accounts with a Facebook id (longer than one character) get no change-password entry.
		if(user!=null&&user.getFbUserId()!=null&&user.getFbUserId().length()>1&&btnChangePassword!=null)
			getPreferenceScreen().removePreference(btnChangePassword);
		
		// Guarded because a guest's favorites entry was removed just above.
		if (btnFavorite != null) {
			btnFavorite.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), FavoritesActivity.class);
					startActivity(intent);
					return false;
				}
			});
		}
		
		btnRateApp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The market: scheme opens the app store's page for this package; with no app to
				// handle it, startActivity throws ActivityNotFoundException and a toast is shown
				// instead.
				Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(
							getActivity(),
							getString(R.string.cant_launch_market),
							Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});

		btnClearCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Both Universal Image Loader caches are emptied, disk first and then memory, so
				// removed images are fetched again.
				ImageLoader.getInstance().clearDiskCache();
				ImageLoader.getInstance().clearMemoryCache();
				// The editors' own image cache is trimmed to its newest 40 files.
				new CacheCleaner().execute();
				Toast.makeText(getActivity(), getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
				return false;
			}
		});
		
		btnMyProfile.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The user is read again at click time instead of using the field, so the choice
				// follows the login state at that moment.
				user = Common.getCurrentUser(getActivity());
				if (user != null) {
					// A user whose id is "0" gets no action from this entry.
					if (!(user.getUserId().equalsIgnoreCase("0"))) {
						if(!user.getUserId().equalsIgnoreCase("0")){
							Intent intent = new Intent(getActivity(), MyProfileActivity.class);
							intent.putExtra("user", user);
							intent.putExtra("from", "SETTING");
							startActivity(intent);
						}
					}
				} else {
					Intent intent = new Intent(getActivity(), SignupActivity.class);
					startActivity(intent);
				}
				return false;
			}
		});

		// Absent for guests and for Facebook accounts, both removed above.
		if(btnChangePassword!=null){
		btnChangePassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
				intent.putExtra("user", user);
				startActivity(intent);
				return false;
			}
		});}

		if (btnUpload!=null) {
			btnUpload.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Common.showPopUp(getActivity());
					return false;
				}
			});
		}
		
		btnSubscribeCat.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Guests are sent to sign-up instead of the category screen, which receives the
				// user read during onResume.
				if (Common.getCurrentUser(getActivity()) == null) {
					Intent intent = new Intent(getActivity(), SignupActivity.class);
					startActivity(intent);
					return false;
				} else {
					Intent intent = new Intent(getActivity(), SubscribeToCategoryActivity.class);
					intent.putExtra("user", user);
					startActivity(intent);
					return false;
				}
			}
		});

		btnSearchImage.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), SearchImageActivity.class);
				intent.putExtra("user", user);
				startActivity(intent);
				return false;
			}
		});

		btnSearchPeople.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), SearchPeopleActivity.class);
				intent.putExtra("user", user);
				startActivity(intent);
				return false;
			}
		});
		
		reoportImageOrUser.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), ReportImageOrUserActivity.class);
				intent.putExtra("user", user);
				startActivity(intent);
				return false;
			}
		});
		
		btnOtherapp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// OtherAppsActivity is reused to show a web page: the extra gives the page to load
				// and title gives the heading; the next four entries differ only in those two
				// values.
				Intent intent = new Intent(getActivity(), OtherAppsActivity.class);
				intent.putExtra("http://www.taptapentertainment.com/lolpics/api/getDataV8.php?", "http://www.appmaker.example/otherapps/otherapp_lolpics.html");
				intent.putExtra("title", getString(R.string.other_apps));
				startActivity(intent);
				return false;
			}
		});

		btnTerms.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), OtherAppsActivity.class);
				intent.putExtra("http://www.taptapentertainment.com/lolpics/api/getDataV8.php?", "http://www.appmaker.example/terms.php");
				intent.putExtra("title", getString(R.string.terms_of_service));
				startActivity(intent);
				return false;
			}
		});

		btnprivacy.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), OtherAppsActivity.class);
				intent.putExtra("http://www.taptapentertainment.com/lolpics/api/getDataV8.php?", "http://www.appmaker.example/privacypolicy.html");
				intent.putExtra("title", getString(R.string.privacy_policy));
				startActivity(intent);
				return false;
			}
		});
		
		btnPermittedUsePolicy.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), OtherAppsActivity.class);
				intent.putExtra("http://www.taptapentertainment.com/lolpics/api/getDataV8.php?", "http://appmaker.example/permittedusepolicy.html");
				intent.putExtra("title", getString(R.string.permitted_use_policy));
				startActivity(intent);
				return false;
			}
		});

		btnAbtUs.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), OtherAppsActivity.class);
				intent.putExtra("http://www.taptapentertainment.com/lolpics/api/getDataV8.php?", "http://www.appmaker.example/aboutus.html");
				intent.putExtra("title", getString(R.string.about_us));
				startActivity(intent);
				return false;
			}
		});
		
		btnSpecialThanks.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), OtherAppsActivity.class);
				intent.putExtra("http://www.taptapentertainment.com/lolpics/api/getDataV8.php?", "http://www.appmaker.example/thanks_android.html");
				intent.putExtra("title", "Special Thanks");
				startActivity(intent);
				return false;
			}
		});

		btnDeleteAcc.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Only an alert with instructions is shown; no request is sent from here.
				Common.showAlert(getActivity(), getString(R.string.lol_pics),  "If you would like to have your account deleted, please email info@appmaker.example from the email address you signed up with.");
				return false;
			}
		});
		
		btnFeedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				PackageInfo pinfo;
				try {
					// The installed version name comes from the package manager; getPackageInfo
					// can throw, and the catch below then ends the click without opening an email.
					pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					Intent email = new Intent(Intent.ACTION_SEND);
					// The body is prefilled with app version, device maker and product, and
					// Android release, below a space for the user's message.
					String body =
							  "Please enter your message: "
							+ "\n\n//Application Info"
							+ "\nApp Version: " + pinfo.versionName
							+ "\nDevice: " + android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT 
							+ "\nAndroid Version: " + android.os.Build.VERSION.RELEASE;
					email.setType("text/plain");
					email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@appmaker.example"});
					email.putExtra(Intent.EXTRA_SUBJECT, "LOL Pics Feedback");
					email.putExtra(Intent.EXTRA_TEXT, body);
					// A chooser lets the user pick among the installed apps that can send the
					// text/plain message.
					startActivity(Intent.createChooser(email, "Feedback"));
				} catch (Exception e) {
				}
				return false;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records the state the first inflate is built for, so the first onResume re-inflates only
		// if the login state changed in between.
		if(Common.getCurrentUser(getActivity())==null)
			loginStatus=0;
		else 
			loginStatus=1;
		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		// Only the notifications entry is handled here; every other entry uses the click listeners
		// set in onResume.
		if (preference.getKey().equals("prefNotifications")) {
			// The notifications screen replaces this one inside fragment_place and joins the back
			// stack, so Back returns to the settings screen and runs its onResume again.
			getFragmentManager().beginTransaction()
				.replace(R.id.fragment_place, new NotificationsFragment())
				.addToBackStack(null)
				.commit();
			// True marks the click as handled.
			return true;
		}
		return false;
	}
	
	/**
	 * Holds the three notification checkboxes, which persist to the default SharedPreferences
	 * under the keys onPause reads.
	 */
	public static class NotificationsFragment extends PreferenceFragment {
		public CheckBoxPreference btnDailReminder;
		public CheckBoxPreference btnNewFollowers;
		public CheckBoxPreference btnMainFeed;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_notifications);
			btnDailReminder = (CheckBoxPreference) findPreference("prefDailyReminder");
			btnNewFollowers = (CheckBoxPreference) findPreference("prefNewFollowers");
			btnMainFeed = (CheckBoxPreference) findPreference("prefMainFeed");
			// Each listener only raises the shared flag; the values are sent when SettingsFragment
			// next pauses after the user has returned to it.
			btnDailReminder.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Common.areSettingsDirty = true;
					// Returning true accepts the change, so the checkbox stores its new value
					// before the flag is read.
					return true;
				}
			});
			btnNewFollowers.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Common.areSettingsDirty = true;
					return true;
				}
			});
			btnMainFeed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Common.areSettingsDirty = true;
					return true;
				}
			});
		}
	}
}
