package com.welbefen.dy.doorbell.activities.update;

import java.io.File;

/**
 * 目录检查与创建
 */
public class FileUtil {

    public boolean isDirectoryExist(String dirPath) {
        File dir = new File(dirPath);
        return dir.exists() && dir.isDirectory();
    }

    public File createSDDir(String dirPath) {
        File dir = new File(dirPath);
        dir.mkdirs();
        return dir;
    }
}
