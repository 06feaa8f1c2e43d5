/*
 * Collects house numbers from approved, bell-enabled houses and stores them through CommonUtils.
 * It then sets debug mode from the application's URL command and starts KeepAliveService with the
 * stored house number and sequence number. stopConn asks the service to stop. logoutConn only sets
 * the disable flag.
 */
package com.welbefen.dy.doorbell.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbefen.callplug.activity.utlis.CommonUtils;
import com.welbefen.callplug.service.KeepAliveService;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.House;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 门铃呼叫工具类
 */
public class DoorBellCallUtil {

	private static String TAG = "DoorBellCallUtil";

	/**
	 * 开启连接
	 */
	public static void startConn(Context context, List<House> sites) {

		// A null or empty list returns at once, so nothing is stored and the service is not
		// started.
		if(sites == null || sites.size() == 0) {
			return;
		}

		SysApplication application = (SysApplication) context.getApplicationContext();

		// This is null when no house passes the filter. It is empty when houses pass but none has
		// a four-character build number. Both cases stop here.
		String[] houseNos = getHouseNos(context, sites);
		if(houseNos == null || houseNos.length <= 0) {
			//如果房号为空或者null,直接返回
			return;
		}
		//设置房号
		CommonUtils.setHouseNo(application, houseNos);

		//设置debug状态
		if(application.getUrlCommand().DOORBELL_IS_DEBUG) {
			// The second argument is false in both branches. Only the flag and the URL change with
			// DOORBELL_IS_DEBUG.
			CommonUtils.setDebugMode(application, false, true,
					application.getUrlCommand().DOORBELL_DEBUG_URL);
		} else {
			CommonUtils.setDebugMode(application, false, false, "");
		}

		//启动service
		KeepAliveService.actionStartRequestServer(application, CommonUtils.getHouseNo(application),
				CommonUtils.getSeqNo(application));
	}

	/**
	 * 拼装获取房号
	 */
	private static String[] getHouseNos(Context context, List<House> sites) {
		List<House> tmpList = new ArrayList<House>();
		List<String> houseNoList = new ArrayList<String>();

		SharedPreferences prefs = context.getSharedPreferences("doorbell_preference_file", Context.MODE_PRIVATE);
		//获取房间号
		for (House site : sites) {
			// The preference defaults to true, so a house with no stored key is included. Only an
			// explicit false excludes it.
			if(site.getStatus() == House.STATE_APPROVED &&
					prefs.getBoolean("bell_site_" + site.getHouseId(), true)) {
				tmpList.add(site);
			}
		}
		if(tmpList.size() == 0) {
			return null;
		}

		for (int i = 0; i < tmpList.size(); i++) {
			// Only build numbers whose text is exactly four characters are kept. For community 7,
			// build 1203, house code 502 and level 2, the entry is "71203502,2". Build 12 would be
			// skipped.
			if (("" + tmpList.get(i).getBuildNum()).length() == 4) {
				String tmp = "" + tmpList.get(i).getCommunityNum() + tmpList.get(i).getBuildNum()
						+ tmpList.get(i).getHouseCode() + "," + tmpList.get(i).getAuthLevel();
				houseNoList.add(tmp);
			}
		}
		return houseNoList.toArray(new String[houseNoList.size()]);
	}

	public static void stopConn(Context context) {
		KeepAliveService.actionStopRequestServer(context.getApplicationContext());
	}

	public static void logoutConn(Context context) {
		CommonUtils.setDisableService(context.getApplicationContext(), true);
	}
}
