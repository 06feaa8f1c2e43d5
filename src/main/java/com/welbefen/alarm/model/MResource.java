package com.welbefen.alarm.model;

import android.content.Context;

/**
 * 按名称查找资源id(如 type="id", name="video_lay")
 */
public class MResource {

	public static int getIdByName(Context context, String className, String name) {
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}
}
