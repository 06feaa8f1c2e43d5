package com.welbefen.callplug.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.welbefen.callplug.activity.utlis.Constants;

/**
 * 心跳定时器：连接建立后定时让 KeepAliveService 发送 PING
 */
public class Alarm extends BroadcastReceiver {

	/** 心跳间隔 */
	private static final long INTERVAL = 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Constants.ACTION_ALARM_START.equals(intent.getAction())) {
			KeepAliveService.actionPing(context);
		}
	}

	private PendingIntent pendingIntent(Context context) {
		Intent i = new Intent(context, Alarm.class);
		i.setAction(Constants.ACTION_ALARM_START);
		return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
	}

	public void SetAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL,
				INTERVAL, pendingIntent(context));
	}

	public void CancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent(context));
	}
}
