package com.welbefen.dy.doorbell.modle;

/**
 * 支付宝调用记录，支付后同步给服务端
 */
public class OrderLog {

	private String appCaller;
	private String moduleCaller;
	private String service;
	private String partner;
	private String inputCharset;
	private String signType;
	private String sign;
	private String notifyUrl;
	private String appId;
	private String appenv;
	private String outTradeNo;
	private String subject;
	private String paymentType;
	private double totalFee;
	private String body;
	private String itBPay;
	private String showUrl;
	private String externToken;
	private String payMethod;
	private String sellerId;

	public String getAppCaller() {
		return appCaller;
	}

	public String getModuleCaller() {
		return moduleCaller;
	}

	public String getService() {
		return service;
	}

	public String getPartner() {
		return partner;
	}

	public String getInputCharset() {
		return inputCharset;
	}

	public String getSignType() {
		return signType;
	}

	public String getSign() {
		return sign;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppenv() {
		return appenv;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public String getSubject() {
		return subject;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public double getTotalFee() {
		return totalFee;
	}

	public String getBody() {
		return body;
	}

	public String getItBPay() {
		return itBPay;
	}

	public String getShowUrl() {
		return showUrl;
	}

	public String getExternToken() {
		return externToken;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public String getSellerId() {
		return sellerId;
	}

	public void setAppCaller(String appCaller) {
		this.appCaller = appCaller;
	}

	public void setModuleCaller(String moduleCaller) {
		this.moduleCaller = moduleCaller;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public void setInputCharset(String inputCharset) {
		this.inputCharset = inputCharset;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppenv(String appenv) {
		this.appenv = appenv;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public void setTotalFee(double totalFee) {
		this.totalFee = totalFee;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setItBPay(String itBPay) {
		this.itBPay = itBPay;
	}

	public void setShowUrl(String showUrl) {
		this.showUrl = showUrl;
	}

	public void setExternToken(String externToken) {
		this.externToken = externToken;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}

	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}
}
