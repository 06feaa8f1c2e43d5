/*
 * Gives the app one SQLite file, doorbell.db, plus thin wrappers for insert, delete, update,
 * count, query and raw SQL on it. The static init must run before any instance opens the database:
 * it points the shared DB_PATH at the app's database folder and replaces the file when it is
 * missing or its stored version is below DB_VERSION. On an exception, add, delete and update
 * return -1, getTotalCounts returns 0 and get and query return null; each logs or prints the error
 * instead of throwing. Cursors from get and query belong to the caller, who must close them.
 */
package com.welbefen.dy.doorbell.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welbefen.dy.doorbell.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens doorbell.db in the app's databases folder; the tables come from a prebuilt file copied out
 * of assets, not from SQL here.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
	Context context;
	private static String DB_NAME = "doorbell.db";
	// 数据库版本
	private static final int DB_VERSION = 3;
	/**
	 * Only a default; init overwrites it with the folder from getDatabasePath, and every static
	 * method below builds its path from it, so init has to run first.
	 */
	private static String DB_PATH = "/data/data/com.welbefen.dy.doorbell/databases/";
	private static final String TAG = "SQLiteHelper";

	public SQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Runs only when the opened file has version 0, such as a new empty file when init was not
	 * called first; it creates no tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * The copy of a newer database from assets happens in init, before the file is opened; the
	 * asset carries DB_VERSION, so an open after init finds no older version to upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade<<" + oldVersion + ">>>" + newVersion);
	}

	/**
	 * 数据库被打开时调用(在onCreate,onUpgrade后执行)
	 * 
	 * @param db
	 */
	@Override
	@SuppressLint("SdCardPath")
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	// 拷贝数据库文件到安卓文件夹内
	public static void init(Context context) {
		// getDatabasePath resolves the app's own path for doorbell.db; its parent folder plus a
		// slash becomes the prefix used by the version check and the copy.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		try {
			SQLiteHelper.createDataBase(context);
		} catch (IOException ioe) {
			Logger.E(TAG, "init<<createDataBase<<"+ioe.getMessage());
			// Rethrown unchecked, so init itself fails when the copy fails.
			throw new RuntimeException(ioe);
		}

	}

	/**
	 * 创建数据库
	 * 
	 * @throws IOException
	 */
	private static void createDataBase(Context context) throws IOException {

		// Existence is checked first so that getDataBaseVersion, which opens the file, only runs
		// on a file that exists; the || skips it otherwise. Example: a stored version 2 gives 2 <
		// 3 and a fresh copy, while version 3 keeps the file.
		boolean dbExist = checkDataBase(context);

		// 版本升级时重新从assets拷贝数据库，在打开之前
		if (!dbExist || getDataBaseVersion() < DB_VERSION) {
			// 拷贝数据库
			SQLiteHelper.copyBigDataBase(context);
		}
	}

	private static int getDataBaseVersion() {
		// Opened read-only just to read the user_version stored in the file header; the finally
		// closes the handle even if getVersion throws.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
		try {
			return db.getVersion();
		} finally {
			db.close();
		}
	}

	/**
	 * 拷贝数据库到安卓文件夹中
	 * 
	 * @throws IOException
	 */
	private static void copyBigDataBase(Context context) throws IOException {
		String outFileName = DB_PATH + DB_NAME;

		File file = new File(DB_PATH);
		// On a first run the databases folder may not exist yet, and FileOutputStream cannot
		// create a file inside a missing folder.
		if (!file.exists()) {
			file.mkdirs();
		}
		// Opening the output truncates an existing database file before the asset is read, so an
		// upgrade overwrites the old copy in place.
		OutputStream myOutput = new FileOutputStream(outFileName);
		InputStream myInput = null;
		boolean copied = false;
		try {
			myInput = context.getAssets().open(DB_NAME);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, and each pass writes only the bytes actually read,
			// so the last partial 1024-byte chunk is not padded.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			copied = true;
		} finally {
			if (myInput != null) {
				myInput.close();
			}
			myOutput.close();
			// If any step threw, the truncated or half-written file is removed, so the next init
			// finds no file and copies again instead of opening a partial database.
			if (!copied) {
				new File(outFileName).delete();
			}
		}
	}

	/**
	 * 检查数据库是否存在
	 * 
	 * @return
	 */
	private static boolean checkDataBase(Context context) {
		String myPath = DB_PATH + DB_NAME;
		File f = new File(myPath);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	public void closeCurosor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}

	/**
	 * 添加记录
	 * 
	 * @param table
	 * @param values
	 * @return
	 */
	public long add(String table, ContentValues values) {
		boolean isError = false;
		SQLiteDatabase db = null;
		try {
			if (!isError) {
				db = this.getWritableDatabase();
			}
			long id = db.insert(table, null, values);
			return id;
		} catch (Exception e) {
			Logger.E(TAG, "add<<getWritableDatabase<<" + e.getMessage());
			return -1;
		} finally {
			// The database is closed after each add, so the next call through this helper reopens
			// it with getWritableDatabase.
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

	}

	/**
	 * 删除记录
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		// A null whereClause deletes every row; the result is the number of rows removed, or -1
		// when opening or deleting throws.
		try {
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				int rows_affected = db
						.delete(table, whereClause, whereArgs);
				return rows_affected;
			} catch (Exception e) {
				Logger.E(TAG, "delete<<getWritableDatabase<<"+e.getMessage());
				return -1;
			}
		} finally {
		}
	}

	public int update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		try {
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				int rows_affected = db.update(table, values, whereClause,
						whereArgs);
				return rows_affected;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		} finally {
		}
	}

	/**
	 * 更新记录
	 * 
	 * @param table
	 * @param idName
	 * @param idValue
	 * @param values
	 * @return
	 */
	public int update(String table, String idName, String idValue,
			ContentValues values) {

		// Matches on one column: idName "id" and idValue "5" give the clause "id=?" with "5" bound
		// as a parameter rather than pasted into the SQL.
		String where = idName + "=?";
		String[] whereValue = { idValue };

		try {
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				int rows_affected = db.update(table, values, where,
						whereValue);
				return rows_affected;
			} catch (Exception e) {
				Logger.E(TAG, "update<<getWritableDatabase<<"+e.getMessage());
				return -1;
			}
		} finally {
		}

	}

	public long getTotalCounts(String table_name, String whereClause,
			String[] whereValues) {
		Cursor cs = null;
		long num = 0;
		try {

			try {
				SQLiteDatabase db = this.getReadableDatabase();
				// whereClause is pasted after "where" and must be non-empty; table citys_table,
				// clause "level_num=?" and values {"2"} give select count(*) from citys_table
				// where level_num=? with 2 bound.
				String query_sql = "select count(*) from " + table_name
						+ " where " + whereClause;
				cs = db.rawQuery(query_sql, whereValues);
				if (cs.moveToNext()) {
					num = cs.getLong(0);
				}
				cs.close();

			} catch (Exception e) {
				Logger.E(TAG, "getTotalCounts<<getWritableDatabase<<"+e.getMessage());
				// An error gives 0, the same result as no matching rows; the finally still closes
				// the cursor.
				return 0;
			}

		} finally {
			if (cs != null && !cs.isClosed()) {
				cs.close();
			}
		}
		return num;

	}

	/**
	 * 根据主键查找记录
	 * 
	 * @param idName
	 * @param idValue
	 * @return
	 */
	public Cursor get(String table_name, String idName, String idValue) {
		Cursor cursor = null;
		// 根据主键查找记录
		String where = " where " + idName + "=?";
		String[] whereValue = { idValue };
		String sql = "select * from %1s %2s";
		// Produces select * from <table>  where <idName>=? with idValue bound; the cursor, or null
		// when the query throws, is the caller's to close.
		sql = String.format(sql, table_name, where);
		try {
			cursor = getWritableDatabase().rawQuery(sql, whereValue);
		} catch (Exception e) {
			Logger.E(TAG, "get<<getWritableDatabase<<"+e.getMessage());
		}
		return cursor;

	}

	/**
	 * 查询
	 * 
	 * @param table_name
	 * @param columns
	 * @param whereClause
	 * @param whereValues
	 * @return
	 */
	public Cursor query(String table_name, String[] columns,
			String whereClause, String[] whereValues, String groupBy,
			String having, String orderBy, String limit) {
		Cursor cursor = null;
		try {

			SQLiteDatabase db = this.getWritableDatabase();

			cursor = db.query(table_name, columns, whereClause, whereValues,
					groupBy, having, orderBy, limit);

		} catch (Exception e) {
			Logger.E(TAG, "query<<getWritableDatabase<<"+e.getMessage());
		}
		// Null only when opening or querying threw; callers must check for null and close the
		// cursor.
		return cursor;
	}

	/**
	 * 查询
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public Cursor query(String sql, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			cursor = db.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			Logger.E(TAG, "query<<getWritableDatabase<<"+e.getMessage());
		}

		return cursor;

	}

	/**
	 * 执行SQL语句
	 * 
	 * @param sql
	 */
	public void executeSQL(String sql) {
		try {
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				// Errors are logged and swallowed, so callers cannot tell whether the statement
				// ran.
				executeSQL(sql, db);
			} catch (Exception e) {
				Logger.E(TAG, "executeSQL<<getWritableDatabase<<"+e.getMessage());
			}

		} finally {
		}
	}

	/**
	 * 执行SQL语句
	 * 
	 * @param sql
	 * @param db
	 */
	public void executeSQL(String sql, SQLiteDatabase db) {
		try {
			try {
				// Runs the statement with execSQL on the helper's writable database; as with the
				// one-argument form, a failure is only logged.
				getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
				Logger.E(TAG, "executeSQL<<getWritableDatabase<<"+e.getMessage());
			}

		} finally {
		}
	}
}
