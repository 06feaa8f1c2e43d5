/*
 * Carries one purchasable product's pricing, meaning a price per unit with its money unit, a time
 * length with its unit, and a product type and description, all through plain accessors.
 */
package com.welbefen.dy.doorbell.modle;

public class PaymentConfig {
	/**
	 * Both product type constants are non-final statics. AlarmUtil sends them as the recharge_type
	 * extra: SOS for emergency help and PROTECT for the bodyguard.
	 */
	public static int PRODUCT_TYPE_SOS = 1; //一键百应
	public static int PRODUCT_TYPE_PROTECT = 2; //保镖
	private int id;

	private double everyPrice;
	private String moneyUnit;
	/**
	 * 计时长度
	 */
	private int timeLength;
	private String timesUnit;

	private int productType;
	private String productDesc;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getEveryPrice() {
		return everyPrice;
	}

	/**
	 * Accepts only an int, which widens into the double field, e.g. 5 is stored as 5.0.
	 */
	public void setEveryPrice(int everyPrice) {
		this.everyPrice = everyPrice;
	}

	public String getMoneyUnit() {
		return moneyUnit;
	}

	public void setMoneyUnit(String moneyUnit) {
		this.moneyUnit = moneyUnit;
	}

	public int getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(int timeLength) {
		this.timeLength = timeLength;
	}

	public String getTimesUnit() {
		return timesUnit;
	}

	public void setTimesUnit(String timesUnit) {
		this.timesUnit = timesUnit;
	}

	public int getProductType() {
		return productType;
	}

	public void setProductType(int productType) {
		this.productType = productType;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}
}
