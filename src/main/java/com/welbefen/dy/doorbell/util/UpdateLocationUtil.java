/*
 * Tries to get one Baidu location fix per attempt and posts its latitude and longitude for the
 * current account. initLocationService starts the client and a 30-second timer. Whichever comes
 * first, a usable fix in MyLocationListener or the timer's onFinish, stops the client and clears
 * IS_START. city and the latest BDLocation are static and shared by all callers, and getInstance
 * must run first because it sets the static sysApplication that the other methods read.
 */
package com.welbefen.dy.doorbell.util;

import android.os.CountDownTimer;

import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.City;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class UpdateLocationUtil {

    public static final String TAG = "UpdateLocationUtil";
    /**
     * 倒计时的间隔时间，单位ms
     */
    private static final int time = 1000;
    /**
     * 持续定位的最长时间，单位ms
     */
    private static final int DUR_TIME = 30000;

    /**
     * Reset to the default by every getInstance call, so a value from setCity lasts only until the
     * next getInstance.
     */
    private static City city;
    private static BDLocation bdLocation;
    private CountDownTimer myCountDownTimer;

    private static UpdateLocationUtil locationUtil = null;
    private LocationClient mLocationClient;
    private MyLocationListener mMyLocationListener;
    /**
     * True while the timeout timer runs; a fix or onFinish clears it.
     */
    private static boolean IS_START = false;
    static SysApplication sysApplication;

    private UpdateLocationUtil() {

    }

    public static UpdateLocationUtil getInstance(SysApplication sysapp) {
        if (locationUtil == null) {
            locationUtil = new UpdateLocationUtil();
        }
        sysApplication = sysapp;
        setDefaultCity();
        return locationUtil;
    }
    private static void setDefaultCity() {
        city = new City();
        city.setId(110100);
        city.setName("北京市");
    }

    public void initLocationService() {
        // The client and its options are built once; a later call that finds the client running
        // returns without touching the timer.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(sysApplication.getApplicationContext());
            mMyLocationListener = new MyLocationListener();
            mLocationClient.registerLocationListener(mMyLocationListener);
            LocationClientOption mOption = new LocationClientOption();
            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备

            mOption.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
            mOption.setIsNeedAddress(true);
            mOption.setTimeOut(10000);//定位超时时间，单位ms
            mLocationClient.setLocOption(mOption);
            Logger.D(TAG, "initLocationService<<init baidu location");
        } else {
            if (mLocationClient.isStarted()) {
                Logger.D(TAG, "initLocationService<<baidu location has started");
                return;
            }
        }
        mLocationClient.start();

        if (myCountDownTimer == null) {
            // onTick does nothing: with DUR_TIME 30000 and time 1000 there are 30 empty ticks, and
            // only onFinish acts.
            myCountDownTimer = new CountDownTimer(DUR_TIME, time) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (mLocationClient != null) {
                        if (mLocationClient.isStarted()) {
                            mLocationClient.stop();
                        }
                    }
                    cancel();
                    IS_START = false;
                }
            };
        } else {
            // A timer still running from an earlier call is not restarted, so the 30 seconds count
            // from that first start.
            if (IS_START) {
                return;
            }
        }
        myCountDownTimer.start();
        IS_START = true;
    }

    public void updateLocation() {
        Account account = sysApplication.getAccount();
        // Sends nothing until both an account and a fix exist, and the response is not inspected.
        if (account != null && bdLocation != null) {
            RequestParams params = new RequestParams();
            params.put("access_token", account.getToken());
            params.put("dyId", account.getAccount());
            params.put("latitude", bdLocation.getLatitude() + "");
            params.put("longitude", bdLocation.getLongitude() + "");
            sysApplication.getHttpClient().post(sysApplication.getUrlCommand().POST_UPDATE_LOCATION, params, new
                    AsyncHttpResponseHandler());
        }
    }

    private class MyLocationListener implements BDLocationListener {

        /**
         * Only GPS, network and cached results count as a fix; other result types are ignored, and
         * the client keeps running until the timer stops it.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            //Receive Location
            if (location.getLocType() == BDLocation.TypeGpsLocation ||
                    location.getLocType() == BDLocation.TypeNetWorkLocation ||
                    location.getLocType() == BDLocation.TypeCacheLocation) {
                setBdLocation(location);
                updateLocation();
                mLocationClient.stop();
                if (myCountDownTimer != null) {
                    if (IS_START) {
                        //Stop Location
                        myCountDownTimer.cancel();
                        IS_START = false;
                    }
                }
            }
        }

    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        // Although written through this, city is static, so the new value is seen by every caller.
        this.city = city;
    }

    public BDLocation getBdLocation() {
        return bdLocation;
    }

    public void setBdLocation(BDLocation bdLocation) {
        this.bdLocation = bdLocation;
    }
}
