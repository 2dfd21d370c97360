/*
 * Pages through the images of a ShowImageBaseActivity, one ShowImageBaseFragment per image. The
 * count and each page's data are read live from activity.imageList, and a null list means no
 * pages. Each fragment receives its image under "data", the source activity under "from" and its
 * position under "index".
 */
package com.zenredex.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenredex.activities.ShowImageBaseActivity;
import com.zenredex.activities.ShowImageBaseFragment;

public class ShowImageBaseActivityAdapter extends FragmentStatePagerAdapter {
	
	public ShowImageBaseActivity activity;
	
	public ShowImageBaseActivityAdapter(FragmentManager fm, ShowImageBaseActivity activity) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.imageList == null ? 0 : activity.imageList.size();
	}

	@Override
	public Fragment getItem(int index) {
		Bundle args = new Bundle();
		args.putParcelable("data", activity.imageList.get(index));
		args.putString("from", activity.fromActivity);
		args.putInt("index", index);
		
		ShowImageBaseFragment fragment = new ShowImageBaseFragment();
		fragment.setArguments(args);
		
		return fragment;
	}

}
