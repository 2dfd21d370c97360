/*
 * SQLite open helper for the app's local database; it hands table creation and upgrade to the
 * favorites table class.
 */
package com.zenredex.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class opens the local database holding the favorites table.
 * 
 */
public class Database extends SQLiteOpenHelper {

	/**
	 * database version
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * database name
	 */
	private static final String DATABASE_NAME = "lolpics";

	public Database(Context context) {
		// Raising the version makes SQLite call onUpgrade, which here drops and recreates the
		// table, so saved favorites are lost.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DatabaseFavoritesTable.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DatabaseFavoritesTable.onUpgrade(db, oldVersion, newVersion);

	}

}
