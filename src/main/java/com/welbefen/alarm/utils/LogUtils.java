/*
 * Wraps android.util.Log so that each call logs only when debugLevel is at least that method's
 * threshold, from 1 for a() to 6 for v().
 */
package com.welbefen.alarm.utils;

import android.util.Log;

public class LogUtils {
	static final int DEBUG_ASSERT		= 1;
	static final int DEBUG_ERROR		= 2;
	static final int DEBUG_WARN			= 3;
	static final int DEBUG_INFO			= 4;
	static final int DEBUG_DEBUG		= 5;
	static final int DEBUG_VERBOSE		= 6;

	/**
	 * The default of 6 lets every method log; at level 3, w, e and a pass while i, d and v are
	 * dropped.
	 */
	static int debugLevel = 6;
    
	public static void v(String TAG,String msg){
		if (debugLevel >= DEBUG_VERBOSE) {
			Log.v(TAG, msg);
		}
	}
	
	public static void d(String TAG,String msg){
		if (debugLevel >= DEBUG_DEBUG) {
			Log.d(TAG, msg);
		}
	}
	
	public static void i(String TAG,String msg){
		if (debugLevel >= DEBUG_INFO) {
			Log.i(TAG, msg);
		}
	}
	
	public static void w(String TAG,String msg){
		if (debugLevel >= DEBUG_WARN) {
			Log.w(TAG, msg);
		}
	}
	
	public static void e(String TAG,String msg){
		if (debugLevel >= DEBUG_ERROR) {
			Log.e(TAG, msg);
		}
	}
	
	public static void a(String TAG,String msg){
		if (debugLevel >= DEBUG_ASSERT) {
			Log.w(TAG, msg);
		}
	}
	
	public static int getDebugLevel() {
		return debugLevel;
	}
	
	/**
	 * There is no range check: 0 or below silences every method, and any value of 6 or more
	 * enables all of them.
	 */
	public static void setDebugLevel(int level) {
		LogUtils.debugLevel = level;
	}
}
