package com.welbefen.dy.doorbell.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间格式化
 */
public class DateTimeUtils {

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    // yyyy-MM-dd HH:mm:ss
    public static String getDatetime(Date date) {
        return format("yyyy-MM-dd HH:mm:ss", date);
    }

    public static String getDatetime(long time) {
        return getDatetime(new Date(time));
    }

    // yyyyMMdd，仅数字
    public static String getDateTimeYYYYMMDD(long time) {
        return format("yyyyMMdd", new Date(time));
    }

    // yyyy年MM月
    public static String getDateYM(long time) {
        return format("yyyy年MM月", new Date(time));
    }

    // yyyy年MM月dd日 HH:mm
    public static String getCHDateDetailTime(Long time) {
        return format("yyyy年MM月dd日 HH:mm", new Date(time));
    }
}
