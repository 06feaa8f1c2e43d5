/*
 * Reacts to screen-on, screen-off and unlock broadcasts by starting the same service, chosen only
 * by its action string. All three branches do the same thing and differ only in their log text.
 * Any other action does nothing.
 */
package com.welbefen.callplug.activity.utlis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
    /**
     * Holds just the action of the current broadcast. It is overwritten on every onReceive call.
     */
    private String action = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
            Log.i("XXXXXX", "onScreenOn");
            // The intent carries only an action, with no component or package, so the system
            // resolves the service from that action alone.
            Intent i1 = new Intent();
            i1.setAction("com.welbefen.call.keepalive.START");
            context.startService(i1);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
            Log.i("XXXXXX", "onScreenOff");
            Intent i1 = new Intent();
            i1.setAction("com.welbefen.call.keepalive.START");
            context.startService(i1);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
            Log.i("XXXXXX", "onUserPresent");
            Intent i1 = new Intent();
            i1.setAction("com.welbefen.call.keepalive.START");
            context.startService(i1);
        }
    }

}
