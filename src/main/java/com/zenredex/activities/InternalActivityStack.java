package com.zenredex.activities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

/** The app's live screens (every BaseActivity), so that some can be finished by their class. */
public class InternalActivityStack {

	private static final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	static void add(Activity activity) {
		activities.add(new WeakReference<Activity>(activity));
	}

	static void remove(Activity activity) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (a == null || a == activity)
				activities.remove(i);
		}
	}

	/** Finishes every live screen whose class is one of these. */
	public static void finishActivities(Class<?>[] classes) {
		for (WeakReference<Activity> ref : new ArrayList<WeakReference<Activity>>(activities)) {
			Activity a = ref.get();
			if (a == null)
				continue;
			for (Class<?> c : classes)
				if (a.getClass() == c)
					a.finish();
		}
	}
}
