package com.welbefen.dy.doorbell.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密，结果为32位小写十六进制
 */
public class MD5Util {

    public static String string2MD5(String inStr) {
        try {
            byte[] md5Bytes = MessageDigest.getInstance("MD5").digest(
                    String.valueOf(inStr).getBytes(StandardCharsets.UTF_8));
            StringBuilder hexValue = new StringBuilder();
            for (byte b : md5Bytes) {
                int val = b & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
