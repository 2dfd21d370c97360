/*
 * Fills BlockListActivity's user list with people matching a typed word. chooseRequest supplies
 * the title and request kind, fetchUsers supplies each batch of users and the total, and search()
 * clears tempIds and runs SetList for the new word. The reporting flag is set before
 * super.onCreate, while the reporting click listener is attached after it, when list is available.
 */
package com.zenredex.activities;

import java.util.ArrayList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.sphinx.lolpics.R;
import com.zenredex.util.Common;
import com.zenredex.util.User;
import com.zenredex.util.UserListResponse;

/**
 * Searches people by name; a tap opens the profile. Opened with "isFromReport" = "Y" it picks the
 * user to report instead: a tap returns the user (extra "user") to the caller.
 */
public class SearchPeopleActivity extends BlockListActivity {

	private EditText searchText;
	private String searchedWord = "";
	private String isReporting = "N";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Matching ignores case, so "y" also turns reporting on.
		if ("Y".equalsIgnoreCase(getIntent().getStringExtra(Common.IS_REPORTING))) {
			isReporting = "Y";
		}
		super.onCreate(savedInstanceState);
		searchText = (EditText) findViewById(R.id.search_people_text);
		findViewById(R.id.search_people_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		if (isReporting.equals("Y")) {
			// This listener is set after the base setup, so taps reach it. It returns the user in
			// Common.USER with RESULT_OK and closes the screen.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent data = new Intent();
					data.putExtra(Common.USER, (User) adapter.getItem(position));
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
	}

	private void search() {
		searchedWord = searchText.getText().toString().trim();
		if (searchedWord.length() == 0) {
			return;
		}
		// tempIds is emptied before SetList runs, so the new search starts with no users counted
		// as shown.
		tempIds.setLength(0);
		new SetList().execute();
	}

	@Override
	protected int chooseRequest() {
		// Sets the title field as a side effect, choosing the picking title in reporting mode.
		title = getString("Y".equals(isReporting) ? R.string.search_people_pick_title
				: R.string.search_people_title);
		return Common.IS_SEARCH_USER;
	}

	@Override
	protected ArrayList<User> fetchUsers(StringBuilder shownIds, int[] total) {
		UserListResponse response = new UserListResponse(this, isReporting);
		ArrayList<User> result = response.getUser("searchpeople", searchedWord, shownIds,
				Common.IS_SEARCH_USER);
		// The total is passed back through the one-element array alongside the returned list.
		total[0] = response.getCount();
		return result;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_search_people;
	}
}
