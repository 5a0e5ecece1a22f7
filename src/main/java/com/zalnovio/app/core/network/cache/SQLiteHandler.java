/*
 * Cached service responses live in one SQLite table whose primary key is the URL, beside the
 * response text and its expiry time. getResponse reads a row into a Response, addResponse inserts
 * a new row and updateResponse rewrites the row of the same URL; both writers go through toValues,
 * which maps a Response onto the three columns.
 */
package com.zalnovio.app.core.network.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind SQLiteCacheManager: one table of responses keyed by URL.
 */
public class SQLiteHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ServicesCache.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_RESPONSES = "responses";
	private static final String KEY_URL = "url";
	private static final String KEY_RESPONSE = "response";
	private static final String KEY_EXP_TIME = "exp_time";

	public SQLiteHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_RESPONSES + " (" + KEY_URL + " TEXT PRIMARY KEY, " + KEY_RESPONSE + " TEXT, " + KEY_EXP_TIME + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every cached row and rebuilds the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESPONSES);
		onCreate(db);
	}

	/**
	 * Never null: a URL without a row gives a Response whose URL is null.
	 */
	public Response getResponse(String url) {
		Response response = new Response();
		// The URL is bound through "?", and the columns are listed in the order the indexes 0 to 2
		// below read them.
		Cursor cursor = getReadableDatabase().query(TABLE_RESPONSES, new String[] { KEY_URL, KEY_RESPONSE, KEY_EXP_TIME }, KEY_URL + " = ?", new String[] { url }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				response.setUrl(cursor.getString(0));
				response.setResponse(cursor.getString(1));
				response.setExpirationTime(cursor.getLong(2));
			}
		} finally {
			cursor.close();
		}
		return response;
	}

	public void addResponse(Response response) {
		// A URL that already has a row breaks the primary key, so insert leaves that row and
		// returns -1 without throwing.
		getWritableDatabase().insert(TABLE_RESPONSES, null, toValues(response));
	}

	public void updateResponse(Response response) {
		// A URL with no row updates nothing.
		getWritableDatabase().update(TABLE_RESPONSES, toValues(response), KEY_URL + " = ?", new String[] { response.getUrl() });
	}

	private static ContentValues toValues(Response response) {
		ContentValues values = new ContentValues();
		values.put(KEY_URL, response.getUrl());
		values.put(KEY_RESPONSE, response.getResponse());
		values.put(KEY_EXP_TIME, response.getExpirationTime());
		return values;
	}

}
