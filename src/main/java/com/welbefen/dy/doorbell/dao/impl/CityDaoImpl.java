/*
 * Reads and writes citys_table rows through the inherited SQLiteHelper and turns each row into a
 * City with getCursorValues. The list reads that go through sqliteHelper.query return null when no
 * cursor comes back, and otherwise a list that may be empty; both getAllCities methods run
 * rawQuery on the writable database. addCity fills the table in one transaction and derives each
 * row's grouping letter from the name's pinyin, which getAllCities later groups and sorts by.
 */
package com.welbefen.dy.doorbell.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welbefen.dy.doorbell.dao.CityDao;
import com.welbefen.dy.doorbell.modle.City;
import com.welbefen.dy.doorbell.util.PinyinUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityDaoImpl extends BaseSqliteDaoImpl implements CityDao {

	public static String TABLE_NAME = "citys_table";
	private String TAG = "CityDaoImpl";

	public CityDaoImpl(Context context) {
		super(TABLE_NAME, context);
	}

	@Override
	public List<City> getCityById(int pid) {
		Cursor cursor = null;
		List<City> list_city = null;
		String sql_str = "select * from " + TABLE_NAME;
		// A pid of -1 removes the filter, so rows of every level are returned; any other pid
		// selects only rows whose parent_id equals it.
		if (pid != -1) {
			sql_str += " where parent_id=?";
			cursor = sqliteHelper.query(sql_str, new String[] { pid + "", });
		} else {
			cursor = sqliteHelper.query(sql_str, null);
		}

		if (cursor != null) {
			City city = null;
			list_city = new ArrayList<City>();
			while (cursor.moveToNext()) {
				city = getCursorValues(cursor);
				list_city.add(city);
			}
			cursor.close();
		}
		return list_city;
	}

	@Override
	public City getCityByName(String name) {
		Cursor cursor = null;
		City city = null;

		// Only level_num 2 rows match, so the same name at another level is not returned; when
		// several match, the first row wins.
		String sql_str = "select * from " + TABLE_NAME
				+ " where name=? and level_num=2";
		cursor = sqliteHelper.query(sql_str, new String[] { name, });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				city = getCursorValues(cursor);
			}
			cursor.close();
		}

		return city;
	}

	@Override
	public ArrayList<City> getAllCities() {
		ArrayList<City> cities = new ArrayList<City>();
		SQLiteDatabase db = sqliteHelper.getWritableDatabase();
		Cursor cursor = null;
		City city = null;

		// Level 2 rows only, sorted by grouping letter; the cursor comes straight from rawQuery,
		// not from the helper's null-returning query.
		String sql_str = "select * from " + TABLE_NAME
				+ " where level_num=? order by city_character";
		cursor = db.rawQuery(sql_str, new String[] { "2", });

		if (cursor != null) {
			while (cursor.moveToNext()) {
				city = getCursorValues(cursor);
				cities.add(city);
			}
			cursor.close();
		}
		return cities;
	}

	@Override
	public Map<String, List<City>> getAllCities(String[] group_key) {
		Map<String, List<City>> hashMap = new HashMap<String, List<City>>();
		SQLiteDatabase db = sqliteHelper.getWritableDatabase();
		Cursor cursor = null;
		City city = null;
		List<City> city_list = null;
		for (int i = 0; i < group_key.length; i++) {
			String sql_str = "select * from " + TABLE_NAME
					+ " where level_num=? and city_character=?";
			// The key is lowercased for the query but stored in the map as given: key "A" matches
			// city_character "a" and is stored under "A". A key with no rows still maps to an
			// empty list.
			cursor = db.rawQuery(sql_str,
					new String[] { "2", group_key[i].toLowerCase().toString() });
			city_list = new ArrayList<City>();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					city = getCursorValues(cursor);
					city_list.add(city);
				}
				cursor.close();
			}
			hashMap.put(group_key[i], city_list);
		}

		return hashMap;
	}

	@Override
	public long delAllCity() {
		// A null where clause deletes every row; the result is the count removed, or -1 if the
		// helper's delete failed.
		int rows = sqliteHelper.delete(TABLE_NAME, null, null);
		return rows;
	}

	@Override
	public List<City> getCityByLevel(int level) {
		Cursor cursor = null;
		List<City> list_city = null;

		String sql_str = "select * from " + TABLE_NAME + " where level_num=?";
		cursor = sqliteHelper.query(sql_str, new String[] { level + "", });

		if (cursor != null) {
			City city = null;
			list_city = new ArrayList<City>();
			while (cursor.moveToNext()) {
				city = getCursorValues(cursor);
				list_city.add(city);
			}
			cursor.close();
		}
		return list_city;
	}

	@Override
	public List<City> getCityByHot() {
		Cursor cursor = null;
		City city = null;

		List<City> list_city = null;
		String sql_str = "select * from " + TABLE_NAME + " where is_host=?";
		cursor = sqliteHelper.query(sql_str, new String[] { 1 + "", });

		if (cursor != null) {
			list_city = new ArrayList<City>();
			while (cursor.moveToNext()) {
				city = getCursorValues(cursor);
				list_city.add(city);
			}
			cursor.close();
		}
		return list_city;
	}

	@Override
	public int addCity(List<City> list_citys) {
		int status = 0;
		SQLiteDatabase db = sqliteHelper.getWritableDatabase();
		db.beginTransaction();
		for (City city : list_citys) {
			ContentValues values = new ContentValues();
			values.put("id", "" + city.getId());
			values.put("name", city.getName());
			values.put("parent_id", city.getParentId());
			values.put("level_num", city.getLevelNum());
			values.put("order_num", city.getOrderNum());
			values.put("is_host", city.getIs_host());
			// 以城市名拼音首字母分组
			String character = PinyinUtil.getPinYin(city.getName()).substring(
					0, 1);
			// The first pinyin letter becomes both the stored city_character and the field on the
			// passed City, so callers see it set; an empty pinyin string would make substring(0,
			// 1) throw.
			city.setCity_character(character);
			values.put("city_character", city.getCity_character());
			long rowid = db.insert(TABLE_NAME, null, values);
			// The first rejected insert stops the loop with status -1, but the transaction is
			// still marked successful below, so rows inserted before it are committed.
			if (rowid == -1) {
				status = -1;
				break;
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		// This closes the helper's shared database, which later calls reopen through
		// getWritableDatabase.
		db.close();
		return status;
	}

	@Override
	public City getCity(int id) {
		City city = null;
		Cursor cursor = null;
		String sql_str = "select * from " + TABLE_NAME;
		sql_str += " where id=?";
		cursor = sqliteHelper.query(sql_str, new String[] { id + "" });
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				city = getCursorValues(cursor);
			}
			cursor.close();
		}
		return city;

	}

	public City getCursorValues(Cursor cursor) {
		City city = new City();
		// Columns are read by name, so their order in the table does not matter; addCity never
		// writes is_last_level, so its value is whatever the table already holds.
		city.setId(cursor.getInt(cursor.getColumnIndex("id")));
		city.setName(cursor.getString(cursor.getColumnIndex("name")));
		city.setParentId(cursor.getInt(cursor.getColumnIndex("parent_id")));
		city.setLevelNum(cursor.getInt(cursor.getColumnIndex("level_num")));
		city.setOrderNum(cursor.getInt(cursor.getColumnIndex("order_num")));
		city.setIs_host(cursor.getInt(cursor.getColumnIndex("is_host")));
		city.setIs_last_level(cursor.getInt(cursor
				.getColumnIndex("is_last_level")));
		city.setCity_character(cursor.getString(cursor
				.getColumnIndex("city_character")));

		return city;
	}

	@Override
	public int getAllCityCount() {
		int num = 0;
		Cursor cursor = null;
		String query_sql = "select count(*) from " + TABLE_NAME;
		cursor = sqliteHelper.query(query_sql, null);

		// count(*) always yields one row, so a non-null cursor reaches the read; a null cursor
		// from a failed query leaves the count at 0.
		if (cursor != null && cursor.moveToFirst()) {
			num = cursor.getInt(0);
			cursor.close();
		}
		return num;
	}

}
