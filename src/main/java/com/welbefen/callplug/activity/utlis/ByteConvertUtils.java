package com.welbefen.callplug.activity.utlis;

/**
 * 字节转换工具：信令帧的整数为小端序
 */
public class ByteConvertUtils {

	/** 字符串转为字节数组（房号等为ASCII） */
	public static byte[] StringToByteArray(String str) {
		return str.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	/** 小端序字节数组（1～4字节）转为int */
	public static int byte2Int(byte[] b) {
		int value = 0;
		for (int i = Math.min(b.length, 4) - 1; i >= 0; i--) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/** 字节数组转为十六进制字符串 */
	public static String Bytes2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte v : b) {
			sb.append(String.format("%02X", v & 0xFF));
		}
		return sb.toString();
	}
}
