/*
 * Lazily created single holder for two PaymentConfig values, which callers read and assign
 * directly as public fields.
 */
package com.welbefen.dy.doorbell.util;

import com.welbefen.dy.doorbell.modle.PaymentConfig;

public class PaymentConfigUtil {
    public PaymentConfig sosConfig;
    public PaymentConfig protectConfig;
    private static PaymentConfigUtil paymentConfigUtil;
    private PaymentConfigUtil(){
    }

    public  static PaymentConfigUtil getInstance(){
        if (paymentConfigUtil == null){
            paymentConfigUtil = new PaymentConfigUtil();
        }
        return paymentConfigUtil;
    }
}
