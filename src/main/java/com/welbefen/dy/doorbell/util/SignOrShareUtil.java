/*
 * Posts a sign or share event for the current account to the account-sign URL, sending the
 * account's token, its id and a numeric type.
 */
package com.welbefen.dy.doorbell.util;

import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.Account;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class SignOrShareUtil {

    /**
     * Values meant for signOrShare's type argument; they are public static but not final.
     */
    public static int TYPE_SIGN = 2;
    public static int TYPE_SHARE_FRIENDS = 31;
    public static int TYPE_SHARE_INTENT = 32;
    public static int TYPE_SHARE_APP = 4;
    public SignOrShareUtil(){}

    /**
     * sysApplication.getAccount() must not return null, because its token is read without a check;
     * type is sent as its decimal string, so 31 becomes "31".
     */
    public static void signOrShare(SysApplication sysApplication,int type, AsyncHttpResponseHandler asyncHttpResponseHandler){
        Account account = sysApplication.getAccount();
        RequestParams params = new RequestParams();
        params.put("access_token",account.getToken());
        params.put("dyId",account.getAccount());
        params.put("type", type+"");
        sysApplication.getHttpClient().post(sysApplication.getUrlCommand().POST_ACCOUNT_SIGN,params,asyncHttpResponseHandler);
    }
}
