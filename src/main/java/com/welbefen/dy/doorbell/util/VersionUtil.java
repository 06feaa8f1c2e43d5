/*
 * Posts a version-check request that carries the installed version code and a distribution-channel
 * code. The channel code comes from the manifest meta-data entry "BaiduMobAd_CHANNEL", matched
 * against the productTypes name table, with ANJUBAO_DOORBELL_APP_CODE as the fallback.
 * saveApkVersionNum2SharedPre compares a newly reported version name with the stored one. It
 * records that result in the static APK_PATH, APK_SHA1 and IS_DOWNLOADED fields, which other code
 * reads.
 */
package com.welbefen.dy.doorbell.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.welbefen.dy.doorbell.application.SysApplication;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

public class VersionUtil {
	public static final String VERSION_NUM = "versionNum";
	public static final String VERSION_NAME = "versionName";

	/**
	 * Fallback channel code when the meta-data is missing or matches no table name; it is also the
	 * code of one table row.
	 */
	public static final String ANJUBAO_DOORBELL_APP_CODE = "4017";

	public static final String GET_VERSION_FAIRLY = "获取当前版本号失败";
	/**
	 * APK_PATH, APK_SHA1 and IS_DOWNLOADED are shared static state, written only by
	 * saveApkVersionNum2SharedPre.
	 */
	public static String APK_PATH;
	public static String APK_SHA1;
	public static boolean IS_DOWNLOADED = false;
	/**
	 * Sends the request to POST_VERSION_CHECK, so UrlCommand.setUrl must already have run or only
	 * the bare relative path is used.
	 */
	public static void reqestAppVersion(SysApplication sysApplication, AsyncHttpResponseHandler asyncHttpResponseHandler){
		RequestParams params = new RequestParams();
		params.put(VERSION_NUM, sysApplication.getVersionCode()+"");
		params.put("productType",getProductType(sysApplication));
		sysApplication.getHttpClient().post(sysApplication.getUrlCommand().POST_VERSION_CHECK, params, asyncHttpResponseHandler);
	}

	/**
	 * Pairs of channel name and code, searched in order with case-insensitive matching and the
	 * first match winning; names must match exactly apart from case, including the leading space
	 * in " UC市场".
	 */
	public static String[][] productTypes = { { "fir", "4" },
			{ "豌豆荚", "4001" }, { "91", "4002" }, { "360", "4003" }, { "小米", "4004" }, { "魅族", "4005" }, { "优亿市场", "4006" },
			{ "木蚂蚁", "4007" }, { "机锋市场", "4008" }, { "应用汇", "4009" }, { "联想", "4010" }, { "搜狗", "4011" }, { "oppo", "4012" },
			{ "N多", "4013" }, { "淘宝手机助手", "4014" }, { "金立", "4015" }, { "华为应用市场", "4016" }, { "安居宝网站", "4017" },
			{ "安居宝微信公众号", "4018" },{ "应用宝", "4019" },{ "怡乐苑", "4020" },{ "中远小区", "4021" },{ "普通小区", "4022" },{ "公寓小区", "4023" },{ "百度助手", "4024" },{ "安卓助手", "4025" },{ " UC市场", "4026" },{ "小渠道", "4027" }};

	/**
	 * A missing meta-data entry throws from getMetaDataValue; the catch leaves metaDataValue null,
	 * equalsIgnoreCase(null) is false for every row, and the fallback code is returned.
	 */
	private static String getProductType(SysApplication sysApplication){
		String productType = ANJUBAO_DOORBELL_APP_CODE;
		String  metaDataValue = null;
		try {
			metaDataValue = getMetaDataValue("BaiduMobAd_CHANNEL",sysApplication);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < productTypes.length; i++) {
			if (productTypes[i][0].equalsIgnoreCase(metaDataValue)) {
				productType = productTypes[i][1];
				break;
			}
		}
		return  productType;
	}

	/**
	 * Returns true and stores the new name when the stored name is empty or differs; returns false
	 * when they are equal, after reloading the cached APK path and hash.
	 */
	public static boolean saveApkVersionNum2SharedPre(SysApplication sysApplication,String newVersionName){
		boolean isNewVersion=false;
		SharedPreferences sharedPreferences = sysApplication.getSharedPreferences();
		String oldVersionName = sharedPreferences.getString(VERSION_NAME, "");
		//版本名不同时为新版本,保存版本名
		if(!TextUtils.isEmpty(oldVersionName)&&oldVersionName.equals(newVersionName)){//取本地的sha码
			APK_PATH = sharedPreferences.getString("new_apk_path",null);
			APK_SHA1 = sharedPreferences.getString("file_sha1", null);
			// The download counts as complete only when a path is stored, that file exists and a
			// hash is stored that is not the string "0".
			if(APK_PATH != null&&new File(APK_PATH).exists()&&APK_SHA1!=null&&!APK_SHA1.equals("0")){//本地apk存在且有sha码
				IS_DOWNLOADED = true;
			}else{
				IS_DOWNLOADED =false;
			}
		}else{
			SharedPreferences.Editor sharedPreferenceseditor = sharedPreferences.edit();
			sharedPreferenceseditor.putString(VERSION_NAME, newVersionName);
			// commit writes synchronously, so the new name is on disk before this method returns.
			sharedPreferenceseditor.commit();
			IS_DOWNLOADED =false;
			isNewVersion=true;
		}
		return isNewVersion;
	}

	/**
	 * Returns the meta-data value as a string, and throws RuntimeException when the package cannot
	 * be found or the key has no value.
	 */
	private static String getMetaDataValue(String name,Context context) {
		Object value = null;
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null) {
				value = applicationInfo.metaData.get(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not read the name in the manifest file.", e);
		}
		if (value == null) {
			throw new RuntimeException("The name '" + name + "' is not defined in the manifest file's meta data.");
		}
		return value == null?"":value.toString();
	}
}
