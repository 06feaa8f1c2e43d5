package com.welbefen.dy.doorbell.modle;

import java.io.Serializable;

/**
 * 与物业的对话消息：type 2 为物业一方，context 为消息内容，createDate 为毫秒
 */
public class TalkWithProperty implements Serializable {

	private int id;
	private int type;
	private String name;
	private String context;
	private long createDate;
	private int communityId;
	private String communityName;

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getContext() {
		return context;
	}

	public long getCreateDate() {
		return createDate;
	}

	public int getCommunityId() {
		return communityId;
	}

	public String getCommunityName() {
		return communityName;
	}

	public void setCommunityId(int communityId) {
		this.communityId = communityId;
	}
}
