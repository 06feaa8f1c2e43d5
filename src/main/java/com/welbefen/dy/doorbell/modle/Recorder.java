/*
 * Holds one call or order record through plain accessors. The fields are primitives, so absent
 * values read as 0 or 0.0 rather than null. The list field lets a Recorder carry further Recorder
 * entries, and groupDate keeps a grouping date as text.
 */
package com.welbefen.dy.doorbell.modle;

import java.util.List;

/**
 * 录音实体类
 */
public class Recorder {
	/*
	 * id : 订单ID
	 * type : 订单类型
	 * callDuration : 通话时长
	 * requestPeople : 通话对象，呼叫发起人
	 * content : 描述
	 * requestStartDate : 请求开始时间(电话接听时间)
	 * feeDeduction : 扣费
	 * groupDate : 分组日期
	 */
	private int id, type, requestPeople, noticeType, callDuration;
	/**
	 * Starts as null until setList is called; the getter hands back the very list reference that
	 * was set.
	 */
	private List<Recorder> list;
	/**
	 * typeName sits beside the numeric type with no link between them, so setting one leaves the
	 * other unchanged.
	 */
	private String typeName, content, groupDate;
	private long requestStartDate, turnTime;
	/**
	 * The fee is a float, so amounts carry float rounding, e.g. 0.1 is not held exactly.
	 */
	private float feeDeduction;

	/**
	 * 获取list
	 */
	public List<Recorder> getList() {
		return list;
	}

	/**
	 * 设置list
	 */
	public void setList(List<Recorder> list) {
		this.list = list;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getRequestPeople() {
		return requestPeople;
	}

	public void setRequestPeople(int requestPeople) {
		this.requestPeople = requestPeople;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getRequestStartDate() {
		return requestStartDate;
	}

	public void setRequestStartDate(long requestStartDate) {
		this.requestStartDate = requestStartDate;
	}

	public int getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(int noticeType) {
		this.noticeType = noticeType;
	}

	public int getCallDuration() {
		return callDuration;
	}

	public void setCallDuration(int callDuration) {
		this.callDuration = callDuration;
	}

	public float getFeeDeduction() {
		return feeDeduction;
	}

	public void setFeeDeduction(float feeDeduction) {
		this.feeDeduction = feeDeduction;
	}

	public long getTurnTime() {
		return turnTime;
	}

	public void setTurnTime(long turnTime) {
		this.turnTime = turnTime;
	}

	/**
	 * 获取groupDate
	 */
	public String getGroupDate() {
		return groupDate;
	}

	/**
	 * 设置groupDate
	 */
	public void setGroupDate(String groupDate) {
		this.groupDate = groupDate;
	}

}
