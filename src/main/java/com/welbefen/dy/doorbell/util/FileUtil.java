package com.welbefen.dy.doorbell.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 文件读写删除
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    // 在目录dirPath下新建一个以当前时间命名的文本文件并写入content
    public static void createFile(String content, String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, System.currentTimeMillis() + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.E(TAG, "createFile<<" + e.getMessage());
        }
    }

    // 删除文件，目录连同其内容一起删除
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
