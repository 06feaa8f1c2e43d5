package com.welbefen.dy.doorbell.modle;

import java.io.Serializable;

/**
 * 小区
 */
public class Community implements Serializable {

	private int communityId;
	private String communityName;

	public int getCommunityId() {
		return communityId;
	}

	public String getCommunityName() {
		return communityName;
	}
}
