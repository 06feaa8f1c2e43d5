/*
 * Declares the city reads and writes the app relies on: by parent, level, hot flag, name or id,
 * all cities grouped by key letter, plus a count, bulk insert and delete-all.
 */
package com.welbefen.dy.doorbell.dao;

import com.welbefen.dy.doorbell.modle.City;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface CityDao {
	public List<City> getCityById(int pid);
	public List<City> getCityByLevel(int level_num);
	public List<City> getCityByHot();
	public City getCityByName(String city_name);
	public ArrayList<City> getAllCities();
	public Map<String, List<City>> getAllCities(String[] group_key);
	public long delAllCity();
	public int getAllCityCount();
	public int addCity(List<City> list_citys);
	public City getCity(int id);
	
}
