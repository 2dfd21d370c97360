/*
 * Application subclass that keeps process-wide state and a few platform-level helpers. onCreate
 * stores the instance returned by getInstance, switches image paths when external storage is
 * absent, relaxes StrictMode, seeds four default categories and configures the image loader.
 * Category lists, a per-path font cache and lazily created analytics trackers live on the
 * instance. The static helpers choose between older and newer platform calls by SDK level.
 */
package com.zenredex.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sphinx.lolpics.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class MyApplication extends Application {

	public static Timer timer;
	public static long countDownTimerCurrentTick;
	public static long countDownTimerTimout = -1;
	private static MyApplication singleton;
	/**
	 * Starts empty and receives the four defaults in onCreate; setCategoriess replaces the whole
	 * list.
	 */
	private ArrayList<Category> categories = new ArrayList<Category>();
	private ArrayList<Category> subscribedCategories = new ArrayList<Category>();
	private HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public ArrayList<Category> getCategories() {
		return categories;
	}

	/**
	 * Synchronized, so two threads asking for the same name get a single tracker; each tracker is
	 * configured from the analytics XML resource.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(R.xml.analytics);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * A null argument is replaced by an empty list, so getCategories never returns null.
	 */
	public void setCategoriess(ArrayList<Category> categories) {
		if (categories == null) {
			categories = new ArrayList<Category>();
		}

		this.categories = categories;
	}

	public ArrayList<Category> getSubscribedCategories() {
		return subscribedCategories;
	}

	public void setSubscribedCategories(
			ArrayList<Category> subscribedCategories) {
		// A null argument yields a one-item list holding a category with id "0" labelled by the
		// lol_all_pics string.
		if (subscribedCategories == null) {
			subscribedCategories = new ArrayList<Category>();
			subscribedCategories.add(new Category("0", "", getString(R.string.lol_all_pics), "", "", ""));
		}

		this.subscribedCategories = subscribedCategories;
	}

	/**
	 * Typefaces are cached by asset path, so each font file is loaded once; a null from
	 * createFromAsset raises a RuntimeException.
	 */
	public Typeface getCustomFont(String customFontPath) {
		Typeface typeface = fonts.get(customFontPath);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(getAssets(), customFontPath);
			if (typeface == null) {
				throw new RuntimeException("Font not found!");
			}
			fonts.put(customFontPath, typeface);
		}

		return typeface;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Load the AsyncTask class on the main thread
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// external storage is not mounted: use the cache images path
			Common.DOWNLOADED_IMAGES_PATH = Common.getCacheImagesPath(getApplicationContext());
			Common.CACHE_IMAGES_PATH = Common.getCacheImagesPath(getApplicationContext());
		}

		try {
			// permitAll lifts the thread policy, which allows disk and network access on the main
			// thread.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		} catch (Exception e) {
		}
		singleton = this;
		// initialized to all:
		Category c = new Category();
		// The default category ids get empty names; a later setCategoriess call replaces them.
		c.setCategoryId("90");
		c.setCategoryName("");
		categories.add(c);
		c = new Category();
		c.setCategoryId("30");
		c.setCategoryName("");
		categories.add(c);
		c = new Category();
		c.setCategoryId("1");
		c.setCategoryName("");
		categories.add(c);
		c = new Category();
		c.setCategoryId("3");
		c.setCategoryName("");
		categories.add(c);

		// Images are cached on disk but not in memory, and are scaled exactly to the target size.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()//
				.cacheInMemory(false)//
				.cacheOnDisk(true)//
				.imageScaleType(ImageScaleType.EXACTLY).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions)
				.build();
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
	}

	/**
	 * Returns MyApplication singleton instance
	 * 
	 * @return MyApplication singleton instance
	 */
	public static MyApplication getInstance() {
		// Set in onCreate, so this returns null until the Application has been created.
		return singleton;
	}

	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// Before API 16 the same removal goes by the older method name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}
	
	public static Point getScreenDimension(Display display){
		Point screenDim = new Point();
		// Older devices read width and height separately; newer ones fill the Point in one call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			screenDim.x = display.getWidth();
			screenDim.y = display.getHeight();
		}else{
			display.getSize(screenDim);
		}
		return screenDim;
	}

	public static void setAlphaOnView(View v, float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			v.setAlpha(alpha);
		} else {
			// Before API 11, a zero-length animation from alpha to alpha with fill-after keeps the
			// view drawn at that alpha.
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			v.startAnimation(animation);
		}
	}
	
	public static float convertDpToPixel(float dp, Context context){
	    // 160 dpi is the baseline density, so 10 dp at 320 dpi gives 20 px; the result is not
	    // rounded.
	    return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

}
