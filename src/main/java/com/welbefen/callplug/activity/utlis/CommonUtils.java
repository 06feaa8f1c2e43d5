package com.welbefen.callplug.activity.utlis;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;

import com.welbefen.callplug.activity.CalledActivity;
import com.welbefen.callplug.bd.DbHelper;

/**
 * 插件的状态存取与呼叫唤醒
 */
public class CommonUtils {

	/** 系统属性：查找服务器的地址（如 http://127.0.0.1:2222），设置后优先于存储的调试地址 */
	public static final String CALLSERVER_PROPERTY = "welbefen.callserver";

	private static final String CALL_IN = "callIn";
	private static final String DISABLE_SERVICE = "disable_service";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(Constants.SharedFile.FILE_NAME, Context.MODE_PRIVATE);
	}

	/** 是否有来电（从来电到通话界面关闭） */
	public static boolean getCallIn(Context context) {
		return prefs(context).getBoolean(CALL_IN, false);
	}

	public static void setCallIn(Context context, boolean callIn) {
		prefs(context).edit().putBoolean(CALL_IN, callIn).commit();
	}

	public static boolean getDisableService(Context context) {
		return prefs(context).getBoolean(DISABLE_SERVICE, false);
	}

	public static void setDisableService(Context context, boolean disable) {
		prefs(context).edit().putBoolean(DISABLE_SERVICE, disable).commit();
	}

	/**
	 * 保存房号：每项为"房号,序号"，写入tb_house，第一项作为当前房号。
	 * 设置房号即重新允许服务（注销时被禁止）。
	 */
	public static void setHouseNo(Context context, String[] houseNos) {
		DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("tb_house", null, null);
		SharedPreferences.Editor editor = prefs(context).edit();
		for (int i = 0; i < houseNos.length; i++) {
			String[] parts = houseNos[i].split(",");
			int seq = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
			ContentValues values = new ContentValues();
			values.put("House_No", parts[0].trim());
			values.put("House_Seq", seq);
			db.insert("tb_house", null, values);
			if (i == 0) {
				editor.putString(Constants.HOUSE_NO, parts[0].trim());
				editor.putInt(Constants.SEQ_NO, seq);
			}
		}
		dbHelper.close();
		editor.putBoolean(DISABLE_SERVICE, false).commit();
	}

	public static String getHouseNo(Context context) {
		return prefs(context).getString(Constants.HOUSE_NO, null);
	}

	public static int getSeqNo(Context context) {
		return prefs(context).getInt(Constants.SEQ_NO, 0);
	}

	public static void setDebugMode(Context context, boolean autoTest, boolean debug, String debugServer) {
		prefs(context).edit().putBoolean(Constants.MODE_AUTO_TEST, autoTest)
				.putBoolean(Constants.DEBUG_MODE, debug)
				.putString(Constants.DEBUG_FIND_SERVER_URL, debugServer).commit();
	}

	public static boolean getDebugMode(Context context) {
		return System.getProperty(CALLSERVER_PROPERTY) != null
				|| prefs(context).getBoolean(Constants.DEBUG_MODE, false);
	}

	public static String getDebugServer(Context context) {
		String server = System.getProperty(CALLSERVER_PROPERTY);
		return server != null ? server : prefs(context).getString(Constants.DEBUG_FIND_SERVER_URL, "");
	}

	/** 通知来电界面挂机 */
	public static void CALLCANCLE(Context context) {
		Intent intent = new Intent("called.plug.cancle");
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** 点亮屏幕并打开来电界面 */
	@SuppressWarnings("deprecation")
	public static void wakeUpAndUnlock(Context context, String hostIp, int port, int udpPort, int ssrc) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "callplug:wakeup");
		wl.acquire(10 * 1000);

		setCallIn(context, true);
		Intent intent = new Intent(context, CalledActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Constants.HOST_IP, hostIp);
		intent.putExtra(Constants.PORT, port);
		intent.putExtra(Constants.UDP_PORT, udpPort);
		intent.putExtra(Constants.SSRC, ssrc);
		context.startActivity(intent);
	}
}
