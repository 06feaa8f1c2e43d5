/*
 * Host, notify, debug, push-alias and video addresses for the test environment, which
 * UrlCommand.setUrl copies when given URL_TYPE_TEST.
 */
package com.welbefen.dy.doorbell.util;

public class UrlTest {
	public static String BASE_MAIN_URL = "http://203.0.113.10:9101"; //主环境地址
	/**
	 * Same address as the main host, so the standby entry points at the same server.
	 */
	public static String BASE_STANDBY_URL = "http://203.0.113.10:9101";	//防灾备环境地址
	public static String NOTIFY_URL = "http://203.0.113.10:9101/vendor_alipayAsyncNotify/order/alipay/getAlipayAsyncNotify";
	public static String DOORBELL_DEBUG_URL = "http://203.0.113.40:2222";
	public static final String JPUSH_ALIAS_PREFIX = "testing_";
	public static final String VIDEO_APP_INTRUDUCE_URL = "http://203.0.113.10:9008/video/guard.mp4";//app简介
	public static final String VIDEO_PPROTECT_GUARD_INTRUDUCE_URL = "http://203.0.113.10:9008/video/bodyguard.mp4";//保安简介
	public static final String VIDEO_SOS_GUARD_INTRUDUCE_URL = "http://203.0.113.10:9008/video/emergency.mp4";//保安-sos简介
}
