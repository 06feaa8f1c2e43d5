package com.welbefen.alarm.model;

public class Constant {

	public static String currnet;

	public static String baseurl = AlarmMsg.str_net_http;

	public static String Url = "http://" + Constant.baseurl + "/anjubao/jf/app/loadData/loadDictDataSql";

	public static boolean hasclose = false;

	public static String AlarmUrl = "http://" + Constant.baseurl + "/anjubao/jf/warmrecord/report";
	public static String AlarmDetailUrl = "http://" + Constant.baseurl + "/anjubao/jf/warmrecord/reportDetail";
	public static String AlarmExitUrl = "http://" + Constant.baseurl + "/anjubao/jf/warmrecord/leaveWarm";

}
