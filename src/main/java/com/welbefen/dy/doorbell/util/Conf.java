/*
 * Holds the key strings that BaiduShareUtil passes to Frontia.init and, per share target, to
 * setClientId; QQ_APP_KEY serves three targets.
 */
package com.welbefen.dy.doorbell.util;

/**
 * SDK 初始化配置信息
 */
public class Conf {
    public final static String APIKEY = "YOUR_BAIDU_API_KEY";
    //开发者平台新浪微博 的应用ID
    public final static String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
    
    public final static String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
    
    public final static String WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_ID";
}
