package com.welbefen.dy.doorbell.modle;

/**
 * 邻里求助通知：noticeType 1 求助，其它为安保
 */
public class NeighborHelpInfo {

	private String typeName;
	private String content;
	private long requestStartDate;
	private String imagePath;
	private int isRead;
	private int noticeType;

	public String getTypeName() {
		return typeName;
	}

	public String getContent() {
		return content;
	}

	public long getRequestStartDate() {
		return requestStartDate;
	}

	public String getImagePath() {
		return imagePath;
	}

	public int getIsRead() {
		return isRead;
	}

	public int getNoticeType() {
		return noticeType;
	}
}
