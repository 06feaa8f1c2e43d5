/*
 * Gates the emergency help and personal bodyguard screens on the account's paid balance.
 * siteSeekHelpOrPersonalProtect first copies the padded account name and the activation flags into
 * AlarmMsg's static fields. openSeekHelpOrPersonalProtect then reads those flags and fetches the
 * user's bills over HTTP. It either starts the matching alarm activity or, through the shared
 * handler, shows a recharge dialog that leads to RechargeActivity. checkPhoneDialog offers a
 * separate prompt for phone binding.
 */
package com.welbefen.dy.doorbell.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.welbefen.alarm.model.AlarmMsg;
import com.welbefen.dy.doorbell.activities.RechargeActivity;
import com.welbefen.dy.doorbell.activities.VerificaPhoneActivity;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.WaitDialog;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.BillInfo;
import com.welbefen.dy.doorbell.modle.PaymentConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

public class AlarmUtil {

	protected static final String TAG = "AlarmUtil";
	
	public static final int OPEN_SEEK_HELP = 1;

	public static final int OPEN_PERSONAL_PROTECT = 2;

	/**
	 * Created when the class initializes, so it posts to the looper of whichever thread first
	 * loads AlarmUtil.
	 */
	public static final Handler handler = new Handler();
	
	/**
	 * Flags are only ever set to true here, never cleared, so an earlier true stays in AlarmMsg.
	 * This must run before openSeekHelpOrPersonalProtect, which reads these fields.
	 */
	public static void siteSeekHelpOrPersonalProtect(Account user) {
		AlarmMsg.username = getUserName(user.getAccount());
		if (user.getIsActivityBodyguard() == 1) {
			AlarmMsg.isOpenPersonalProtect = true;
		}
		if (user.getIsActivityEmergencyHelp() == 1) {
			AlarmMsg.isOpenSeekHelp = true;
		}
	}
	
	// 账号左侧补0至11位
	private static String getUserName(String id) {
		// A null id, or one of 11 or more characters, comes back unchanged. Otherwise zeros are
		// prepended one at a time, e.g. "1234" needs 7 and becomes "00000001234".
		if (id != null && id.length() < 11) {
			int length = 11 - id.length();
			for (int i = 0; i < length; i++) {
				id = "0" + id;
			}
		}
		return id;
	}
	
	public static void openSeekHelpOrPersonalProtect(final Activity activity, final int type, final WaitDialog waitDialog) {
		final SysApplication sysApplication = (SysApplication) activity.getApplication();
		// A feature not flagged open ends here with no request, cancelling the wait dialog if it
		// is showing. A type other than the two constants skips both checks and still sends the
		// request, but no branch below acts on it.
		if (type == OPEN_SEEK_HELP) {
			if (!AlarmMsg.isOpenSeekHelp) {
				if (waitDialog.isShowing()) {
					waitDialog.cancel();
				}
				return;
			}
		} else if (type == OPEN_PERSONAL_PROTECT) {
			if (!AlarmMsg.isOpenPersonalProtect) {
				if (waitDialog.isShowing()) {
					waitDialog.cancel();
				}
				return;
			}
		}
		
		// The query uses the logged-in account from SysApplication, not the padded
		// AlarmMsg.username.
		final String url = String.format(sysApplication.getUrlCommand().GET_MY_COST_FEE, sysApplication.getAccount().getAccount());
		sysApplication.getHttpClient().get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					JSONObject obj = new JSONObject(content);
					// Any result other than 0 shows the server's message field as a toast.
					if (obj.getInt("result") == 0) {
						List<BillInfo> listData = new Gson().fromJson(obj.optString("data", ""), new TypeToken<List<BillInfo>>() {
						}.getType());
						if (listData != null && listData.size() != 0) {
							if (type == OPEN_SEEK_HELP) {
								if (AlarmMsg.isOpenSeekHelp) {
									BillInfo temp;
									// Only the first bill with type 1 decides: it either opens the
									// help screen or shows the recharge dialog, and returns in
									// both cases. If no bill has type 1, nothing is shown beyond
									// the wait dialog being dismissed. A null type or timesLength
									// throws on unboxing and ends in the generic error toast.
									for (BillInfo billInfo : listData) {
										temp = billInfo;
										if (billInfo.getType() == 1) {
											// Help needs remaining uses above 0 and a non-null
											// positive dueDay, e.g. timesLength 3 with dueDay 0
											// still leads to the recharge dialog.
											if (temp.getTimesLength() > 0 && temp.getDueDay() != null && temp.getDueDay() > 0) {
												// 启动紧急求助
												Intent intent = new Intent();
												intent.setClassName(sysApplication,
														"com.welbefen.alarm.activity.SeekHelpAct");
												intent.putExtra("username", AlarmMsg.username);
												activity.startActivity(intent);
												// Returning inside try still runs the finally block,
												// so the wait dialog is dismissed on every path
												// through onSuccess.
												return;
											} else {
												// The dialog is built on the class handler's looper
												// rather than directly inside this callback.
												handler.post(new Runnable() {
													@Override
													public void run() {
														showRushDialog(activity, type);
													}
												});
												return;
											}
										}
									}
								}
							} else if (type == OPEN_PERSONAL_PROTECT) {
								if (AlarmMsg.isOpenPersonalProtect) {
									BillInfo temp;
									for (BillInfo billInfo : listData) {
										temp = billInfo;
										if (billInfo.getType() == 2) {
											// The bodyguard check looks only at remaining time
											// above 0 and ignores dueDay, unlike the help branch.
											if (temp.getTimesLength() > 0) {
												// 启动个人保镖
												Intent intent = new Intent();
												intent.setClassName(sysApplication,
														"com.welbefen.alarm.activity.PProtectAct");
												intent.putExtra("username", AlarmMsg.username);
												activity.startActivity(intent);
												return;
											} else {
												handler.post(new Runnable() {
													@Override
													public void run() {
														showRushDialog(activity, type);
													}
												});
												return;
											}
										}
									}
								}
							}
						} else {
							CustomToast.showToast(activity, "未获取到余额数据，请重试");
						}
					} else {
						CustomToast.showToast(activity, obj.getString("message"));
					}
				} catch (Exception e) {
					// JSON errors and unboxing failures alike end here with one generic message.
					Logger.I(TAG, "<<openSeekHelpOrPersonalProtect<<onSuccess()<<JSONException<<" + e.getMessage());
					CustomToast.showToast(activity, "系统出错");
				} finally {
					waitDialog.dismiss();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				waitDialog.dismiss();
				Logger.E(TAG, "openSeekHelpOrPersonalProtect<<<onFailure()<<" + error.getMessage() + ":" + content);
				CustomToast.showToast(activity, "网络异常");
			}
		});
	}
	
	/**
	 * The message and the recharge_type extra both follow type: OPEN_SEEK_HELP maps to
	 * PRODUCT_TYPE_SOS, and OPEN_PERSONAL_PROTECT maps to PRODUCT_TYPE_PROTECT. Any other type
	 * gives a dialog with no message and an intent without that extra.
	 */
	protected static void showRushDialog(final Context context, final int type) {
		final CustomDialog customDialog = new CustomDialog(context);
		customDialog.setTitle("温馨提示");
		if (type == AlarmUtil.OPEN_SEEK_HELP) {
			customDialog.setMessage("一呼百应剩余次数为0或者已过有效时间，马上充值？");
		} else if (type == AlarmUtil.OPEN_PERSONAL_PROTECT) {
			customDialog.setMessage("个人保镖剩余时间为0分钟，马上充值？");
		}
		customDialog.setPositiveButton("充值", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				Intent intent = new Intent(context, RechargeActivity.class);
				if (type == AlarmUtil.OPEN_SEEK_HELP) {
					intent.putExtra("recharge_type", PaymentConfig.PRODUCT_TYPE_SOS);
				} else if (type == AlarmUtil.OPEN_PERSONAL_PROTECT) {
					intent.putExtra("recharge_type", PaymentConfig.PRODUCT_TYPE_PROTECT);
				}
				context.startActivity(intent);
			}
		});
		customDialog.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				
			}
		});
		customDialog.show();
	}
	
	/**
	 * Asks the user to bind a phone and opens VerificaPhoneActivity on confirm; cancel only closes
	 * the dialog.
	 */
	protected static void checkPhoneDialog(final Context context) {
		final CustomDialog customDialog = new CustomDialog(context);
		customDialog.setTitle("温馨提示");
		customDialog.setMessage("您还未绑定手机，是否绑定手机？");
		customDialog.setPositiveButton("绑定手机", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				Intent intent = new Intent(context, VerificaPhoneActivity.class);
				context.startActivity(intent);
			}
		});
		customDialog.setNegativeButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}
}
