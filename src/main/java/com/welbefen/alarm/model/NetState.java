package com.welbefen.alarm.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetState {
	public static void checknet(Context instance) {
		ConnectivityManager conmag = (ConnectivityManager) instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo gprs = conmag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = conmag.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifi.isConnected() & (gprs != null && gprs.isConnected())) {
			Constant.currnet = "wifi";
			Log.i("NetState", "NetState is wifi");
		} else {
			if (wifi.isConnected()) {
				Constant.currnet = "wifi";
				Log.i("NetState", "NetState is wifi");
			} else if (gprs != null && gprs.isConnected()) {
				Constant.currnet = "3G";
				Log.i("NetState", "NetState is 3G");
			} else if (!wifi.isConnected() & (gprs == null || !gprs.isConnected())) {
				Constant.currnet = "close";
				Constant.hasclose = true;
				Log.i("NetState", "NetState is close");
			}
		}
	}
}
