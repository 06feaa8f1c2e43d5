package com.welbefen.dy.doorbell.modle;

/**
 * 房屋授权人：authStatus 1 已通过、3 待审核；authLevel 1 为最高
 */
public class Authoriza {

	private int id;
	private String name;
	private String phone;
	private int authLevel;
	private int authStatus;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public int getAuthLevel() {
		return authLevel;
	}

	public int getAuthStatus() {
		return authStatus;
	}

	public void setAuthLevel(int authLevel) {
		this.authLevel = authLevel;
	}

	public void setAuthStatus(int authStatus) {
		this.authStatus = authStatus;
	}
}
