/*
 * Holds the schema for the favorites table: creating it, and on any version change, rebuilding it
 * from scratch.
 */
package com.zenredex.util;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates and upgrades the favorites table.
 * 
 */
public class DatabaseFavoritesTable {

	public static final String TABLE_NAME = "favorites";
	/**
	 * A single column, with no key or unique constraint, so duplicate ids are allowed.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME
			+ " (content_id VARCHAR);";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

		// Upgrading drops all existing rows rather than migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
