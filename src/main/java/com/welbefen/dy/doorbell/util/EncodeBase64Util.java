/*
 * Encodes a string's UTF-8 bytes as Base64 with DEFAULT flags, which wrap output lines and end it
 * with a newline.
 */
package com.welbefen.dy.doorbell.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class EncodeBase64Util {
	
	/**  
	 * 以android.util.Base64进行编码,指定编码flag为DEFAULT
	 */
	 public static String encode(String orgStr) {
		return Base64.encodeToString(orgStr.getBytes(Charset.forName("utf-8")), Base64.DEFAULT);
	 }
}
