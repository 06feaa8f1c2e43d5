/*
 * Host, notify, debug, push-alias and video addresses for the formal environment, which
 * UrlCommand.setUrl copies when given URL_TYPE_FORMAL.
 */
package com.welbefen.dy.doorbell.util;

public class UrlFormal {
	public static String BASE_MAIN_URL = "http://doorbell.api.vendor.example"; //主环境地址
	/**
	 * Standby host, kept separate from the main one; setUrl stores it but sets BASE_URL to the
	 * main host.
	 */
	public static String BASE_STANDBY_URL = "http://doorbell2.api.vendor.example"; //防灾备环境地址
	/**
	 * Not copied by the formal branch of UrlCommand.setUrl, so changing it has no effect there.
	 */
	public static String DOORBELL_DEBUG_URL = "http://guard.vendor-app.example:2222";
	public static final String NOTIFY_URL = "http://203.0.113.20:80/vendor_alipayAsyncNotify/order/alipay/getAlipayAsyncNotify";
	public static final String JPUSH_ALIAS_PREFIX = "production_";
	public static final String VIDEO_APP_INTRUDUCE_URL = "http://oss.aliyuncs.com/file-store/video/guard.mp4";//app简介
	public static final String VIDEO_PPROTECT_GUARD_INTRUDUCE_URL = "http://oss.aliyuncs.com/file-store/video/bodyguard.mp4";//保安简介
	public static final String VIDEO_SOS_GUARD_INTRUDUCE_URL = "http://oss.aliyuncs.com/file-store/video/emergency.mp4";//保安-sos简介
}
