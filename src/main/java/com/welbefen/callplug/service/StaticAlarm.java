/*
 * Keeps a background service alive by reacting to system and alarm broadcasts. On boot it asks
 * KeepAliveService to start. On connectivity changes, screen unlock and a repeating alarm it scans
 * the running services. If the service is found it sends a ping command broadcast; otherwise it
 * starts the service. On the alarm path a stored "lastPingTime" limits pings to one per five
 * minutes, and a disabled flag stops the service instead. SetLongLoopAlarm and CancelLongLoopAlarm
 * arm and disarm that alarm.
 */
package com.welbefen.callplug.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.Log;

import com.welbefen.callplug.activity.utlis.CommonUtils;
import com.welbefen.callplug.activity.utlis.Constants;
import com.welbefen.callplug.activity.utlis.SharedFileUtils;

import java.util.List;

public class StaticAlarm extends BroadcastReceiver {
    private final String TAG = StaticAlarm.class.getName();
	@Override
	public void onReceive(Context context, Intent intent) {
        boolean isServiceRunning = false;
        // Every branch below compares the action string, so intents without an action are dropped
        // before any work is done.
        if (intent == null || intent.getAction() == null)
            return;
        Log.e(TAG, "ACTION:" + intent.getAction());
        KeepAliveService.log("ACTION:" + intent.getAction());

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            KeepAliveService.log( "正在唤醒服务..." );
            // A partial wake lock keeps the CPU running while the start request is issued, and it
            // is released right after. A start is only requested when a house number is stored; a
            // null house number leaves the service stopped.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wl.acquire();
            String houseNo = CommonUtils.getHouseNo(context);
            if (houseNo != null) {
                KeepAliveService.actionStartRequestServer(context, houseNo, CommonUtils.getSeqNo(context));
            }
            wl.release();
        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE sets no limit on the returned list, so the service is found
            // wherever it appears among the running services.
            List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo info : infos) {
                // The match is on the fully qualified class name of KeepAliveService.
                if (KeepAliveService.class.getName().equals(info.service.getClassName())) {
                    KeepAliveService.log( "服务正在运行中..." );
                    isServiceRunning = true;
                    //发送 PING
                    Intent send = new Intent();
                    send.setAction("com.welbefen.callplug.SENDCMD");
                    send.putExtra("cmd", Constants.OUTGO_PING);
                    // A running service is not restarted. It receives an OUTGO_PING command
                    // through the SENDCMD broadcast, with no time limit on this path.
                    context.sendBroadcast(send);

                }
            }

            // This is reached only when no running service matched the class name above, so the
            // start below never runs alongside a ping.
            if(!isServiceRunning) {
                KeepAliveService.log( "正在唤醒服务..." );
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wl.acquire();
                String houseNo = CommonUtils.getHouseNo(context);
                if (houseNo != null) {
                    KeepAliveService.actionStartRequestServer(context, houseNo, CommonUtils.getSeqNo(context));
                }
                wl.release();
            }

        } else if ( intent.getAction().equals( "com.welbefen.callplug.alarm.loogloop" ) ) {

            // While the disabled flag is set, every alarm tick stops the service instead of
            // checking on it or pinging it.
            if (CommonUtils.getDisableService(context)) {
                Log.e(TAG, "服务被禁止启动");
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                wl.acquire();
                KeepAliveService.actionStopRequestServer(context);
                wl.release();
            } else {
                ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
                for (ActivityManager.RunningServiceInfo info : infos) {
                    if (KeepAliveService.class.getName().equals(info.service.getClassName())) {
                        KeepAliveService.log("服务正在运行中...");
                        isServiceRunning = true;
                        SharedFileUtils fileUtils = new SharedFileUtils(context);
                        // The time of the last alarm-driven ping is kept in SharedFileUtils under
                        // "lastPingTime". It persists across the 15-second ticks, so most ticks do
                        // not send a ping.
                        long lastPingTime = fileUtils.getLong("lastPingTime");
                        long currentTime = System.currentTimeMillis();

                        KeepAliveService.log("lastPingTime:" + lastPingTime + "   currentTime:" + currentTime);
                        KeepAliveService.log("currentTime-lastPingTime=" + (currentTime - lastPingTime) / 1000);
                        Log.e(TAG, "lastPingTime:" + lastPingTime + "   currentTime:" + currentTime);
                        Log.e(TAG, "currentTime-lastPingTime=" + (currentTime - lastPingTime) / 1000);


                        // The elapsed milliseconds are divided with long integer division into
                        // whole minutes. For example, 299999 ms gives 4, so no ping is sent, while
                        // 300000 ms gives 5 and a ping is sent.
                        if ((currentTime - lastPingTime) / (1000 * 60) >= 5) {
                            //发送 PING
                            Intent send = new Intent();
                            send.setAction("com.welbefen.callplug.SENDCMD");
                            send.putExtra("cmd", Constants.OUTGO_PING);
                            context.sendBroadcast(send);
                            //把当前发送时间缓存记录起来。
                            new SharedFileUtils(context).putLong("lastPingTime", currentTime);
                        }
                    }
                }

                // The start request and wake lock handling here match the boot branch.
                if (!isServiceRunning) {
                    KeepAliveService.log("正在唤醒服务...");
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
                    wl.acquire();
                    String houseNo = CommonUtils.getHouseNo(context);
                    if (houseNo != null) {
                        KeepAliveService.actionStartRequestServer(context, houseNo, CommonUtils.getSeqNo(context));
                    }
                    wl.release();
                }
            }
        }
	}
    /**
     * 设置定时发送，间隔固定为 15 秒
     */
    public void SetLongLoopAlarm(Context context, long time) {
        // The alarm fires once immediately and then every 15000 ms on the elapsed-realtime clock,
        // waking the device. Each firing reaches onReceive with the "loogloop" action. Because
        // request code 0 and flags 0 give an equal PendingIntent, calling this again replaces the
        // existing alarm rather than adding a second one.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, StaticAlarm.class);
        i.setAction("com.welbefen.callplug.alarm.loogloop");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 15 * 1000, pi);
    }

    /**
     * 取消定时发送
     */
    public void CancelLongLoopAlarm(Context context) {
        // The action, target class and request code 0 must match SetLongLoopAlarm, or getBroadcast
        // returns a different PendingIntent and cancel leaves the alarm running.
        Intent intent = new Intent(context, StaticAlarm.class);
        intent.setAction("com.welbefen.callplug.alarm.loogloop");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
