package com.welbefen.dy.doorbell.util;

import android.content.Context;

import java.util.regex.Pattern;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送的启动、停止及别名校验
 */
public class JPushUtil {

    // 别名只能由数字、字母、下划线、汉字及!@#$&*+=.|组成
    private static final Pattern ALIAS_PATTERN = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_!@#$&*+=.|]+$");

    public static void initJPush(Context context) {
        JPushInterface.init(context);
    }

    public static void stopPush(Context context) {
        JPushInterface.stopPush(context);
    }

    public static boolean isValidTagAndAlias(String s) {
        return ALIAS_PATTERN.matcher(s).matches();
    }

    // 是否有已连接的网络
    public static boolean isConnected(Context context) {
        return NetStateUtil.getNetType(context).getConnType() != NetStateUtil.NET_NONE;
    }
}
