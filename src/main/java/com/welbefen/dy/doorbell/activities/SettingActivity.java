/*
 * Settings screen that wires five rows to actions: an exit confirmation, the feedback and about
 * screens, a manual version check, and app sharing that awards points to a logged-in account. On
 * creation it runs an automatic check. That check reads the installed version from the application
 * object, asks the server for the latest version and only toggles the new-version marker. A manual
 * check sends the same request behind a wait dialog. When the server number is higher, it stores
 * the server's apk version and opens an update dialog, whose confirm leads to downloadApp to
 * install a downloaded file or start a download. Both modes share the versionCode and versionInfo
 * fields.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.VersionInfo;
import com.welbefen.dy.doorbell.util.BaiduShareUtil;
import com.welbefen.dy.doorbell.util.DownLoad;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.welbefen.dy.doorbell.util.SignOrShareUtil;
import com.welbefen.dy.doorbell.util.VersionUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.baidu.frontia.api.FrontiaSocialShareListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName SettingActivity
 * @Description 设置界面
 */
public class SettingActivity extends BaseActivity implements OnClickListener {

	private TextView tvCurrentVersion;
	private ImageView ivHasNewVersion;

	/**
	 * Refilled by getVersion on every checkAppUpdate call, so the server comparison always uses
	 * the value the application object reports at that moment.
	 */
	private String versionName;
	private int versionCode;

	/**
	 * Assigned only when the server answers with result 0; showUpdateAppDialog and downloadApp
	 * read it after a manual check found it non-null.
	 */
	private VersionInfo versionInfo;

	/**
	 * Automatic mode stays silent apart from the marker and label; manual mode shows toasts, the
	 * wait dialog and the update dialog.
	 */
	private static final int AUTO_CHECK_APP_UPDATE = 0; // 自动检测更新
	private static final int CLICK_CHECK_APP_UPDATE = 1; // 手动检测更新
	
	protected static final String TAG = "SettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site);
		initTopButton(R.string.setting_title, R.drawable.left_back, 0);
		initView();
	}

	private void initView() {
		findViewById(R.id.layout_share_app).setOnClickListener(this);
		findViewById(R.id.layout_feedback).setOnClickListener(this);
		findViewById(R.id.layout_about_app).setOnClickListener(this);
		findViewById(R.id.layout_version).setOnClickListener(this);
		findViewById(R.id.btn_user_exit).setOnClickListener(this);
		
		tvCurrentVersion = (TextView) findViewById(R.id.tv_current_version);
		ivHasNewVersion = (ImageView) findViewById(R.id.iv_has_new_version);

		// Runs after both views are looked up, because the check writes tvCurrentVersion at once
		// and ivHasNewVersion when the response arrives.
		checkAppUpdate(AUTO_CHECK_APP_UPDATE);
	}

	@Override
	public void onClick(View v) {
		// A click judged a fast repeat is dropped, so a double tap cannot open two screens or
		// stack two dialogs.
		if (ItemClickUtils.isFastDoubleClick()) {
			return;
		}
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_user_exit:
			//退出应用
			customDialog = new CustomDialog(SettingActivity.this);
			customDialog.setTitle("温馨提示");
			customDialog.setMessage("您确定要退出门铃助手？");
			customDialog.setPositiveButton("退出", new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					sysApplication.exit();
				}
			});
			customDialog.setNegativeButton("取消", new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});
			customDialog.show();
			break;
		case R.id.layout_feedback:
			// 意见反馈
			intent = new Intent(SettingActivity.this, FeedBackActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.layout_version:
			// 版本检测
			if (NetStateUtil.getNetType(SettingActivity.this).getConnType() == 0) {
				CustomToast.showToast(SettingActivity.this, "请先开启网络!");
			} else {
				checkAppUpdate(CLICK_CHECK_APP_UPDATE);
			}
			break;
		case R.id.layout_share_app:
			if (NetStateUtil.getNetType(SettingActivity.this).getConnType() == 0) {
				CustomToast.showToast(SettingActivity.this, "请先开启网络!");
			} else {
				// Points are requested only after a successful share and only while an account is
				// logged in; failure and cancel just show a toast.
				BaiduShareUtil.showShareApp(SettingActivity.this,
						new FrontiaSocialShareListener() {

							@Override
							public void onSuccess() {
								CustomToast.showToast(SettingActivity.this,
										"分享成功!");
								if (sysApplication.isAccountLogin()) {
									integralAdd(SignOrShareUtil.TYPE_SHARE_APP);
								}
							}

							@Override
							public void onFailure(int errCode, String errMsg) {
								CustomToast.showToast(SettingActivity.this,
										"分享失败!");
								Logger.E("frontia", "showShareApp<<FrontiaSocialShareListener<<onFailure<<errCode:"+errCode+" errMsg:"+errMsg);
							}

							@Override
							public void onCancel() {
								CustomToast.showToast(SettingActivity.this,
										"取消分享!");
							}
						});
			}
			break;
		case R.id.layout_about_app:
			//关于应用
			
			intent = new Intent(SettingActivity.this, AboutClientActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;

		}
	}

	/**
	 * Copies the name for display and the numeric code for comparison with the server's version
	 * number.
	 */
	private void getVersion() {
		// 获取版本名称和版本号（内部识别号）
		versionName = sysApplication.getVersionName();
		versionCode = sysApplication.getVersionCode();
	}

	/**
	 * 积分增加-签到或分享
	 * 
	 * @param type
	 *            int 积分增加的类型，包括签到和分享app
	 */
	protected void integralAdd(int type) {
		// Points need their own network test because the share callback may arrive after the
		// connection changed.
		if (NetStateUtil.getNetType(SettingActivity.this).getConnType() == 0) {
			CustomToast.showToast(SettingActivity.this, "请先开启网络!");
		} else {
			SignOrShareUtil.signOrShare(sysApplication, type,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, String content) {
							super.onSuccess(statusCode, content);
							// A status other than 200, or a result other than 0, ends silently
							// with no toast.
							if(statusCode == 200){
								try {
									JSONObject jsonObject = new JSONObject(content);
									if (jsonObject.getInt("result") == 0) {
										int score = jsonObject.getJSONObject(
												"data").getInt("score");
										// Example: a stored score of 120 and a returned score of 5
										// give 125 locally, then the bonus toast shows 5; a
										// returned 0 changes nothing.
										if (score != 0) {
											sysApplication.getAccount()
													.setScore(
															sysApplication
																	.getAccount()
																	.getScore()
																	+ score);
											CustomToast.showPlusBonusToast(SettingActivity.this, score);
										}
									}
								} catch (JSONException e) {	
									Logger.W(TAG, "integralAdd<<signOrShare<<JSONException<<"+e.getMessage());
									CustomToast.showToast(SettingActivity.this, "系统出错");
								} 
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							CustomToast.showToast(SettingActivity.this, "网络异常");
							Logger.E(TAG, "integralAdd<<signOrShare<<error:"+error.getMessage());
						}
					});
		}
		
	}
	
	
	
	/**
	 * 检测APP的版本,如需更新，则进行更新的操作
	 * @param wayOfCheck
	 * 		0：int 自动检测更新
	 * 		1：int 手动检测更新
	 */
	private void checkAppUpdate(int wayOfCheck){
		getVersion(); // 获取当前软件的版本
		
		switch(wayOfCheck){
		case AUTO_CHECK_APP_UPDATE: 
			//自动检测更新
			if (versionCode > 0) {
				tvCurrentVersion.setText(versionName);
				getServiceVersion(AUTO_CHECK_APP_UPDATE);
			} else {
				tvCurrentVersion.setText("获取当前版本号失败");
			}
			break;
		case CLICK_CHECK_APP_UPDATE: 
			//手动检测更新
			if(NetStateUtil.getNetType(SettingActivity.this).getConnType() == 0){
				CustomToast.showToast(SettingActivity.this, "无可用网络,请先连接网络！");
			}else{
				getServiceVersion(CLICK_CHECK_APP_UPDATE);
			}
			break;
		}
		
		
	}

	private void getServiceVersion(final int wayOfCheck) {
		// 获取系统最新版本信息
		if(wayOfCheck == CLICK_CHECK_APP_UPDATE){
			if(!(waitDialog ==null)){
				// 显示加载框
				waitDialog.show("正在校验版本信息");
			}
		}
		VersionUtil.reqestAppVersion(sysApplication,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject response = new JSONObject(content);
							// A non-zero result is ignored without any message, even in manual
							// mode.
							if (response.getInt("result") == 0) {
								Gson gson = new Gson();
								// The "data" member is read as a string and parsed by Gson into
								// VersionInfo, so the server must send it in a form Gson can map.
								versionInfo = gson
										.fromJson(response.getString("data"),
												new TypeToken<VersionInfo>() {
												}.getType());
								
								switch(wayOfCheck){
								case AUTO_CHECK_APP_UPDATE:
									//自动检测，则显示"有新版本"的标识
									if (versionInfo != null
											&& versionInfo.getVersionNum() > versionCode) {
										ivHasNewVersion.setVisibility(View.VISIBLE);
									}else{
										ivHasNewVersion.setVisibility(View.GONE);
									}
									break;
								case CLICK_CHECK_APP_UPDATE:
									if (versionInfo != null
											&& versionInfo.getVersionNum() > versionCode) {
										//手动检测，需要更新，则弹出个对话框
										ivHasNewVersion.setVisibility(View.VISIBLE);
										// getVersionNum drives the comparison, while
										// getApkVersionNum is what gets saved and what the dialog
										// shows as the new version.
										VersionUtil
												.saveApkVersionNum2SharedPre(sysApplication,
														versionInfo.getApkVersionNum());
										// 弹出对话框(有新版本需要更新)
										showUpdateAppDialog();
									}else{
										ivHasNewVersion.setVisibility(View.GONE);
										CustomToast.showToast(SettingActivity.this, "当前版本已是最新版本");
									}
									break;
								}
								
								
							}
						} catch (Exception e) {
							// Any exception here, from JSON parsing or from reading the parsed
							// object, is logged; only manual mode also tells the user.
							if(wayOfCheck == CLICK_CHECK_APP_UPDATE){
								CustomToast.showToast(SettingActivity.this, "获取服务端版本失败,系统异常");
							}
							Logger.E(TAG, "getServiceVersion<<onSuccess<<Exception :"+e.getLocalizedMessage());
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						if(wayOfCheck == CLICK_CHECK_APP_UPDATE){
							CustomToast.showToast(SettingActivity.this, "获取服务端版本失败,网络链接超时");
						}
						Logger.E(TAG, "getServiceVersion<<onFailure<<error:"+error.getLocalizedMessage());
						super.onFailure(error, content);
					}
					
					@Override
					protected void sendFinishMessage() {
						if (waitDialog != null && waitDialog.isShowing()) {
							waitDialog.dismiss();
						}
						super.sendFinishMessage();
					}
				});
	}

	private void downloadApp() {
		try {
			// IS_DOWNLOADED, APK_SHA1 and APK_PATH are static values on VersionUtil; when the flag
			// is set, the stored file is installed against the stored hash instead of downloading
			// again.
			if (VersionUtil.IS_DOWNLOADED) {
				// 安装已下载的安装文件
				new DownLoad.InstallDownloadedApkTask(SettingActivity.this,
						VersionUtil.APK_SHA1)
						.execute(VersionUtil.APK_PATH);
			} else {
				// 下载安装文件
				String fileUrl = versionInfo.getFileUrl();
				// An empty or null URL from the server stops the update with a toast instead of
				// starting a download.
				if (TextUtils.isEmpty(fileUrl)) {
					//获取到的服务端的下载地址异常
					CustomToast.showToast(SettingActivity.this, "获取服务端下载地址失败");	
					Logger.E(TAG, "downloadApp<<The fileUrl is null or empty");
				} else {
					DownLoad downLoad = new DownLoad();
					downLoad.startDownLoad(fileUrl, SettingActivity.this);
				}
			}
		} catch (Exception e) {
			//下载过程遇到异常
			CustomToast.showToast(SettingActivity.this, "版本更新下载失败,系统异常");
			Logger.E(TAG, "downloadApp<<Exception:"+e.getLocalizedMessage());
		}

	}

	private void showUpdateAppDialog() {
		customDialog = new CustomDialog(SettingActivity.this);
		customDialog.setTitle("检测到新版本");
		// The old name comes from the application object and the new one from the server's apk
		// version string.
		customDialog.setMessage("是否从旧版本（"+sysApplication.getVersionName()+"）升级到新版本（"+versionInfo.getApkVersionNum()+"）？");
		customDialog.setPositiveButton("立即更新", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				// Type 1 downloads at once; any other non-zero type asks again because the
				// connection is not WIFI; type 0 does nothing after the dialog closes.
				if (NetStateUtil.getNetType(SettingActivity.this)
						.getConnType() == 1) {
					downloadApp();
				} else if (NetStateUtil
						.getNetType(SettingActivity.this).getConnType() != 0) {
					// A local final dialog is used so its listeners can dismiss it without
					// replacing the customDialog field that the outer dialog already uses.
					final CustomDialog dialog1 = new CustomDialog(
							SettingActivity.this);
					dialog1.setCanceledOnTouchOutside(true);
					dialog1.setTitle("温馨提示");
					dialog1.setMessage("非WIFI网络连接，是否继续更新？");
					dialog1.setPositiveButton(
							"确定", new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog1.dismiss();
									downloadApp();
								}
							});
					dialog1.setNegativeButton("取消", new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog1.dismiss();
						}
					});
					dialog1.show();
				}
			}
		});
		customDialog.setNegativeButton("稍后更新", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}

}
