package com.welbefen.dy.doorbell.modle;

/**
 * 可联系物业的小区：isRead 0 为有未读消息
 */
public class TalkCommunity {

	private int communityId;
	private String name;
	private int isRead;

	public int getCommunityId() {
		return communityId;
	}

	public String getName() {
		return name;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
