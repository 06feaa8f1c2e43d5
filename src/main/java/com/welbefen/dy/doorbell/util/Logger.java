package com.welbefen.dy.doorbell.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

    public static void D(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void I(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void W(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void E(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
