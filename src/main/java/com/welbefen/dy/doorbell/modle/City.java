package com.welbefen.dy.doorbell.modle;

import java.io.Serializable;

/**
 * 省、市、区（citys_table 的一行）
 */
public class City implements Serializable {

	private int id;
	private String name;
	private int parentId;
	private int levelNum;
	private int orderNum;
	private int is_host;
	private int is_last_level;
	private String city_character;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getParentId() {
		return parentId;
	}

	public int getLevelNum() {
		return levelNum;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public int getIs_host() {
		return is_host;
	}

	public String getCity_character() {
		return city_character;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setLevelNum(int levelNum) {
		this.levelNum = levelNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public void setIs_host(int is_host) {
		this.is_host = is_host;
	}

	public void setIs_last_level(int is_last_level) {
		this.is_last_level = is_last_level;
	}

	public void setCity_character(String city_character) {
		this.city_character = city_character;
	}
}
