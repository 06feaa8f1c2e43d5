/*
 * Base for table-backed DAOs: holds the table name, key column, context and a SQLiteHelper that
 * subclasses query through. Its count methods and destory do nothing, and the column list is built
 * lazily by reflection.
 */
package com.welbefen.dy.doorbell.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welbefen.dy.doorbell.dao.BaseSqliteDao;
import com.welbefen.dy.doorbell.dao.SQLiteHelper;

import java.lang.reflect.Field;

public class BaseSqliteDaoImpl implements BaseSqliteDao {
	private static String TAG = "BaseSqliteDaoImpl";

	Context mContext;
	String mTable;
	String mId;
	String[] mAllColumns;
	SQLiteHelper sqliteHelper = null;

	/**
	 * 通过java反射机制，得到该类所有的字段名
	 * 
	 * @return example:name,password,age
	 */
	public String[] getColumns() {
		// Reflects on the runtime class, so a subclass instance gets only the subclass's declared
		// fields, statics included; for CityDaoImpl these are TABLE_NAME and TAG, in an order the
		// JVM does not fix.
		StringBuilder sb = new StringBuilder();
		sb.append("");
		// 得到所有字段名
		Class<?> classType = this.getClass();
		Field[] fields = classType.getDeclaredFields();

		String[] str_column = new String[fields.length];

		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			f.setAccessible(true);
			String strFieldName = f.getName();
			str_column[i] = strFieldName;
		}

		return str_column;
	}

	public BaseSqliteDaoImpl(String table, Context context) {
		this.mTable = table;
		this.mContext = context;
		mId = "id";
		// The one-table constructor assumes the key column is named id; each DAO builds its own
		// helper, and every helper opens the same doorbell.db.
		sqliteHelper = new SQLiteHelper(mContext);
	}

	public BaseSqliteDaoImpl(String table, String id_key, Context context) {
		this.mTable = table;
		this.mContext = context;
		this.mId = id_key;
		sqliteHelper = new SQLiteHelper(mContext);
	}

	/**
	 * 释放对象
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.destory();
	}

	// 关闭游标和数据库
	private void closeDB(Cursor mCursor, SQLiteDatabase mSQLiteDatabase) {

		try {

			if (mCursor != null) {
				if (!mCursor.isClosed()) {
					mCursor.close();
				}
			}
			if (mSQLiteDatabase != null) {
				if (mSQLiteDatabase.isOpen()) {
					mSQLiteDatabase.close();
				}
			}
		} catch (Exception e) {
			System.out.println("数据库或者游标关闭失败");
			e.printStackTrace();
		}

	}

	public String[] getAllColumns() {
		// Computed on the first call and then cached; setAllColumns replaces the cache, and
		// setting null makes the next call reflect again.
		if (mAllColumns == null) {
			mAllColumns = getColumns();
		}
		return mAllColumns;
	}

	public void setAllColumns(String[] allColumns) {
		this.mAllColumns = allColumns;
	}

	public String getTable() {
		return mTable;
	}

	public void setTable(String mTable) {
		this.mTable = mTable;
	}

	public String getId() {
		return mId;
	}

	public void setIde(String mId) {
		this.mId = mId;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public void destory() {

	}

	@Override
	public int getTotalCount() {
		// Returns a constant 0 without querying; CityDaoImpl counts through getAllCityCount
		// instead.
		return 0;
	}

	@Override
	public int getTotalCount(String whereClause, String[] whereValues) {
		return 0;
	}
}
