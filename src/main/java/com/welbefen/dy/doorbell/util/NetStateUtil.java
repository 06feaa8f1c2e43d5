package com.welbefen.dy.doorbell.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态
 */
public class NetStateUtil {

    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;

    public static class NetType {
        private final int connType;

        NetType(int connType) {
            this.connType = connType;
        }

        // 0无网络，1 wifi，2/3/4 移动2G/3G/4G
        public int getConnType() {
            return connType;
        }
    }

    public static NetType getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new NetType(NET_NONE);
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return new NetType(NET_WIFI);
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return new NetType(NET_2G);
            case TelephonyManager.NETWORK_TYPE_LTE:
                return new NetType(NET_4G);
            default:
                return new NetType(NET_3G);
        }
    }
}
