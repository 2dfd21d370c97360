/*
 * Shared static access to the favorites table. addFavorite and removeFavorite open the shared
 * adapter when none exists and close it again afterwards. isFavorite opens it when needed but
 * leaves it open for later calls.
 */
package com.zenredex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * This class provides access to the local favorites database.
 * 
 */
public class DatabaseAdapter {

	/**
	 * The helper that opens the database.
	 */
	public Database dbHelper;

	/**
	 * Provides access to the database instance.
	 */
	public SQLiteDatabase db;

	
	/**
	 * Null means closed; every static helper checks this field before it uses db.
	 */
	public static DatabaseAdapter database;

	/**
	 * Does nothing when an adapter already exists, so repeated calls reuse one connection.
	 */
	public static void OpenDatabase(Context c) {
		if (database == null) {
			database = new DatabaseAdapter();
			database.open(c);
		}

	}

	/**
	 * Instantiates a new connection to the database.
	 */
	public DatabaseAdapter open(Context ctx) throws SQLException {
		dbHelper = new Database(ctx);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public static void close() {
		// Clearing the field makes the next static call open a new connection.
		database.dbHelper.close();
		database = null;
	}

	public static void addFavorite(String postId, Context ctx) {

		boolean autoClose = false;

		if (database == null) {
			autoClose = true;
			OpenDatabase(ctx);
		}
		ContentValues values = new ContentValues();
		values.put("content_id", postId);

		// Nothing checks for an existing row, so adding the same id twice stores two rows.
		database.db.insert("favorites", null, values);
		Log.d("", "");
		if (autoClose)
			close();
		return;
	}

	public static void removeFavorite(String postId, Context ctx) {

		boolean autoClose = false;

		if (database == null) {
			autoClose = true;
			OpenDatabase(ctx);
		}

		// Removes every row with this id, including any duplicates.
		database.db.delete("favorites", "content_id = ?", new String[] { postId });
		Log.d("", "");
		Log.d("", "");
		if (autoClose)
			close();
		return;
	}

	public static boolean isFavorite(String postId, Context ctx) {

		if (database == null) {
			OpenDatabase(ctx);
		}

		Cursor myDateCursor = database.db.rawQuery("SELECT * from "
				+ "favorites" + " WHERE content_id = ?", new String[] { postId });
		boolean isFav = false;

		// A single matching row is enough for the id to count as a favorite.
		if (myDateCursor.moveToNext()) {

			isFav = true;
		}
		myDateCursor.close();
		return isFav;
	}

}
