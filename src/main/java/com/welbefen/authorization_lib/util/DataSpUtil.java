/*
 * Reads and writes the account id, phone and token as strings in the private SharedPreferences
 * file "app_config". The single-value getters and setters go through getValueByKey and putValue,
 * while putUserInfo writes all three values in one edit.
 */
package com.welbefen.authorization_lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DataSpUtil {
	public static String SP_DY_ID_NAME = "dy_id";
	public static String SP_DY_PHONE_NAME = "dy_phone";
	public static String SP_DY_TOKEN_NAME = "dy_token";

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
	}

	public static String getDyId(Context context) {
		return getValueByKey(context, SP_DY_ID_NAME);
	}

	public static void putDyId(Context context, String dy_id) {
		putValue(context, SP_DY_ID_NAME, dy_id);
	}

	public static String getDyPhone(Context context) {
		return getValueByKey(context, SP_DY_PHONE_NAME);
	}

	public static void putDyPhone(Context context, String phone) {
		putValue(context, SP_DY_PHONE_NAME, phone);
	}

	public static String getDyToken(Context context) {
		return getValueByKey(context, SP_DY_TOKEN_NAME);
	}

	public static void putDyToken(Context context, String token) {
		putValue(context, SP_DY_TOKEN_NAME, token);
	}

	/**
	 * The parameters share the names of the key constants: the names qualified with DataSpUtil are
	 * the keys and the bare names are the values to store.
	 */
	public static void putUserInfo(Context context, String SP_DY_ID_NAME, String SP_DY_PHONE_NAME, String SP_DY_TOKEN_NAME) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(DataSpUtil.SP_DY_ID_NAME, SP_DY_ID_NAME);
		editor.putString(DataSpUtil.SP_DY_PHONE_NAME, SP_DY_PHONE_NAME);
		editor.putString(DataSpUtil.SP_DY_TOKEN_NAME, SP_DY_TOKEN_NAME);
		editor.commit();
	}

	public static String getValueByKey(Context context, String key) {
		// A missing key yields "" rather than null, which is why callers treat empty as not set.
		return getSharedPreferences(context).getString(key, "");
	}

	public static void putValue(Context context, String key, String value) {
		SharedPreferences sp = getSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit writes synchronously, so a read made right after this call sees the new value.
		editor.commit();
	}
}
