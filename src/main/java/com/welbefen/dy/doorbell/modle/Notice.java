package com.welbefen.dy.doorbell.modle;

/**
 * 物业通知；receiver 为本机账号，isRead 只存在本地库
 */
public class Notice {

	private int id;
	private String title;
	private String content;
	private String createDate;
	private String communityName;
	private String receiver;
	private int isRead;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getCommunityName() {
		return communityName;
	}

	public String getReceiver() {
		return receiver;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setCommunityName(String communityName) {
		this.communityName = communityName;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
