package com.welbefen.dy.doorbell.modle;

import java.io.Serializable;

/**
 * 账单类
 */
public class BillInfo implements Serializable {

	/*
	 * id : 订单ID 
	 * totalAmount : 总金额
	 * payStateOrder : 是否支付
	 * dyId : 用户dyid 
	 * orderDate : 订单时间 
	 * orderDesc : 订单描述
	 * orderNo : 交易订单号 
	 * orderId : 支付订单号 
	 * type : 1:求救 2:个人保镖 
	 * timesLength : 剩余次数 
	 * timesEveryDay : 每天打出次数
	 * timesEveryPrice : 每次消耗 
	 * dueDay : 有效期总天数(到期天数) 
	 * payType : 支付类型
     */
	private Integer id, type, payStateOrder, orderNo, timesLength, timesEveryDay,
			payType; 
	/**
	 * Fields are boxed, so values missing from the JSON stay null after Gson parsing. AlarmUtil
	 * checks dueDay for null before comparing it.
	 */
	private Double totalAmount;
	private Long orderDate;
	/**
	 * timesEveryPrice is kept as a String, unlike the numeric totalAmount.
	 */
	private String dyId, orderId, orderDesc, timesEveryPrice;
	/**
	 * AlarmUtil opens seek help only when dueDay is above 0. Type 2 bills are judged on
	 * timesLength alone.
	 */
	private Integer dueDay;

	/**
	 * 获取id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * 设置id
	 * 
	 * @param id
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * 获取type
	 */
	public Integer getType() {
		// AlarmUtil compares this with 1 and 2, the same values as PaymentConfig.PRODUCT_TYPE_SOS
		// and PRODUCT_TYPE_PROTECT.
		return type;
	}

	/**
	 * 设置type
	 * 
	 * @param type
	 */
	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * 获取dyId
	 */
	public String getDyId() {
		return dyId;
	}

	/**
	 * 设置dyId
	 * 
	 * @param dyId
	 */
	public void setDyId(String dyId) {
		this.dyId = dyId;
	}

	/**
	 * 获取totalAmount
	 */
	public Double getTotalAmount() {
		return totalAmount;
	}

	/**
	 * 设置totalAmount
	 * 
	 * @param totalAmount
	 */
	public void setTotalAmount(Double totalAmount) {
		this.totalAmount = totalAmount;
	}

	/**
	 * 获取payStateOrder
	 */
	public Integer getPayStateOrder() {
		return payStateOrder;
	}

	/**
	 * 设置payStateOrder
	 * 
	 * @param payStateOrder
	 */
	public void setPayStateOrder(Integer payStateOrder) {
		this.payStateOrder = payStateOrder;
	}

	/**
	 * 获取orderDate
	 */
	public Long getOrderDate() {
		return orderDate;
	}

	/**
	 * 设置orderDate
	 * 
	 * @param orderDate
	 */
	public void setOrderDate(Long orderDate) {
		this.orderDate = orderDate;
	}

	/**
	 * 获取orderId
	 */
	public String getOrderId() {
		return orderId;
	}

	/**
	 * 设置orderId
	 * 
	 * @param orderId
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * 获取orderNo
	 */
	public Integer getOrderNo() {
		return orderNo;
	}

	/**
	 * 设置orderNo
	 * 
	 * @param orderNo
	 */
	public void setOrderNo(Integer orderNo) {
		this.orderNo = orderNo;
	}

	/**
	 * 获取timesLength
	 */
	public Integer getTimesLength() {
		// Must be above 0 for AlarmUtil to start either alarm screen. Otherwise it offers a
		// recharge.
		return timesLength;
	}

	/**
	 * 设置timesLength
	 * 
	 * @param timesLength
	 */
	public void setTimesLength(Integer timesLength) {
		this.timesLength = timesLength;
	}

	/**
	 * 获取orderDesc
	 */
	public String getOrderDesc() {
		return orderDesc;
	}

	/**
	 * 设置orderDesc
	 * 
	 * @param orderDesc
	 */
	public void setOrderDesc(String orderDesc) {
		this.orderDesc = orderDesc;
	}

	/**
	 * 获取timesEveryPrice
	 */
	public String getTimesEveryPrice() {
		return timesEveryPrice;
	}

	/**
	 * 设置timesEveryPrice
	 * 
	 * @param timesEveryPrice
	 */
	public void setTimesEveryPrice(String timesEveryPrice) {
		this.timesEveryPrice = timesEveryPrice;
	}

	/**
	 * 获取timesEveryDay
	 */
	public Integer getTimesEveryDay() {
		return timesEveryDay;
	}

	/**
	 * 设置timesEveryDay
	 * 
	 * @param timesEveryDay
	 */
	public void setTimesEveryDay(Integer timesEveryDay) {
		this.timesEveryDay = timesEveryDay;
	}

	/**
	 * 获取payType
	 */
	public Integer getPayType() {
		return payType;
	}

	/**
	 * 设置payType
	 * 
	 * @param payType
	 */
	public void setPayType(Integer payType) {
		this.payType = payType;
	}

	/**
	 * 获取dueDay
	 */
	public Integer getDueDay() {
		return dueDay;
	}

	/**
	 * 设置dueDay
	 * 
	 * @param dueDay
	 */
	public void setDueDay(Integer dueDay) {
		this.dueDay = dueDay;
	}

}
