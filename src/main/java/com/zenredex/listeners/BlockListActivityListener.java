/*
 * Handles the blocked-user list screen by reading and setting fields on the block list activity.
 * Tapping a row opens that user's profile. Pull-to-refresh and the load-more button both start a
 * new SetList task, but they first prepare the activity's state differently.
 */
package com.zenredex.listeners;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.zenredex.activities.BlockListActivity;
import com.zenredex.activities.MyProfileActivity;
import com.zenredex.util.Log;
import com.zenredex.util.User;

public class BlockListActivityListener implements  AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,  View.OnClickListener{
	BlockListActivity activity;
	
	public BlockListActivityListener(BlockListActivity activity)
	{
		this.activity =activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.v("Slected user list", "In OnITEM CLICK");
		// The clicked row's position indexes the activity's adapter, and the title is passed on so
		// the profile screen knows where it was opened from.
		User user = (User) activity.adapter .getItem(position);
		Intent intent = new Intent(activity, MyProfileActivity.class);
		intent.putExtra("user", user);
		intent.putExtra("from", activity.title);
		activity.startActivity(intent);
}

	@Override
	public void onRefresh() {
		// Clearing the collected ids before flagging a pull-to-refresh makes the task fetch from
		// scratch instead of after the shown users.
		activity.tempIds.setLength(0);
		activity.isPullToRefresh = true;

		activity.new SetList().execute();

		if (activity.adapter != null) {
			activity.adapter.notifyDataSetChanged();
		}
	
	}

	@Override
	public void onClick(View v) {

		activity.isLoadMore = true;
		// Load-more rebuilds the id string from the users already parsed, so the next fetch can
		// leave them out.
		activity.tempIds = activity .getIdsOfDisplayedUsers(BlockListActivity.usersListFromJson);

		activity.new SetList().execute();
	
	}
	
}
