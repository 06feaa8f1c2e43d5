package com.welbefen.dy.doorbell.modle;

/**
 * 类型参数
 */

public class PhoneMsgType {

	/**
	 * 手机注册
	 */
	public static final int TYPE_PHONE_REGISTER = 1;
	/**
	 * 房屋申请
	 */
	public static final int TYPE_HOUSE_APPLY = 2;
	/**
	 * 手机验证
	 */
	public static final int TYPE_PHONE_CHECK = 4;

	/**
	 * 找回密码
	 */
	public static final int TYPE_PHONE_RETRIEVE_PWD = 6;

}
