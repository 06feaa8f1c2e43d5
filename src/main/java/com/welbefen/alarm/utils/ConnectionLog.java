package com.welbefen.alarm.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 离线日志文件：每行前加时间
 */
public class ConnectionLog {
	private String mPath;
	private PrintWriter mWriter;

	public ConnectionLog(String path) throws IOException {
		mPath = path;
		mWriter = new PrintWriter(new FileWriter(path, true));
	}

	public String getPath() {
		return mPath;
	}

	public void println(String message) throws IOException {
		mWriter.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message);
		mWriter.flush();
		if (mWriter.checkError()) {
			throw new IOException("write " + mPath + " failed");
		}
	}

	public void close() throws IOException {
		mWriter.close();
	}
}
