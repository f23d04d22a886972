/*
 * Keeps a local SQLite database, calllog.db, with one opcode table; SQLiteOpenHelper runs onCreate
 * to build the table the first time the database is opened, and each insertOpcode call adds one
 * text row, which the login test reads back after a successful submit.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallLogHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "calllog.db";
	public static final String TABLE_OPCODE = "opcode";
	public static final String COLUMN_OPCODE = "opcode";

	public CallLogHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The AUTOINCREMENT _id and the lack of any unique constraint mean a repeated opcode is
		// stored as another row.
		db.execSQL("CREATE TABLE " + TABLE_OPCODE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_OPCODE + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertOpcode(String opcode) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_OPCODE, opcode);
		getWritableDatabase().insert(TABLE_OPCODE, null, values);
	}
}
