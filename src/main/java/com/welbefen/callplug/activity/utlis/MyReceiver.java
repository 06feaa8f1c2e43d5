/*
 * Receives the call-in and hang-up broadcasts and records the state in SharedFileUtils under
 * IS_CALL_IN. It then pokes the running CalledActivity through its handler, with message 0 for an
 * incoming call and 300 for a cancelled one. The flag is written whether or not the activity
 * exists, so state survives when no activity is open. Any other action is ignored.
 */
package com.welbefen.callplug.activity.utlis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welbefen.callplug.activity.CalledActivity;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

            Log.i("xxxxxxxxxx", intent.getAction());
            if ("called.plug.in".equals(intent.getAction())) {//呼入广播
                new SharedFileUtils(context).putBoolean(Constants.IS_CALL_IN, true);
                // The activity instance or its handler may be absent. In that case only the stored
                // flag records the event.
                if (CalledActivity.getInstance() != null && CalledActivity.getInstance().myHandler != null) {
                    CalledActivity.getInstance().myHandler.sendEmptyMessage(0);
                }
            } else if ("called.plug.cancle".equals(intent.getAction())) {//挂机广播
                Log.i("called.cancle", "收到挂机广播");
                // The flag is reset before the activity is told, so the handler's 300 message
                // reads false.
                new SharedFileUtils(context).putBoolean(Constants.IS_CALL_IN, false);

                if (CalledActivity.getInstance() != null && CalledActivity.getInstance().myHandler != null) {
                    CalledActivity.getInstance().myHandler.sendEmptyMessage(300);
                }

            }



    }
}
