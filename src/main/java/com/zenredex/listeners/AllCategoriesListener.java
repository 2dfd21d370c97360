/*
 * Handles taps in the main activity's category drawer. Each tap closes the drawer, switches the
 * feed or the view, and then refreshes the category list.
 */
package com.zenredex.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.zenredex.activities.MainPageActivity;

public class AllCategoriesListener implements AdapterView.OnItemClickListener{

	private MainPageActivity activity;
	public AllCategoriesListener( MainPageActivity mainActivity) {
		this.activity = mainActivity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try{
		
			activity.mDrawerLayout.closeDrawer(activity.left_drawer_container);
			    
		// Rows 0 and 4 change nothing. Rows 1 to 3 select feed types 0 to 2. Any row from 5 up
		// selects view position minus 5, so row 7 selects view 2.
		if(position!=0 && position!=4)
		{
			if(position==1)
			{
				activity.changeFeedType(0);
			}
			else if(position==2)
			{
				activity.changeFeedType(1);
			}
			else if(position==3)
			{
				activity.changeFeedType(2);
			}
			else
			{
				activity.changeView(position-5);
			}
		}

		activity.categoriesAdapter.notifyDataSetChanged();
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

}
