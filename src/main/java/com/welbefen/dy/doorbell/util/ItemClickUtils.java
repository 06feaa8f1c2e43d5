package com.welbefen.dy.doorbell.util;

import android.os.SystemClock;

/**
 * 防止按钮连续点击
 */
public class ItemClickUtils {

    private static final long INTERVAL = 500;
    private static long lastClickTime = -INTERVAL;

    // 距上次点击不足500ms视为重复点击（时钟未走动时不算）
    public static boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        long gap = time - lastClickTime;
        if (gap > 0 && gap < INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
