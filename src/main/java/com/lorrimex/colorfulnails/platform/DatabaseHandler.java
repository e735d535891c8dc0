/*
 * Stores app options and picture records in a local SQLite database named framework, and keeps an
 * avatar cache as byte blobs keyed by URL. The constructor opens a writer and a reader handle
 * once, and every method after that goes through them until close() releases both. Options and
 * picture rows are upserted: a query inside a transaction decides between update and insert.
 * Avatar reads refresh a last_access timestamp, and avatar writes are plain inserts guarded by a
 * unique index on url.
 */
package com.lorrimex.colorfulnails.platform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {

	private Object mutex = new Object();
	/**
	 * Set once in the constructor and used by every write method and by getPicInfo.
	 */
	private SQLiteDatabase dbWriter;
	/**
	 * Used by getOptionAsString and getCachedAvatar for lookups.
	 */
	private SQLiteDatabase dbReader;

	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "framework";

	// Table names
	private static final String TABLE_OPTIONS = "options";
	private static final String TABLE_EXTENSION_OPTIONS = "extension_options";

	private static final String TABLE_PICS = "pics";
	private static final String TABLE_AVATAR_CACHE = "avatar_cache";

	// Column names
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN_VALUE = "value";

	private static final String COLUMN_PIC_ID = "id";
	private static final String COLUMN_FAVNO = "favno";

	private static final String COLUMN_PIC_PIC_SMALL = "pic_small";
	private static final String COLUMN_PIC_PIC_BIG = "pic_big";
	private static final String COLUMN_PIC_FAVORED = "favored";
	private static final String COLUMN_PIC_ADMIN = "admin";
	private static final String COLUMN_FLAG = "flag";

	private static final String COLUMN_AVATAR_URL = "url";
	private static final String COLUMN_AVATAR_DATA = "data";
	private static final String COLUMN_AVATAR_LAST_ACCESS = "last_access";

	/**
	 * Opening the database here runs onCreate on a fresh install, or onUpgrade when
	 * DATABASE_VERSION is higher than the stored version, before any method can be called.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		dbWriter = getWritableDatabase();
		dbReader = getReadableDatabase();
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		synchronized (this) {
			// The table and column names are backtick-quoted so that key and value are read as
			// identifiers; key is the primary key, so each option has at most one row.
			String CREATE_OPTIONS_TABLE = "create table `" + TABLE_OPTIONS
					+ "`" + "(`" + COLUMN_KEY + "` text primary key, "
					+ "`" + COLUMN_VALUE + "` text)";
			db.execSQL(CREATE_OPTIONS_TABLE);

			CREATE_OPTIONS_TABLE = "create table `"
					+ TABLE_EXTENSION_OPTIONS + "`" + "(`" + COLUMN_KEY
					+ "` text primary key, " + "`" + COLUMN_VALUE + "` text)";
			db.execSQL(CREATE_OPTIONS_TABLE);

			// id is the primary key, so setPicInfo's query finds at most one row per picture.
			String CREATE_PICS_TABLE = "create table " + TABLE_PICS + "("
					+ COLUMN_PIC_ID + " text primary key, " + COLUMN_FAVNO +" text,"
					+ COLUMN_PIC_PIC_SMALL + " blob,"
					+ COLUMN_PIC_PIC_BIG + " blob,"
					+ COLUMN_PIC_FAVORED + " text,"
					+ COLUMN_PIC_ADMIN + " text,"
					+ COLUMN_FLAG+" text)";

			db.execSQL(CREATE_PICS_TABLE);

			String CREATE_AVATAR_CACHE_TABLE = "create table `" + TABLE_AVATAR_CACHE
					+ "`(" + COLUMN_AVATAR_URL + " text," + COLUMN_AVATAR_DATA
					+ " blob," + COLUMN_AVATAR_LAST_ACCESS + " integer)";
			db.execSQL(CREATE_AVATAR_CACHE_TABLE);
			// The unique index makes url unique in avatar_cache, so a second cacheAvatar for the
			// same url is rejected rather than adding a duplicate row; it must run after the table
			// is created.
			String CREATE_AVATAR_CACHE_URL_INDEX = "create unique index idxAvatarUrl on avatar_cache("+COLUMN_AVATAR_URL+")";
			db.execSQL(CREATE_AVATAR_CACHE_URL_INDEX);
		}
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("drop table if exists " + TABLE_OPTIONS);
		// An upgrade discards every stored option, picture and cached avatar, then rebuilds the
		// empty schema through onCreate.
		db.execSQL("drop table if exists " + TABLE_EXTENSION_OPTIONS);
		db.execSQL("drop table if exists " + TABLE_PICS);
		db.execSQL("drop table if exists " + TABLE_AVATAR_CACHE);

		// Create tables again
		onCreate(db);
	}

	@Override
	public void close() {

		// Both handles are closed before the helper itself, so no method of this object may be
		// called afterwards.
		dbWriter.close();
		dbReader.close();
		super.close();
	}

	/**
	 * A null key is ignored; a null val deletes the option, so a later getOptionAsString returns
	 * null just as for a key that was never set.
	 */
	public void setOption(String key, String val) {

		if (key != null) {
			if (val == null) {
				dbWriter.delete(TABLE_OPTIONS, COLUMN_KEY + " = ?",
						new String[] { key });
				return;
			}

			// first query if exist

				dbWriter.beginTransaction();

				// The existence check runs inside the transaction, so the choice between update
				// and insert and the write itself commit together.
				Cursor cursor = dbWriter.query(TABLE_OPTIONS,
						new String[] { COLUMN_KEY }, COLUMN_KEY + " = ?",
						new String[] { key }, null, null, null);

				if (cursor.moveToFirst()) {// update
					ContentValues cv = new ContentValues();
					cv.put(COLUMN_KEY, key);
					cv.put(COLUMN_VALUE, val);
					dbWriter.update(TABLE_OPTIONS, cv, COLUMN_KEY + " = ?",
							new String[] { key });
				} else {// insert
					ContentValues cv = new ContentValues();
					cv.put(COLUMN_KEY, key);
					cv.put(COLUMN_VALUE, val);
					dbWriter.insert(TABLE_OPTIONS, null, cv);

				}
				cursor.close();

				// Without setTransactionSuccessful, endTransaction would roll back the update or
				// insert.
				dbWriter.setTransactionSuccessful();
				dbWriter.endTransaction();
		}
	}

	/**
	 * Returns null for a null key, an absent key or a deleted option; otherwise the stored text
	 * value.
	 */
	public String getOptionAsString(String key) {
		String ret = null;
		if (key != null) {
			Cursor cursor = dbReader.query(TABLE_OPTIONS,
					new String[] { COLUMN_VALUE }, COLUMN_KEY + " = ?",
					new String[] { key }, null, null, null);
			if (cursor.moveToFirst()) {
				ret = cursor.getString(0);
			}
			cursor.close();
		}

		return ret;
	}

	/**
	 * Upserts a picture row by id; on update, columns missing from value keep their stored
	 * contents, and null arguments make the call a no-op.
	 */
	public void setPicInfo(String picsid, ContentValues value) {
		if (picsid == null || value == null) {
			return;
		}
			dbWriter.beginTransaction();

			Cursor cursor = dbWriter.query(TABLE_PICS,
					new String[] { COLUMN_PIC_ID }, COLUMN_PIC_ID + "=?",
					new String[] { picsid }, null, null, null);

			if (cursor.moveToFirst()) {// update
				dbWriter.update(TABLE_PICS, value,
						COLUMN_PIC_ID + "=?", new String[] { picsid });
			} else {

				// On the insert path the id is written into the caller's ContentValues, so the
				// caller sees value changed.
				value.put(COLUMN_PIC_ID, picsid);
				dbWriter.insert(TABLE_PICS, null, value);
			}
			cursor.close();

			dbWriter.setTransactionSuccessful();
			dbWriter.endTransaction();
	}

	public void setPicsInfo(PicInfo pics) {
		if (pics == null || pics.getId()==null) {
			return;
		}

			// flag is not put here, so an insert leaves it null and an update keeps its stored
			// value.
			ContentValues value = new ContentValues();
			value.put(COLUMN_FAVNO, pics.getFavno());
			value.put(COLUMN_PIC_PIC_SMALL, pics.getAvatarUrl());
			value.put(COLUMN_PIC_PIC_BIG, pics.getAvatarOriginalUrl());
			value.put(COLUMN_PIC_ADMIN, pics.getAdmin());
			value.put(COLUMN_PIC_FAVORED, pics.getFavored());

			setPicInfo(pics.getId(), value);
	}

	// Delete
	public void deletePicInfo(String picsid) {

		// Deleting an id that has no row changes nothing.
		dbWriter.delete(TABLE_PICS, COLUMN_PIC_ID + " =?",
				new String[] { picsid });
		Log.v("size", "picsid =?" + picsid);

	}

	/**
	 * Returns null when no row matches; otherwise the getString calls read columns by position, so
	 * their order must match the projection array.
	 */
	public PicInfo getPicInfo(String picId) {
		Cursor cursor = dbWriter.query(TABLE_PICS, new String[] {
				COLUMN_PIC_ID, COLUMN_FAVNO, COLUMN_PIC_PIC_SMALL, COLUMN_PIC_PIC_BIG, COLUMN_PIC_FAVORED,
				COLUMN_PIC_ADMIN, COLUMN_FLAG }, COLUMN_PIC_ID + "=?",
				new String[] { picId }, null, null, null);
		PicInfo info = null;
		if (cursor.moveToFirst()) {
			info = new PicInfo();
			int i = 0;
			info.setId(cursor.getString(i++));
			info.setFavno(cursor.getString(i++));
			info.setAvatarUrl(cursor.getString(i++));
			info.setAvatarOriginalUrl(cursor.getString(i++));
			info.setFavored(cursor.getString(i++));
			// The seventh projected column, flag, is not copied into the result.
			info.setAdmin(cursor.getString(i++));			
		}
		cursor.close();
		return info;
	}

	public void cacheAvatar(String url, byte[] data) {
		ContentValues value = new ContentValues();
		value.put(COLUMN_AVATAR_URL, url);
		value.put(COLUMN_AVATAR_DATA, data);
		// last_access holds milliseconds since the epoch, the same clock getCachedAvatar uses when
		// refreshing it.
		value.put(COLUMN_AVATAR_LAST_ACCESS, System.currentTimeMillis());
		dbWriter.insert(TABLE_AVATAR_CACHE, null, value);
	}
	
	
	/**
	 * Returns the stored bytes, or null when the url has no entry; a hit also moves last_access to
	 * the current time through the writer.
	 */
	public byte[] getCachedAvatar(String url) {
		byte[] data = null;
		Cursor cursor = dbReader.query(TABLE_AVATAR_CACHE, new String[] {COLUMN_AVATAR_DATA}, COLUMN_AVATAR_URL+"=?", new String[] {url}, null, null, null);
		if (cursor.moveToFirst()) {
			data = cursor.getBlob(0);
			ContentValues value =new ContentValues();
			value.put(COLUMN_AVATAR_LAST_ACCESS, System.currentTimeMillis());
			dbWriter.update(TABLE_AVATAR_CACHE, value,COLUMN_AVATAR_URL+"=?",new String[]{url});
		}
		cursor.close();
		return data;
	}

}
