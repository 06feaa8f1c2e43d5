package com.welbefen.alarm.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebRequest {

	// 传送的数据为json
	public static String sendRequest(String requestURL, String datas) {
		URL url = null;
		HttpURLConnection conn = null;
		OutputStream dos = null;
		BufferedReader br = null;

		String response = "";
		try {
			url = new URL(requestURL);

			conn = (HttpURLConnection) url.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

			dos = conn.getOutputStream();

			if (datas != null) {
				dos.write(datas.getBytes("UTF-8"));
			}
			br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			response = sb.toString();
			Log.i("test", "receive:" + response);
			Log.i("test", new String(response.getBytes(), "UTF-8"));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			}
		}
		return response;
	}
}
