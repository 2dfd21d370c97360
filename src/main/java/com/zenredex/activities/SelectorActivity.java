package com.zenredex.activities;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sphinx.lolpics.R;

/**
 * A list to pick one item from, for a result: the items come in "EXTRA_ITEMS_ARRAY_LIST", the title
 * in "EXTRA_TITLE" and the current choice in "EXTRA_SELECTED_ITEM_POSITION". A tap returns
 * RESULT_OK with the item's text in "EXTRA_SELECTED_ITEM" and its index in
 * "EXTRA_SELECTED_ITEM_POSITION"; Back returns RESULT_CANCELED.
 */
public class SelectorActivity extends BaseActivity {

	public static final String EXTRA_ITEMS_ARRAY_LIST = "EXTRA_ITEMS_ARRAY_LIST";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";
	public static final String EXTRA_SELECTED_ITEM = "EXTRA_SELECTED_ITEM";
	public static final String EXTRA_SELECTED_ITEM_POSITION = "EXTRA_SELECTED_ITEM_POSITION";

	private ArrayList<String> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null)
			getSupportActionBar().setTitle(title);
		items = getIntent().getStringArrayListExtra(EXTRA_ITEMS_ARRAY_LIST);
		if (items == null)
			items = new ArrayList<String>();

		ListView list = (ListView) findViewById(R.id.selector_list);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, items));
		int selected = getIntent().getIntExtra(EXTRA_SELECTED_ITEM_POSITION, -1);
		if (selected >= 0 && selected < items.size())
			list.setItemChecked(selected, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra(EXTRA_SELECTED_ITEM, items.get(position));
				data.putExtra(EXTRA_SELECTED_ITEM_POSITION, position);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_selector;
	}
}
