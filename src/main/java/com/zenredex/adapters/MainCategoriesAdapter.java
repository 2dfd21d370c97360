/*
 * Builds the left drawer list from five fixed rows and then one row per Category. The fixed rows
 * are a "Feeds" header, three feed rows and a "Categories" header. Every row uses the same layout:
 * getView first hides the header, the container and the active marker, then shows only what that
 * position needs. The active marker reads the MainPageActivity fields feedType and
 * selectedCategory directly. So the activity must update those fields, and the list must redraw,
 * before the marker moves.
 */
package com.zenredex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenredex.activities.MainPageActivity;
import com.zenredex.util.Category;
import com.sphinx.lolpics.R;

import java.util.ArrayList;

/**
 * List adapter to show category list on left navigation drawer
 */
public class MainCategoriesAdapter extends BaseAdapter{

	private static final String TAG = "MainCategoriesAdapter";
	private ArrayList<Category> listCategories;
	/**
	 * This is held as MainPageActivity rather than a plain Context, so that getView can read
	 * feedType and selectedCategory.
	 */
	private MainPageActivity context;
	
	public MainCategoriesAdapter(final MainPageActivity context, final ArrayList<Category> listCategory) {
		this.context = context;
		this.listCategories = listCategory;
	}
	
	@Override
	public int getCount() {
		// The five fixed rows come first. With 3 categories the list has 8 rows, and positions 5
		// to 7 map to categories 0 to 2.
		return listCategories.size() + 5;
	}

	/**
	 * The category at a row (position - 5, as getView shows it); the five fixed rows have none.
	 */
	@Override
	public Object getItem(int position) {
		return position < 5 ? null : listCategories.get(position - 5);
	}

	/**
	 * Caches the four views of a row in the row's tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder {
	    public LinearLayout categoryContainer;
	    public TextView sectionName;
		public TextView categoryName;
		public ImageView categoryActive;
	}
	
	@Override
	public long getItemId(int position) {
		// Fixed rows and category rows share one id range, because the position itself is the id.
		return position;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		// Inflate a new row when there is no reusable view holder
		ViewHolder holder = null;
		// A recycled view without a tag can't supply a holder, so it is replaced by a fresh
		// inflation.
		if(view == null || view.getTag() == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.customelist_left_drawer, null);
			holder = new ViewHolder();
			holder.categoryActive = (ImageView) view.findViewById(R.id.category_active);
			holder.categoryName = (TextView) view.findViewById(R.id.category_name);
			holder.sectionName = (TextView) view.findViewById(R.id.section_name);
			holder.categoryContainer = (LinearLayout) view.findViewById(R.id.category_container);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Resetting all three first keeps a recycled row from showing a header or marker left over
		// from its last position.
		holder.sectionName.setVisibility(View.GONE);
		holder.categoryActive.setVisibility(View.GONE);
		holder.categoryContainer.setVisibility(View.GONE);
		
		if (position == 0) {
			holder.sectionName.setText("Feeds");
			holder.sectionName.setVisibility(View.VISIBLE);
		} else if (position == 1) {
			holder.categoryName.setText("Main Feed");
			holder.categoryContainer.setVisibility(View.VISIBLE);
			// feedType values 1, 2 and 3 match rows 1, 2 and 3, so at most one feed row shows the
			// marker.
			if (context.feedType == 1) {
				holder.categoryActive.setVisibility(View.VISIBLE);
			}
		} else if (position == 2) {
			holder.categoryName.setText("Member Feed");
			holder.categoryContainer.setVisibility(View.VISIBLE);
			if (context.feedType == 2) {
				holder.categoryActive.setVisibility(View.VISIBLE);
			}
		} else if (position == 3) {
			holder.categoryName.setText("Following Feed");
			holder.categoryContainer.setVisibility(View.VISIBLE);
			if (context.feedType == 3) {
				holder.categoryActive.setVisibility(View.VISIBLE);
			}
		} else if (position == 4) {
			holder.sectionName.setText("Categories");
			holder.sectionName.setVisibility(View.VISIBLE);
		} else {
			final Category category = listCategories.get(position-5);
			holder.categoryName.setText(category.getCategoryName());
			holder.categoryContainer.setVisibility(View.VISIBLE);
			// With no selected category, the first category (position 5) is marked active.
			if (context.selectedCategory == null) {
				if (position-5 == 0) {
					holder.categoryActive.setVisibility(View.VISIBLE);
				}
			} else if (category.getCategoryId().equalsIgnoreCase(context.selectedCategory.getCategoryId())) {
				holder.categoryActive.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}
	
}
