package com.welbefen.callplug.activity.utlis;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 插件共享配置（呼叫状态、服务器地址、SSRC等）
 */
public class SharedFileUtils {

	private SharedPreferences sp;

	public SharedFileUtils(Context context) {
		sp = context.getSharedPreferences(Constants.SharedFile.FILE_NAME, Context.MODE_PRIVATE);
	}

	public boolean isContainsKey(String key) {
		return sp.contains(key);
	}

	public boolean getBoolean(String key) {
		return sp.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return sp.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}
}
