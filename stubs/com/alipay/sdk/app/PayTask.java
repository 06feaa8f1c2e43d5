// Stand-in for the Alipay mobile payment SDK (com.alipay.sdk.app.PayTask). No payment can be made
// here, so pay() answers "6001" (not paid, cancelled) every time. Only test code may call
// setPaidForTest(true): then pay() acts as Alipay would after a payment, posting the payment
// notification (out_trade_no, trade_status=TRADE_SUCCESS, total_fee) to the order's notify_url,
// and answers "9000". No setting, property or default turns it on.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
    private static final String TAG = "PayTask";

    private static volatile boolean paidForTest;

    public PayTask(Activity activity) {
    }

    /** For tests only: makes later pay() calls succeed and notify the order's server. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** Blocks like the real SDK; call it off the main thread. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (!paidForTest) {
            return "resultStatus={6001};memo={用户取消};result={}";
        }
        try {
            notifyServer(field(orderInfo, "notify_url"), field(orderInfo, "out_trade_no"),
                    field(orderInfo, "total_fee"));
        } catch (IOException e) {
            Log.e(TAG, "notify failed: " + e);
        }
        return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
    }

    private static String field(String orderInfo, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=\"([^\"]*)\"").matcher(orderInfo);
        return m.find() ? m.group(1) : "";
    }

    private static void notifyServer(String notifyUrl, String outTradeNo, String totalFee) throws IOException {
        String body = "out_trade_no=" + URLEncoder.encode(outTradeNo, "UTF-8")
                + "&trade_status=TRADE_SUCCESS&total_fee=" + URLEncoder.encode(totalFee, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(notifyUrl).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            Log.d(TAG, "notify " + notifyUrl + " -> " + conn.getResponseCode());
        } finally {
            conn.disconnect();
        }
    }
}
