package com.welbefen.alarm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConnDBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "conn.db";
	public static final String TABLE_NAME = "conn_info";
	public static final int VERSION = 1;

	private Context _context;

	public ConnDBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		_context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String str_sql = "CREATE TABLE " + TABLE_NAME + "(" + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "name TEXT," + "phonenum TEXT," + "level TEXT);";
		db.execSQL(str_sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		final String SQL_DELETE = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(SQL_DELETE);
		onCreate(db);
	}

}
