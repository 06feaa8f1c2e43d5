package com.welbefen.alarm.activity;

/**
 * 经纬度消息结构体
 */
public class LocMsg {
	private String address;
	private String latitude;
	private String lontitude;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLontitude() {
		return lontitude;
	}

	public void setLontitude(String lontitude) {
		this.lontitude = lontitude;
	}
}
