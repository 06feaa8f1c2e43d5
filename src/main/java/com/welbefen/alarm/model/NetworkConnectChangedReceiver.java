package com.welbefen.alarm.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager conmag = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo gprs = conmag
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = conmag
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi.isConnected() & (gprs != null && gprs.isConnected())) {
				Constant.currnet = "wifi";
			} else {
				if (wifi.isConnected()) {
					Constant.currnet = "wifi";
				} else if (gprs != null && gprs.isConnected()) {
					Constant.currnet = "3G";
				} else if (!wifi.isConnected() & (gprs == null || !gprs.isConnected())) {
					Constant.currnet = "close";
					Constant.hasclose = true;
				}
			}
		}
	}
}
