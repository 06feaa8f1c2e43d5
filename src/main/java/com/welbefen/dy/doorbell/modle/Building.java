package com.welbefen.dy.doorbell.modle;

/**
 * 楼栋：floor 为楼层数，num 为每层房间数
 */
public class Building {

	private int id;
	private String name;
	private int floor;
	private int num;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getFloor() {
		return floor;
	}

	public int getNum() {
		return num;
	}
}
