/*
 * Wraps android.util.Log so that each message goes through only when a global level allows it.
 * Each wrapper method compares the shared static debugLevel with its own threshold, and
 * setDebugLevel changes that level for every caller at once.
 */
package com.welbefen.callplug.activity.utlis;

import android.util.Log;

/**
 * 自定义Log
 */
public class LogUtils {
	
	/**
	 * A higher number means more output, because a method logs only while debugLevel >= its
	 * threshold.
	 */
	static final int DEBUG_ASSERT = 1;
	static final int DEBUG_ERROR = 2;
	static final int DEBUG_WARN = 3;	
	static final int DEBUG_INFO = 4;
	static final int DEBUG_DEBUG = 5;
	static final int DEBUG_VERBOSE = 6;
	
	/**
	 * The default is the highest level, so everything logs. For example, calling setDebugLevel(3)
	 * lets w, e and a through but not i, d or v.
	 */
	static int debugLevel = DEBUG_VERBOSE;
	
	public static void v(String tag,String msg)
	{
		if(debugLevel >= DEBUG_VERBOSE)
			Log.v(tag, msg);
	}
	
	public static void d(String tag,String msg)
	{
		if(debugLevel >= DEBUG_DEBUG)
			Log.d(tag, msg);
	}
	
	public static void i(String tag,String msg)
	{
		if(debugLevel >= DEBUG_INFO)
			Log.i(tag, msg);
	}
	
	public static void w(String tag,String msg)
	{
		if(debugLevel >= DEBUG_WARN)
			Log.w(tag, msg);
	}
	
	public static void e(String tag,String msg)
	{
		if(debugLevel >= DEBUG_ERROR)
			Log.e(tag, msg);
	}
	
	/**
	 * This method goes to Log.w, so its messages appear at warning priority.
	 */
	public static void a(String tag,String msg)
	{
		if(debugLevel >= DEBUG_ASSERT)
			Log.w(tag, msg);
	}

	public static int getDebugLevel() {
		return debugLevel;
	}

	/**
	 * 设置log等级
	 * @param debugLevel
	 */
	public static void setDebugLevel(int debugLevel) {
		LogUtils.debugLevel = debugLevel;
	}
}
