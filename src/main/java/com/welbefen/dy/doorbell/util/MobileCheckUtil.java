package com.welbefen.dy.doorbell.util;

import java.util.regex.Pattern;

/**
 * 手机号及输入格式校验
 */
public class MobileCheckUtil {

    private static final String MOBILE_REGEX = "^(13|14|15|17|18)[0-9]{9}$";

    // 校验手机号码
    public static boolean check(String mobile) {
        return checkStr(mobile, MOBILE_REGEX);
    }

    // 按正则校验整个字符串
    public static boolean checkStr(String str, String regex) {
        return str != null && Pattern.compile(regex).matcher(str).matches();
    }
}
