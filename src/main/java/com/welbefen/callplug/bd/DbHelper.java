package com.welbefen.callplug.bd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 门铃插件数据库：tb_house 保存需要注册到呼叫服务器的房号
 */
public class DbHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "callplug.db";
	public static final int VERSION = 1;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tb_house (House_Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "House_No TEXT," + "House_Seq INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS tb_house");
		onCreate(db);
	}

	public Cursor queryRaw(String sql) {
		return getReadableDatabase().rawQuery(sql, null);
	}
}
