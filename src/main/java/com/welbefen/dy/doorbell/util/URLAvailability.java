package com.welbefen.dy.doorbell.util;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检测服务器地址是否可用
 */
public class URLAvailability {

    private static final String TAG = "URLAvailability";
    private static final int TIMEOUT = 5000;

    // 对地址发GET请求，返回200即视为可用；须在子线程调用
    public static boolean isConnect(Context context, String urlStr) {
        if (urlStr == null || urlStr.length() == 0) {
            return false;
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urlStr).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            return con.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.E(TAG, "isConnect<<" + urlStr + "<<" + e.getMessage());
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
