package com.welbefen.alarm.utils;

/**
 * 字节转换：协议中的整数为小端序(低位在前)
 */
public class ByteConvertUtils {

	/** 小端序字节数组(最多取前4字节)转为int */
	public static int byte2Int(byte[] b) {
		int value = 0;
		for (int i = Math.min(b.length, 4) - 1; i >= 0; i--) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}
}
