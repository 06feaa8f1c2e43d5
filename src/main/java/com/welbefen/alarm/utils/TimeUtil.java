package com.welbefen.alarm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/** 当前时间，用作文件名 */
	public static String getTime() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}
}
