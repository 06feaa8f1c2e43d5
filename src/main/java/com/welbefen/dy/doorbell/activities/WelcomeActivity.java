/*
 * Splash screen that fades in its image over three seconds and then decides where to go. A first
 * run opens the guide and stops push. Otherwise, if auto-login is on and credentials are saved, it
 * logs in with the stored password hash; on success it stores the account, copies session cookies
 * to the WebView, saves the hash and starts background services. Whether login succeeds, fails or
 * is skipped, it then opens the main page, passing on push-message extras when launched from a
 * notification.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import com.welbefen.authorization_lib.util.DataSpUtil;
import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.AlarmUtil;
import com.welbefen.dy.doorbell.util.JPushUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MD5Util;
import com.welbefen.dy.doorbell.util.UpdateLocationUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * 启动欢迎页
 */
public class WelcomeActivity extends BaseActivity {
    private String TAG = "WelcomeActivity";

    private ImageView imageView;
    
    /**
     * Set to 1 when started from a push message; gotoMainActivity checks it again to decide
     * whether to pass on the msg fields.
     */
    private int launchType;
    private int msgType;
    private String msgId;
    private String msgContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        
        // Defaults to 0 for a normal launch.
        launchType = getIntent().getIntExtra("app_launch_type", 0);
        
        // 由推送消息启动时，保存消息内容以便传给主页面
        if (launchType == 1) {
            msgType = getIntent().getIntExtra("type", 0);
            msgId = getIntent().getStringExtra("id");
            msgContent = getIntent().getStringExtra("content");
        }
        
        imageView = (ImageView) findViewById(R.id.lv_welcome);

        AlphaAnimation animation = new AlphaAnimation(0f, 1.0f);
        // Navigation waits for the end of this fade, so the splash shows for about 3 s.
        animation.setDuration(3000);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                gotoMain();
            }
        });
        
        checkNet(false);
        imageView.setAnimation(animation);
    }

    /**
     * 跳转Activity
     */
    public void gotoMain() {
        // A missing flag counts as a first run.
        boolean isFirstRunning = sysApplication.getSharedPreferences().getBoolean("isFirstRunning", true);
        if (isFirstRunning) {
            gotoGuideAct();
            JPushUtil.stopPush(sysApplication);
        } else {
            if (isAutoLogin()) {
                login();
            } else {
                gotoMainActivity();
            }
        }
    }

    /**
     * 进入引导页
     */
    private void gotoGuideAct() {
        Intent intent = new Intent(this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 是否设置自动登录
     */
    private boolean isAutoLogin() {
        boolean isAuto = false;
        SharedPreferences sp = sysApplication.getSharedPreferences();
        // Auto-login is on by default, but it only holds when both a user name and a password
        // value exist. The password value is the saved hash, or else the plain value older builds
        // saved. For example, with the flag unset, userName "a" and neither password key saved,
        // pwd is "" and the result is false.
        isAuto = sp.getBoolean("isAutoLogin", true);
        if (isAuto) {
            String user = sp.getString("userName", "");
            String pwd = sp.getString("userPwdMd5", sp.getString("userPwd", ""));
            isAuto = false;
            if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
                isAuto = true;
            }
        }
        return isAuto;
    }

    /**
     * 登录用的密码MD5：保存的MD5，或旧版本保存的密码的MD5
     */
    private String getPwdMd5() {
        SharedPreferences sp = sysApplication.getSharedPreferences();
        // The default argument is computed on every call, hashing the old plain password, or "" if
        // that is missing too. It is used only when userPwdMd5 is absent.
        return sp.getString("userPwdMd5", MD5Util.string2MD5(sp.getString("userPwd", "")));
    }

    /**
     * 登录操作
     */
    private void login() {
        SharedPreferences sharedPreferences = sysApplication.getSharedPreferences();
        final String userName = sharedPreferences.getString("userName", "");
        AsyncHttpClient httpClient = sysApplication.getHttpClient();
        RequestParams requestParams = new RequestParams();
        requestParams.put("account", userName);
        // Only the hash is sent, never the plain stored value.
        requestParams.put("pwd", getPwdMd5());
        httpClient.post(urlCommand.POST_LOGIN, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject json = new JSONObject(content);
                    int result = json.getInt("result");
                    Logger.I(TAG, TAG + "<<login<<onSuccess<<返回result：" + result);
                    // On result 0, "data" is parsed into an Account with Gson and stored before
                    // loginSuccess, which reads it back from sysApplication.
                    if (result == 0) {
                        Gson gson = new Gson();
                        Account account = gson.fromJson(json.getString("data"), new TypeToken<Account>() {
                        }.getType());
                        sysApplication.setAccount(account);

                        updateLocation();
                        loginSuccess();
                    } else {
                        // 停止推送
                        JPushUtil.stopPush(sysApplication);
                    }
                } catch (Exception e) {
                    // Parse errors, like a non-zero result or a network failure, stop push; the
                    // user still goes on to the main page, but without a session.
                    e.printStackTrace();
                    // 停止推送
                    JPushUtil.stopPush(sysApplication);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // 停止推送
                JPushUtil.stopPush(sysApplication);
            }

            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
                // 进入主页面
                gotoMainActivity();
            }
        });
    }

    private void loginSuccess() {
        final Account account = sysApplication.getAccount();
        // 保存cookie
        saveCooies();

        // 保存自动登录；旧版本保存的密码换成它的MD5
        String pwdMd5 = getPwdMd5();
        // Marks auto-login, stores the hash under userPwdMd5 and removes the old plain userPwd
        // key, so later starts get the hash straight from getPwdMd5. commit writes synchronously.
        sysApplication.getSharedPreferences().edit().putBoolean("isAutoLogin", true)
                .putString("userPwdMd5", pwdMd5).remove("userPwd").commit();

        // The integer "tag" extras here and below are passed to DoorBellService as they are.
        Intent intent = new Intent(this, DoorBellService.class);
        intent.setAction("action_set_jpush");
        intent.putExtra("tag", 145);
        startService(intent);
        // tpush
        String tpush = MD5Util.string2MD5(account.getAccount() + pwdMd5);
        DataSpUtil.putUserInfo(this, account.getAccount() + "", account.getPhone(),
                tpush);

        // 异步更新房屋列表信息
        Intent intent3 = new Intent(this, DoorBellService.class);
        intent3.setAction("action_update_house_list");
        intent3.putExtra("tag", 17);
        startService(intent3);

        // 设置个人防护和求助提醒
        AlarmUtil.siteSeekHelpOrPersonalProtect(account);
    }

    /**
     * Copies every cookie from the shared HTTP client's store into the WebView CookieManager under
     * BASE_URL, each as "name=value; Path=/; ". For example, name sid and value abc give "sid=abc;
     * Path=/; ". Any exception, including a failed cast of the client, is swallowed, so login
     * continues without WebView cookies.
     */
    protected void saveCooies() {
        try {
            // createInstance must come before the CookieSyncManager.getInstance calls in the loop
            // below.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            List<Cookie> cookies = ((DefaultHttpClient) sysApplication.getHttpClient().getHttpClient()).getCookieStore()
                    .getCookies();
            if (cookies != null) {
                for (Cookie c : cookies) {
                    String cookieStrim = c.getName() + "=" + c.getValue() + "; Path=/; ";
                    cookieManager.setCookie(urlCommand.BASE_URL, cookieStrim);
                    CookieSyncManager.getInstance().sync();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 更新地址定位
     */
    public void updateLocation() {
        // Starts location updates through the shared UpdateLocationUtil; it is called only after a
        // successful login.
        UpdateLocationUtil locationUtil = sysApplication.getLocationUtil();
        locationUtil.initLocationService();
    }

    /**
     * 进入主页面
     */
    public void gotoMainActivity() {
        Intent intent = new Intent(this, FirstPageActivity.class);
        
        // Push extras are passed on only for a push launch, under the same keys they arrived with.
        if (launchType == 1) {
            intent.putExtra("app_launch_type", launchType);
            intent.putExtra("type", msgType);
            intent.putExtra("id", msgId);
            intent.putExtra("content", msgContent);
        }
        
        startActivity(intent);
        // finish removes the splash from the back stack, so Back does not return to it.
        finish();
    }

}
