package com.welbefen.dy.doorbell.application;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.loopj.android.http.AsyncHttpClient;
import com.welbefen.dy.doorbell.activities.BaseActivity;
import com.welbefen.dy.doorbell.dao.SQLiteHelper;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.PaymentConfigUtil;
import com.welbefen.dy.doorbell.util.UpdateLocationUtil;
import com.welbefen.dy.doorbell.util.UrlCommand;
import com.welbefen.dy.doorbell.util.UrlFormal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用全局对象：服务器地址、数据库、网络客户端、配置文件、登录帐号等在onCreate中初始化一次
 */
public class SysApplication extends Application {
    private static final String TAG = "SysApplication";

    // 配置文件名，DoorBellCallUtil也读这个文件
    public static final String PREFERENCE_FILE = "doorbell_preference_file";
    // 系统属性：主服务器地址（如 http://127.0.0.1:8080），设置后代替代码中的正式环境地址
    public static final String PROP_BACKEND = "welbefen.backend";
    // 系统属性：备用服务器地址，未设置时与主服务器相同
    public static final String PROP_BACKEND_STANDBY = "welbefen.backend.standby";
    private static final String NOTIFY_PATH = "/notify";

    // 未读消息：消息类别 -> 消息id列表
    public static Map<Integer, List<String>> newMsgMap = new HashMap<>();

    private UrlCommand urlCommand;
    private AsyncHttpClient httpClient;
    private SharedPreferences sharedPreferences;
    private final List<Activity> activityList = new CopyOnWriteArrayList<>();
    private UpdateLocationUtil locationUtil;
    private PaymentConfigUtil paymentConfigUtil;
    private Account account;
    private int versionCode;
    private String versionName;

    @Override
    public void onCreate() {
        super.onCreate();
        initUrl();
        SQLiteHelper.init(this);
        httpClient = new AsyncHttpClient();
        sharedPreferences = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        locationUtil = UpdateLocationUtil.getInstance(this);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.E(TAG, "onCreate<<getPackageInfo<<" + e.getMessage());
        }
        // 报警值守中心地址：系统属性welbefen.alarm(如http://127.0.0.1:8091)可指向本机替身
        com.welbefen.alarm.model.WebPostRequest.setServer(System.getProperty("welbefen.alarm"));
    }

    // 设置服务器地址：正式环境，系统属性可指向本机服务
    private void initUrl() {
        String backend = System.getProperty(PROP_BACKEND);
        String standby = System.getProperty(PROP_BACKEND_STANDBY, backend);
        if (backend != null) {
            UrlFormal.BASE_MAIN_URL = backend;
        }
        if (standby != null) {
            UrlFormal.BASE_STANDBY_URL = standby;
        }
        urlCommand = UrlCommand.getInstance();
        if (urlCommand.BASE_URL != null) {
            return; // setUrl会在原路径前加地址，只能调用一次
        }
        urlCommand.setUrl(UrlCommand.URL_TYPE_FORMAL);
        if (backend != null) {
            urlCommand.NOTIFY_URL = backend + NOTIFY_PATH;
            urlCommand.VIDEO_APP_INTRUDUCE_URL = backend + "/video/guard.mp4";
            urlCommand.VIDEO_PPROTECT_GUARD_INTRUDUCE_URL = backend + "/video/bodyguard.mp4";
            urlCommand.VIDEO_SOS_GUARD_INTRUDUCE_URL = backend + "/video/emergency.mp4";
        }
    }

    public UrlCommand getUrlCommand() {
        return urlCommand;
    }

    public AsyncHttpClient getHttpClient() {
        return httpClient;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public UpdateLocationUtil getLocationUtil() {
        return locationUtil;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public boolean isAccountLogin() {
        return account != null;
    }

    public PaymentConfigUtil getPaymentConfigUtil() {
        return paymentConfigUtil;
    }

    public void setPaymentConfigUtil(PaymentConfigUtil paymentConfigUtil) {
        this.paymentConfigUtil = paymentConfigUtil;
    }

    // 登记界面，已销毁的界面同时移出列表
    public void registerActivity(BaseActivity activity) {
        for (Activity act : activityList) {
            if (act.isDestroyed()) {
                activityList.remove(act);
            }
        }
        activityList.add(activity);
    }

    public List<Activity> getActivityList() {
        return activityList;
    }

    // 退出应用：关闭所有界面
    public void exit() {
        for (Activity act : activityList) {
            act.finish();
        }
        activityList.clear();
    }
}
