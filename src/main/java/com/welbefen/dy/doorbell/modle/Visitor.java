package com.welbefen.dy.doorbell.modle;

/**
 * 访客记录：visitDate 为毫秒数字符串，missedCalls 1 为未接
 */
public class Visitor {

	private int id;
	private String visitorImage;
	private String communityName;
	private String visitDate;
	private int missedCalls;

	public int getId() {
		return id;
	}

	public String getVisitorImage() {
		return visitorImage;
	}

	public String getCommunityName() {
		return communityName;
	}

	public String getVisitDate() {
		return visitDate;
	}

	public int getMissedCalls() {
		return missedCalls;
	}
}
