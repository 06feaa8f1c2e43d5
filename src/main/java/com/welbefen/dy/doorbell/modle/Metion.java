package com.welbefen.dy.doorbell.modle;

/**
 * 首页提醒：parentType 33 激活提醒（childType 1/2/3），34 完善资料提醒
 */
public class Metion {

	private int parentType;
	private int childType;

	public int getParentType() {
		return parentType;
	}

	public int getChildType() {
		return childType;
	}

	public void setParentType(int parentType) {
		this.parentType = parentType;
	}

	public void setChildType(int childType) {
		this.childType = childType;
	}
}
