// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat.StatService): page statistics are not
// collected or sent anywhere.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
