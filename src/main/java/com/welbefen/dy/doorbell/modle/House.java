package com.welbefen.dy.doorbell.modle;

import java.io.Serializable;

/**
 * 房屋
 */
public class House implements Serializable, Cloneable {

	/** 审核通过 */
	public static final int STATE_APPROVED = 1;
	/** 被拒绝 */
	public static final int STATE_REFUSE = 2;
	/** 审核中 */
	public static final int STATE_AUDIT = 3;
	/** 待短信验证 */
	public static final int STATE_SMS_VALIDATION = 4;

	private int houseId;
	private String name;
	private String phone;
	private int status;
	private int ownerStatus;
	private int communityId;
	private String communityName;
	private String communityNum;
	private int buildingId;
	private String buildingName;
	private String buildNum;
	private String houseCode;
	private String authId;
	private String authName;
	private String authPhone;
	private int authLevel;

	public int getHouseId() {
		return houseId;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public int getStatus() {
		return status;
	}

	public int getOwnerStatus() {
		return ownerStatus;
	}

	public int getCommunityId() {
		return communityId;
	}

	public String getCommunityName() {
		return communityName;
	}

	public String getCommunityNum() {
		return communityNum;
	}

	public int getBuildingId() {
		return buildingId;
	}

	public String getBuildingName() {
		return buildingName;
	}

	public String getBuildNum() {
		return buildNum;
	}

	public String getHouseCode() {
		return houseCode;
	}

	public String getAuthId() {
		return authId;
	}

	public String getAuthName() {
		return authName;
	}

	public String getAuthPhone() {
		return authPhone;
	}

	public int getAuthLevel() {
		return authLevel;
	}

	public void setOwnerStatus(int ownerStatus) {
		this.ownerStatus = ownerStatus;
	}

	/**
	 * Every field is a primitive or a String, so a field-by-field copy is a full copy.
	 */
	public House deepClone() {
		try {
			return (House) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
