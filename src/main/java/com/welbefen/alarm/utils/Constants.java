/*
 * Shared static values: four-byte type tags and other byte arrays, plus a server address and ports
 * taken from AlarmMsg.
 */
package com.welbefen.alarm.utils;

import com.welbefen.alarm.model.AlarmMsg;

public class Constants {
	public static final int INCOME_TYPE_SIGN	=2784;

	public static final byte[] SYMBOL={-32,10};//"à\n"
	/**
	 * Each tag is an ASCII digit from '0' to '7', then 'u', then two zero bytes, and only the
	 * digit differs between tags.
	 */
	public static final byte[] PROTECT_PHONE_CALL_TYPE ={'1','u',0,0};
	public static final byte[] SEEKHELP_PHONE_CALL_TYPE ={'0','u',0,0};
	public static final byte[] VIDEO_CALL_TYPE ={'2','u',0,0};
	public static final byte[] VIDEO_PACKAGE_TYPE ={'3','u',0,0};
	public static final byte[] PING_TYPE ={'4','u',0,0};
	public static final byte[] END_PHONE_TYPE ={'5','u',0,0};
	public static final byte[] SHAKE_TYPE ={'6','u',0,0};
	public static final byte[] VIDEO_OFF_TYPE ={'7','u',0,0};
	
	public static final byte[] LENGTH_COUNT={16,0,0,0};
	public static final byte[] EMPTY_PHONE={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; 
	
	/**
	 * These three fields are copied once, when this class is initialized, so a later change to the
	 * AlarmMsg field is not seen here.
	 */
	public static String SERVER_IP= AlarmMsg.str_net_tcp;
	public static int SERVER_PORT= AlarmMsg.tcp_video_port;
	public static int SERVER_VOEPORT= AlarmMsg.tcp_voice_port;
		
	public static final String LOG_DIR			= "AjbDoorBell";  //离线日志保存位
	public static boolean is_Enable_SaveLogFile =false;              //用来判断是否保存离线日志
}
