/*
 * Opens the quick records SQLite database through SQLiteOpenHelper, creates its one table on first
 * use, and offers insert, read-all and delete by row id.
 */
package cz.peltetix.android.T650;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database of quick records: one row per record saved from the measure screen.
 */
public class QuickRecordsDb extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "quick_records.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE = "quick_records";

	QuickRecordsDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names match the keys QuickRecordAct.cmSave puts and the names fillList reads; _id
		// is assigned by AUTOINCREMENT.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, time INTEGER NOT NULL, "
				+ "manufacturer TEXT, valve TEXT, connection_type INTEGER, presetting REAL, is_direct_kv INTEGER, direct_kv REAL, "
				+ "pressure REAL, flow REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	long insert(ContentValues values) {
		return getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * Every record, newest first.
	 */
	Cursor queryAll() {
		// Records with equal time are ordered by the higher id first.
		return getReadableDatabase().query(TABLE, null, null, null, null, null, "time DESC, _id DESC");
	}

	/**
	 * Returns the number of rows deleted, which is 0 when the id no longer exists.
	 */
	int delete(long id) {
		return getWritableDatabase().delete(TABLE, "_id = ?", new String[]{Long.toString(id)});
	}
}
