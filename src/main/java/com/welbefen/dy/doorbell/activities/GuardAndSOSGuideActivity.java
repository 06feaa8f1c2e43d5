/*
 * Guides the user through activating one of two services, chosen by the "type" extra: FLAG_SOS,
 * the default, or FLAG_GUARD. onCreate reads the type and sets the title, initViews fills the
 * agreement link, image and intro text for that type, and setListener routes clicks to onClick.
 * Tapping the intro area plays a video after a network check. Tapping activate needs login, a
 * ticked agreement and a connection, and then callActivateGuardApi posts the type and the last
 * known location. On result 0 the matching account flag and any bonus score are stored and
 * ActivateSuccessActivity opens; every other outcome ends in a toast.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.util.AlarmUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.baidu.location.BDLocation;

import org.json.JSONObject;

public class GuardAndSOSGuideActivity extends BaseActivity implements View.OnClickListener {
	
	// 静态值
	public static final String TYPE = "type";
	/**
	 * These values are also sent to the server as the "type" parameter and passed on to
	 * ActivateSuccessActivity.
	 */
	public static final int FLAG_SOS = 1;
	public static final int FLAG_GUARD = 2;
	private static final String TAG = "GuardAndSOSGuideActivity";
	
	private int type;                   // 标示 类型  SOS= 1,   GUARD = 2
	private Button btnActivate = null;  // 激活按钮
	private TextView tvAgreement = null;      // 《协议》
	private CheckBox cbAgreement = null; // 是否同意协议
	private ImageView playImg;
	
	private Context mContext;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_guide);
        mContext = this;
        // Any value other than FLAG_GUARD gets the SOS title and texts, but the video and
        // agreement clicks handle only 1 and 2.
        type = getIntent().getIntExtra(TYPE, FLAG_SOS);
        if (type == FLAG_GUARD) {
			initTopButton(R.string.intruduction_act_guard, R.drawable.left_back, 0);
		} else {
			initTopButton(R.string.intruduction_act_sos, R.drawable.left_back, 0);
		}
        initViews();
        // Must follow initViews, because tvAgreement and btnActivate are null until they are
        // looked up.
        setListener();
	}

	@Override protected void onResume() {
		super.onResume();
	}

	private void setListener() {
		tvAgreement.setOnClickListener(this);
		btnActivate.setOnClickListener(this);
	}

	/**
	 * 初始化视图
	 * 
	 * */
	private void initViews() {

		playImg = (ImageView) findViewById(R.id.img_video);
		btnActivate = (Button) findViewById(R.id.btn_activate);
		cbAgreement = (CheckBox) findViewById(R.id.checkbox_agreement);
		tvAgreement = (TextView) findViewById(R.id.tv_agreement);
		SpannableString spanString;
		if (type == FLAG_GUARD) {
			spanString = new SpannableString(getResources().getString(R.string.activity_about_mybodyguard));
			playImg.setImageResource(R.drawable.img3);
		} else {
			spanString = new SpannableString(getResources().getString(R.string.activity_about_emergency));
			playImg.setImageResource(R.drawable.img2);
		}
		UnderlineSpan span = new UnderlineSpan();
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.font_blue));
		// Both spans cover the whole string. Text appended later at either edge does not inherit
		// them.
		spanString.setSpan(span, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(colorSpan, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// append keeps any text the layout already has, and only the appended part is underlined
		// and blue.
		tvAgreement.append(spanString);

		findViewById(R.id.intruduction_view).setOnClickListener(this);
		final TextView tvContent = (TextView) findViewById(R.id.intruduction_tv_content);
		if (type == FLAG_GUARD) {
			tvContent.append(getResources().getString(R.string.intruduction_guard));
		} else {
			tvContent.append(getResources().getString(R.string.intruduction_sos));
		}
	}

	/**
	 * 后退键退出
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press finishes the screen, not key repeats from holding the key; super
		// still receives the event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			// 播放视频教程 点击视频区域
			case R.id.intruduction_view:
				if (type == FLAG_SOS) {
					showPlayDialog(urlCommand.VIDEO_SOS_GUARD_INTRUDUCE_URL);
				} else if (type == FLAG_GUARD) {
					showPlayDialog(urlCommand.VIDEO_PPROTECT_GUARD_INTRUDUCE_URL);
				}
				break;
			// 点击激活
			case R.id.btn_activate:
				//未登录 弹窗 提示登录
				if (!checkUserIsLoginShowDialog()) {
					return;
				}
				if (cbAgreement.isChecked()) {
					// A connection type of 0 counts as no network, here and in showPlayDialog.
					if(NetStateUtil.getNetType(this).getConnType() == 0){
						CustomToast.showToast(this, "请先开启网络!");
						return;
					}
					callActivateGuardApi(); //发到服务器进行激活
				} else {
					CustomToast.showToast(mContext, getString(R.string.activity_agreement_is_not_accept));
				}
				break;
			// 点击 《使用协议》
			case R.id.tv_agreement:
				Intent intent = new Intent();
				// The intent gets a target class only for the two known types.
				if (type == FLAG_SOS) {
					intent.setClass(mContext, WebViewActivity.class);
					intent.putExtra("type", 4);
				}else if (type == FLAG_GUARD) {
					intent.setClass(mContext, WebViewActivity.class);
					intent.putExtra("type", 3);
				}
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
		}
	}
	
	private void showPlayDialog(final String uri){
		// Wi-Fi plays at once. Otherwise a dialog appears: with no network it has only a dismiss
		// button, and on any other network it asks whether to play.
		if(NetStateUtil.getNetType(this).getConnType() == ConnectivityManager.TYPE_WIFI){
			Intent intent = new Intent(GuardAndSOSGuideActivity.this, TeachVideoPlayActivity.class);
			intent.putExtra("spurl", uri);
			startActivity(intent);
		}else{
			// A new dialog replaces the inherited customDialog field on each call, and the button
			// handlers dismiss whichever dialog that field holds.
			customDialog = new CustomDialog(this);
			customDialog.setTitle("温馨提示");
			String str = "";
			if(NetStateUtil.getNetType(this).getConnType() == 0){
				str = "无可用网络,请先连接网络！";
				customDialog.setMessage(str);
				customDialog.setPositiveButton("确定", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
			}else{
				str = "非WIFI网络连接，是否继续播放视频？";
				customDialog.setMessage(str);
				customDialog.setPositiveButton("确定", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
						Intent intent = new Intent(GuardAndSOSGuideActivity.this, TeachVideoPlayActivity.class);
						intent.putExtra("spurl", uri);
						startActivity(intent);
					}
				});
				customDialog.setNegativeButton("取消", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
			}
			
			customDialog.show();
		}
	}

	/********************************* 激活部分 *****************************************/
	// 激活请求
	private void callActivateGuardApi() {
		// Dismissed in the finally block of onSuccess or in onFailure, so every path closes it.
		waitDialog.show("正在激活...");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("dyId", sysApplication.getAccount().getAccount());
		params.put("type", "" + type);
		BDLocation bdLocation = sysApplication.getLocationUtil().getBdLocation();
		// Without a known location the coordinates are simply left out of the request.
		if (bdLocation != null) {
			params.put("latitude", "" + bdLocation.getLatitude());
			params.put("longitude", "" + bdLocation.getLongitude());
		}
		sysApplication.getHttpClient().post(urlCommand.POST_BODYGUARD_SOS_ACTIVATE, params, new AsyncHttpResponseHandler() {
			@Override public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					// A status other than 200 shows no message; the finally block only dismisses
					// the wait dialog.
					if (statusCode == 200) {
						JSONObject resultObject = new JSONObject(content);
						// getInt throws if "result" is missing, and the catch below turns that
						// into the generic network error toast.
						int result = resultObject.getInt("result");
						if (result == 0) {
							//紧急救助激活
							if (type == FLAG_SOS) {
								sysApplication.getAccount().setIsActivityEmergencyHelp(1);
							}
							//保镖激活
							else if (type == FLAG_GUARD) {
								sysApplication.getAccount().setIsActivityBodyguard(1);
							} else {
								activateFailure("未知类型，激活失败");
								// This return still runs the finally block, so the wait dialog is
								// dismissed.
								return;
							}
							// The account flag is already set at this point. A missing "data" or
							// "addScore" counts as no bonus, and the success page still follows.
							JSONObject data = resultObject.optJSONObject("data");
							Integer bonus = data == null ? 0 : data.optInt("addScore");
							// Example: a score of 100 and data {"addScore":5} show a +5 toast and
							// store 105; a bonus of 0 or less changes nothing.
							if (bonus > 0) {
								CustomToast.showPlusBonusToast(mContext, bonus);
								sysApplication.getAccount().setScore(sysApplication.getAccount().getScore() + bonus);
							}
							// Receives the account after its flag and score have been updated.
							AlarmUtil.siteSeekHelpOrPersonalProtect(sysApplication.getAccount());
							activateSuccess();
						} else {
							activateFailure(resultObject.getString("message"));
						}
					}
				} catch (Exception e) {
					// Exceptions from any step in the try, including activateSuccess, end in the
					// same generic toast.
					Logger.E(TAG, "callActivateGuardApi<<Exception" + e.getMessage());
					activateFailure("网络出错，请稍后重试");
				} finally {
					waitDialog.dismiss();
				}
			}

			@Override public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Logger.E(TAG, "callActivateGuardApi<<onFailure<<" + error.getMessage());
				// The dialog is closed before the error toast is shown.
				waitDialog.dismiss();
				activateFailure("网络出错，请稍后重试");
			}
		});
	}

	/**
	 * 激活成功 进入激活成功页面
	 */
	private void activateSuccess() {
		Intent intent = new Intent(mContext, ActivateSuccessActivity.class);
		// The extra key is the simple class name "ActivateSuccessActivity", and its value is the
		// type.
		intent.putExtra(ActivateSuccessActivity.class.getSimpleName(), type);
		startActivity(intent);
		// Finishing removes the guide, so going back from the success page skips it.
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 激活失败，弹出失败信息
	 * 
	 * @param errorMassage
	 */
	private void activateFailure(String errorMassage) {
		// Every failure shows only this toast and leaves the user on the guide to retry.
		CustomToast.showToast(mContext, errorMassage);
	}

}
