package com.welbefen.dy.doorbell.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.welbefen.dy.doorbell.modle.OrderLog;
import com.welbefen.dy.doorbell.util.Logger;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝支付：拼订单信息并签名，子线程调用支付SDK，在主线程回调支付结果
 */
public class AlipayUtil {
    private static final String TAG = "AlipayUtil";

    // 商户PID
    public static final String PARTNER = "YOUR_ALIPAY_PARTNER";
    // 商户收款账号
    public static final String SELLER = "YOUR_ALIPAY_SELLER";
    // 商户私钥，pkcs8格式
    public static final String RSA_PRIVATE = "YOUR_ALIPAY_RSA_PRIVATE";

    public interface OnPayCallBack {
        // result 为支付宝返回串，log 为本次调用的参数记录
        void payResult(String result, OrderLog log);
    }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AlipayUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param subject     商品名称
     * @param body        商品详情
     * @param price       金额（元）
     * @param orderId     商户订单号
     * @param versionName 客户端版本
     * @param notifyUrl   服务器异步通知地址
     */
    public void pay(String subject, String body, String price, String orderId, String versionName,
                    String notifyUrl, final OnPayCallBack callBack) {
        final OrderLog log = new OrderLog();
        log.setAppCaller(activity.getPackageName());
        log.setModuleCaller(activity.getClass().getSimpleName());
        log.setService("mobile.securitypay.pay");
        log.setPartner(PARTNER);
        log.setSellerId(SELLER);
        log.setOutTradeNo(orderId);
        log.setSubject(subject);
        log.setBody(body);
        log.setTotalFee(Double.parseDouble(price));
        log.setNotifyUrl(notifyUrl);
        log.setPaymentType("1");
        log.setInputCharset("utf-8");
        log.setItBPay("30m");
        log.setShowUrl("m.alipay.com");
        log.setAppenv("system=android^version=" + versionName);
        log.setSignType("RSA");

        String orderInfo = "partner=\"" + PARTNER + "\""
                + "&seller_id=\"" + SELLER + "\""
                + "&out_trade_no=\"" + orderId + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + price + "\""
                + "&notify_url=\"" + notifyUrl + "\""
                + "&service=\"" + log.getService() + "\""
                + "&payment_type=\"" + log.getPaymentType() + "\""
                + "&_input_charset=\"" + log.getInputCharset() + "\""
                + "&it_b_pay=\"" + log.getItBPay() + "\""
                + "&show_url=\"" + log.getShowUrl() + "\""
                + "&appenv=\"" + log.getAppenv() + "\"";
        String sign = sign(orderInfo);
        log.setSign(sign);
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"" + log.getSignType() + "\"";

        new Thread() {
            @Override
            public void run() {
                final String result = new PayTask(activity).pay(payInfo, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.payResult(result, log);
                    }
                });
            }
        }.start();
    }

    // RSA签名后Base64并URL编码；私钥不可用时返回空串
    private static String sign(String content) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT));
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(keySpec));
            signature.update(content.getBytes("UTF-8"));
            return URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            Logger.E(TAG, "sign<<" + e.getMessage());
            return "";
        }
    }
}
