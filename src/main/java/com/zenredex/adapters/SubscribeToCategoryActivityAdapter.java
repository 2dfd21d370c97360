/*
 * Lists categories to subscribe to, each row with a check image. isSelected holds one flag per
 * position. hashSelectedCategories maps category ids to the last value given, and setSelected
 * returns that map. With isChecked false no check is ever shown. With it true, isSelected needs an
 * entry for every row getView binds.
 */
package com.zenredex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredex.util.Category;
import com.zenredex.util.Log;
import com.sphinx.lolpics.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter class for user profile tab: Subscribe to categories.
 */
public class SubscribeToCategoryActivityAdapter extends BaseAdapter{
	
	private static final String TAG = "CustomBlockListAdapter";
	private Activity context;
	private ArrayList<Category> listCategories;
	/**
	 * Holds only categories passed to setSelected, and starts empty for each adapter.
	 */
	private HashMap<String, Boolean> hashSelectedCategories;
	private ArrayList<Boolean> isSelected ;
	private boolean isChecked = false;
	private int xml_view_id;
	
	public SubscribeToCategoryActivityAdapter(Activity context, int xml_view_id, ArrayList<Category> listCategories, boolean isChecked) {
		// The short constructor starts isSelected empty, so the flag methods need entries added
		// before they can use a position.
		this(context, xml_view_id, listCategories, new ArrayList<Boolean>(), isChecked);
	}
	
	public SubscribeToCategoryActivityAdapter(Activity context,
			int xml_view_id, ArrayList<Category> listCategories,
			ArrayList<Boolean> isSelected, boolean isChecked) {
		super();
		this.context = context;
		this.listCategories = listCategories;
		this.isChecked = isChecked;
		this.isSelected = isSelected;
		this.xml_view_id = xml_view_id;
		hashSelectedCategories = new HashMap<String, Boolean>();
	
	}

	@Override
	public int getCount() {
		return listCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return listCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean isCategorySelectedAt(int position) {
		// The entry at position must exist and be non-null, because it is unboxed to boolean.
		return isSelected.get(position);
	}

	/**
	 * Removing and re-adding at the same index replaces one flag. From [false,true,false],
	 * setSelected(1,false) gives [false,false,false] and maps that category's id to false. The
	 * live map is returned.
	 */
	public HashMap<String, Boolean> setSelected(int position, boolean value) {
		isSelected.remove(position);
		isSelected.add(position, value);
		hashSelectedCategories.put(listCategories.get(position).getCategoryId(), value);
		Log.v("LOLPicsReborn", "Value of hashMap" + hashSelectedCategories.toString());
		return hashSelectedCategories;
	}

	/**
	 * Used to set data for subscribe to categories page 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Log.v(TAG, "In get View");
		if(convertView == null) {
			// Each row is inflated from the layout id given to the constructor.
			convertView = context.getLayoutInflater().inflate(xml_view_id, null); 
		}
		
		Category categoryItem = listCategories.get(position);
		TextView txtCategory = (TextView) convertView.findViewById(R.id.txtCategory);
		if(txtCategory != null) {
			txtCategory.setText(categoryItem.getCategoryName());
		}
		// The layout must contain imgSubscribe, because it is used without a null check.
		ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgSubscribe);
		// The check is hidden first so a recycled row doesn't keep the mark from its earlier
		// position.
		imgCheck.setVisibility(View.INVISIBLE);
		
		if(isChecked) {
			if (isSelected.get(position)) {
				imgCheck.setVisibility(View.VISIBLE);
			}
		}
		
		return convertView;
	}
	
}
