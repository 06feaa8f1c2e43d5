package com.welbefen.alarm.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtils {

	/**
	 * 获取日志保存目录
	 */
	public static String getLogDirectory() {
		return Environment.getExternalStorageDirectory().toString() + "/" + "AjbDoorBell";
	}

	/**
	 * 建立日志目录
	 */
	public static boolean createDebugDirectory() {
		boolean flag = true;

		File webrtc_dir = new File(getLogDirectory());

		if (!webrtc_dir.exists()) {

			flag = webrtc_dir.mkdir(); // 建立根目录文件夹
		}
		if (flag) {

			File file = new File(webrtc_dir.getPath() + "/" + "logs");

			if (!file.exists()) {
				flag = file.mkdir(); // 建立logs文件夹
			} else {
				flag = file.isDirectory();
			}
		}
		return flag;
	}

	public static void log(ConnectionLog mLog, String message) {
		Log.i("Alarm", message);
		// mLog是日志文件
		if (Constants.is_Enable_SaveLogFile && mLog != null)
			try {
				mLog.println(message);
			} catch (IOException e) {
			}
	}

	/**
	 * 获取以当前时间命名的保存目录
	 */
	private static String getSaveDirectory() {
		return Environment.getExternalStorageDirectory().toString() + "/" + "AjbDoorBell" + "/"
				+ new SimpleDateFormat("yyyy-MM-dd hh-mm-ss").format(new Date());
	}
}
