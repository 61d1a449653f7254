/*
 * Keeps one row per bundle in a SQLite table with an id, a lifecycle state and up to three file
 * paths. The static query, insert, update and delete helpers take a database the caller has
 * already opened, so the caller controls transactions and closing. onCreate builds the table and
 * an index on id. A version change in either direction drops the table and rebuilds it empty.
 */
package com.zennemex.printviewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class BundleDatabaseHelper extends SQLiteOpenHelper {
	static final String TABLE_NAME = "bundles";
	static final String INDEX_1_NAME = "bundles_id";
	
	/**
	 * Passed to SQLiteOpenHelper; raising it runs onUpgrade on existing installs, which erases
	 * every stored row.
	 */
	private static final Integer version = 1;

	public BundleDatabaseHelper(Context context) {
		super(context, "BundleRegistry", null, version);
	}

///Query, insert, update and delete of BundleRecords:
	
	public static BundleRecord queryBundle(SQLiteDatabase db, String id) {
		// The id is bound as a parameter rather than spliced into the SQL, so any characters in it
		// are matched literally.
		Cursor query = db.rawQuery("SELECT * FROM `" + TABLE_NAME + "`" + " WHERE `id` = ?", new String[]{id});
		BundleRecord result = null;
		// With no matching row the result stays null. The id index is not unique, so only the
		// first matching row is read.
		if (query != null && query.moveToFirst()) {
			result = new BundleRecord(query.getString(query.getColumnIndex("id")),
									  query.getString(query.getColumnIndex("state")),
									  query.getString(query.getColumnIndex("path")),
									  query.getString(query.getColumnIndex("temp_path_packed")),
									  query.getString(query.getColumnIndex("temp_path_unpacked"))
									  );
		}
		query.close();
		return result;
	}
	
	public static void insertBundle(SQLiteDatabase db, BundleRecord rec) {
		ContentValues updates = new ContentValues();
		updates.put("id", rec.id);
		updates.put("state", rec.state);
		updates.put("path", rec.path);
		updates.put("temp_path_packed", rec.tempPathPacked);
		updates.put("temp_path_unpacked", rec.tempPathUnpacked);
		// Throws SQLException if the insert fails, for example when state is null, since that
		// column is NOT NULL.
		db.insertOrThrow(TABLE_NAME, null, updates);
	}
	
	/**
	 * The id is only used in the WHERE clause and is never changed. Matching zero rows is not
	 * reported as an error.
	 */
	public static void updateBundle(SQLiteDatabase db, BundleRecord rec) {
		ContentValues updates = new ContentValues();
		updates.put("state", rec.state);
		updates.put("path", rec.path);
		updates.put("temp_path_packed", rec.tempPathPacked);
		updates.put("temp_path_unpacked", rec.tempPathUnpacked);
		
		db.update(TABLE_NAME, updates, "`id` = ?", new String[]{rec.id});
	}

	public static void deleteBundle(SQLiteDatabase db, BundleRecord bRec) {
		db.delete(TABLE_NAME, "`id` = ?", new String[]{bRec.id});
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		String create = "CREATE TABLE `" + TABLE_NAME + "` (" +
			"`id` VARCHAR NOT NULL, " +
			"`state` VARCHAR NOT NULL, " +
			"`path` VARCHAR," +
			"`temp_path_packed` VARCHAR, " +
			"`temp_path_unpacked` VARCHAR)";
		db.execSQL(create);
		create = "CREATE INDEX `" + INDEX_1_NAME + "` ON `" + TABLE_NAME + "`" + "(`id`)";
		db.execSQL(create);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows are not migrated: every registration and its stored paths are lost.
		final String drop = "DROP TABLE IF EXISTS `" + TABLE_NAME + "`";
		db.execSQL(drop);
		onCreate(db);
	}

	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		final String drop = "DROP TABLE IF EXISTS `" + TABLE_NAME + "`";
		db.execSQL(drop);
		onCreate(db);
	}
}
