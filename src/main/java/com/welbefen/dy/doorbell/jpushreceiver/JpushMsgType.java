package com.welbefen.dy.doorbell.jpushreceiver;

/**
 * Jpush推送内容类型
 */
public class JpushMsgType {
	/*通知内容*/
	public static final int MSG_TYPE_NOTICE = 1;
	/*短信消息*/
	public static final int MSG_TYPE_HOUSE_SMS = 2;
	/*求助消息*/
	public static final int MSG_TYPE_FORHELP = 3;
	/*授权申请*/
	public static final int MSG_TYPE_AUTH_APPLY = 4;
	/*呼叫信息*/		
	public static final int MSG_TYPE_CALLUP = 5;
	/*授权通过*/
	public static final int MSG_TYPE_AUTH_OK = 6;
	/*授权拒绝*/
	public static final int MSG_TYPE_AUTH_REJECT = 7;
	/*房屋业主审批通过*/
	public static final int MSG_TYPE_OWNER_OK = 8;
	/*房屋业主审批不通过*/
	public static final int MSG_TYPE_OWNER_REJECT = 9;
	/*小区公告未读消息*/
	public static final int MSG_TYPE_HOUSE_NOTICE = 11;
	/*联系物业消息*/
	public static final int MSG_TYPE_CONTACT_PROPERTY = 12;

	/*新消息内容类型定义*/
	public static final int NEW_MSG_TYPE_NOTICE = 1;
	public static final int NEW_MSG_TYPE_HOUSE = 2;
	public static final int NEW_MSG_TYPE_CALLUP = 3;
	public static final int NEW_MSG_TYPE_FORHELP = 4;
	public static final int NEW_MSG_TYPE_TALK = 5;

	/*消息内容键值(type)*/
	public static final String MSG_KEY_TYPE = "type";
	/*Jpush消息id键值*/
	public static final String MSG_KEY_ID = "id";
	/*字系统启动方式: JPUSH系统消息启动*/
	public static final int APP_LAUNCH_FROM_JPUSH = 1;
	/*消息内容键值(content)*/
	public static final String MSG_KEY_CONTENT = "content";
	/*消息内容键值(date)*/
	public static final String MSG_KEY_DATE = "date";
	public static final String APP_LAUNCH_TYPE = "app_launch_type";
}
