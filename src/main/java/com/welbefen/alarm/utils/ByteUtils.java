package com.welbefen.alarm.utils;

public class ByteUtils {
	private static final String TAG = "ByteUtils";

	// 打印byte数组
	public static void log(String Tag, String name, byte[] buf) {
		StringBuilder sbbuf = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			String strbuf = Integer.toHexString(buf[i] & 0xFF);
			sbbuf.append(strbuf);
			sbbuf.append("-");
		}
		String str = sbbuf.toString();
		LogUtils.v(Tag, name + str);

	}

	// 高位在前，低位在后
	public static int twoByteToIntB(byte[] buf) { // 大端
		int n0 = buf[0] & 0xFF;
		int n1 = buf[1] & 0xFF;

		return (n0 << 8) | (n1);
	}

	/**
	 * 将int转为长度为4的byte数组 num 需要转为byte的int
	 * 
	 */
	public static byte[] intToFourByteL(int num) { // 小端
		byte[] result = new byte[4];
		result[3] = (byte) ((num >> 24) & 0xFF);
		result[2] = (byte) ((num >> 16) & 0xFF);
		result[1] = (byte) ((num >> 8) & 0xFF);
		result[0] = (byte) (num & 0xFF);
		return result;
	}

	public static byte[] intToFourByteB(int num) { // 大端
		byte[] result = new byte[4];
		result[0] = (byte) ((num >> 24) & 0xFF);
		result[1] = (byte) ((num >> 16) & 0xFF);
		result[2] = (byte) ((num >> 8) & 0xFF);
		result[3] = (byte) (num & 0xFF);
		return result;
	}

	// 截取db[begin] 到 db[end - 1]
	public static byte[] getDataByte(byte[] db, int begin, int end) {
		if (db == null) {
			LogUtils.e(TAG, "getDataByte, db == null");
			return null;
		}
		LogUtils.v(TAG, "begin:" + begin + " end:" + end);
		if (begin > db.length || end > db.length || begin > end) {
			return null;
		}
		int len = end - begin;
		byte[] result = new byte[len];
		for (int i = begin, j = 0; i < end; i++, j++) {
			result[j] = db[i];
		}
		return result;
	}

	public static byte[] concat(byte[] first, byte[] second, byte[] three, byte[] four) {
		byte[] result = new byte[first.length + second.length + three.length + four.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		System.arraycopy(three, 0, result, first.length + second.length, three.length);
		System.arraycopy(four, 0, result, first.length + second.length + three.length, four.length);
		return result;
	}

	// 从src的begin位置起复制count个字节
	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		for (int i = begin; i < begin + count; i++)
			bs[i - begin] = src[i];
		return bs;
	}

	// byte数组中取int数值，本方法适用于(低位在前，高位在后)的顺序
	public static int toInt(byte[] bRefArr) {
		int iOutcome = 0;
		byte bLoop;

		for (int i = 0; i < 4; i++) {
			bLoop = bRefArr[i];
			iOutcome += (bLoop & 0xFF) << (8 * i);
		}

		return iOutcome;
	}
}
