package com.welbefen.dy.doorbell.modle;

import java.io.Serializable;

/**
 * 地图上的求助者/用户：isNeedHelp 1 为需要帮助
 */
public class EmergencyHelp implements Serializable {

	private String dyId;
	private String content;
	private int isNeedHelp;
	private double latitude;
	private double longitude;

	public String getDyId() {
		return dyId;
	}

	public String getContent() {
		return content;
	}

	public int getIsNeedHelp() {
		return isNeedHelp;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
