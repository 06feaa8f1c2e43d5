package com.welbefen.dy.doorbell.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 存储目录信息：有外部存储时用应用的外部文件目录，否则用内部文件目录
 */
public class DevMountInfo {

    // 存储设备信息（IDev用）
    public static class DevInfo {
    }

    public static boolean isExistExternStorge() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // 外部存储可用空间，单位字节
    public static long getAvailableExternalMemorySize() {
        if (!isExistExternStorge()) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    // 存储根目录：有外部存储时为其挂载目录（与我的收藏等界面读取的目录一致），否则为内部文件目录；不以"/"结尾
    public static String getPath(Context context) {
        File dir = isExistExternStorge() ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        return dir.getAbsolutePath();
    }
}
