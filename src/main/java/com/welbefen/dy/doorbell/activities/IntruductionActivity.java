/*
 * Shows an introduction screen with three tabs, selected by tapping underlined text views, and
 * keeps the selected tab in flag. onResume replays that tab by simulating a click, so the layout
 * always reflects the current login and account state. Each tab branch of onClick decides what to
 * show: the login/register buttons, the agreement-and-activation layout, or one back/continue
 * button. The text of that button is the state that its own click handler later reads back.
 * Activation posts to the server, and on a zero result it updates the shared account and the view
 * through updateView.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.AlarmUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.baidu.location.BDLocation;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class IntruductionActivity extends BaseActivity implements OnClickListener {

	/**
	 * Prefix for every Logger message written by this activity.
	 */
	private final String TAG = "IntruductionActivity";

	private Context context;
	private Button btnLogin;
	private Button btnRegister;
	private Button btnBackOrContinue;
	private Button seriesText;
	private Button btnActivation;
	private TextView tvContent;
	private TextView tvSos;
	private TextView tvGuard;
	private TextView tvApp;
	/**
	 * flag also picks the video URL, the agreement page type and the activation request type; it
	 * starts at 1, so a new instance always opens on the first tab.
	 */
	private int flag = 1;// 1,2,3:myDoorBells，myEmergency ，myBodyguard
	private TextView openTv; //开通控制文字
	private TextView openLink; //开通控制文字下划线
	private ImageView open_btn_icon; //开通控制图标

	private ImageView play_img_bg;
	private LinearLayout loginLayout;
	private LinearLayout activationLayout;

	private CheckBox checkBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intruduction);

		// The service start is issued before the try block, so it still happens if view setup
		// below throws.
		Intent intent = new Intent(IntruductionActivity.this, DoorBellService.class);
		intent.setAction("action_app_unstart");
		startService(intent);

		// Any exception here is only logged, and the activity stays open with whatever views were
		// bound before the failure.
		try {
			context = IntruductionActivity.this;
			// tv_title, which onClick rewrites per tab, is not declared here and comes from the
			// base class.
			initTopButton(R.string.activity_instruduction_title, R.drawable.left_back, 0);
			initView();
		} catch (Exception e) {
			Logger.E(TAG, TAG + "<<onCreate<<exception<<" + e.getMessage());
		}
	}

	/**
	 * Binds every view, routes all their clicks to this activity's onClick, and applies the
	 * underlined pink styling to the tab labels and the activation link.
	 */
	private void initView() {
		findViewById(R.id.intruduction_view_rl).setOnClickListener(this);
		play_img_bg = (ImageView) findViewById(R.id.play_img_bg);
		btnLogin = (Button) findViewById(R.id.intruduction_btn_login);
		btnRegister = (Button) findViewById(R.id.intruduction_btn_register);
		checkBox = (CheckBox) findViewById(R.id.checkbox_agreement);
		seriesText = (Button) findViewById(R.id.btn_agreement);
		btnActivation = (Button) findViewById(R.id.btn_activation);
		loginLayout = (LinearLayout) findViewById(R.id.intruduction_login_layout);
		activationLayout = (LinearLayout) findViewById(R.id.activation_layout);
		tvContent = (TextView) findViewById(R.id.intruduction_tv_content);
		tvSos = (TextView) findViewById(R.id.intruduction_tv_sos);
		btnBackOrContinue = (Button) findViewById(R.id.btn_back_or_continue);
		tvGuard = (TextView) findViewById(R.id.intruduction_tv_guard);
		tvApp = (TextView) findViewById(R.id.intruduction_tv_app);
		openTv = (TextView) findViewById(R.id.open_btn_tip);
		openLink = (TextView) findViewById(R.id.open_btn_link);
		openLink.setOnClickListener(this);
		open_btn_icon = (ImageView) findViewById(R.id.open_btn_icon);

		tvContent.setText(Html.fromHtml("<font>安居门卫是一项来访视频确认服务，访客到来时，将视频通知到您的手机，您可确认是否允许进入。<br/>我们小区已经启用“安居门卫”来访视频确认服务，本功能需要向我物业管理处申请并确认，方可开通使用。</font>"));
		// tvApp starts hidden because tab 1 is the default; onResume's performClick on it still
		// runs the listener, since performClick does not check visibility.
		tvApp.setVisibility(View.GONE);
		tvGuard.setOnClickListener(this);
		tvSos.setOnClickListener(this);
		tvApp.setOnClickListener(this);
		btnActivation.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		btnBackOrContinue.setOnClickListener(this);
		seriesText.setOnClickListener(this);

		// The same UnderlineSpan and ForegroundColorSpan instances are attached to all four styled
		// strings built below.
		SpannableString spanString = new SpannableString(this.getResources().getString(R.string.intruduction_text_sos));
		UnderlineSpan span = new UnderlineSpan();
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.font_pink));
		spanString.setSpan(span, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(colorSpan, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// append keeps any text the layout already gave tvSos and adds the styled label after it;
		// tvGuard and tvApp are built the same way.
		tvSos.append(spanString);

		SpannableString gsSpanString = new SpannableString(this.getResources().getString(R.string.intruduction_text_guard));
		gsSpanString.setSpan(span, 0, gsSpanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		gsSpanString.setSpan(colorSpan, 0, gsSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvGuard.append(gsSpanString);

		SpannableString sSpanString = new SpannableString(this.getResources().getString(R.string.activity_instruduction_title));
		sSpanString.setSpan(span, 0, sSpanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sSpanString.setSpan(colorSpan, 0, sSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvApp.append(sSpanString);
		
		SpannableString sSpanOpenString = new SpannableString("如何开通");
		sSpanOpenString.setSpan(span, 0, sSpanOpenString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		sSpanOpenString.setSpan(colorSpan, 0, sSpanOpenString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		openLink.setText(sSpanOpenString);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-running the tab's click handler refreshes visibility after returning from login,
		// basic data or community selection; a flag outside 1 to 3 would leave the views as they
		// are.
		switch (flag) {
		case 1:
			tvApp.performClick();
			break;
		case 2:
			tvSos.performClick();
			break;
		case 3:
			tvGuard.performClick();
			break;
		}
	}

	/**
	 * OnClickListener
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Bodyguard tab (flag 3): hides its own label, shows the other two, and then branches on
		// login and on the account's bodyguard activation value.
		case R.id.intruduction_tv_guard:
			play_img_bg.setImageResource(R.drawable.img3);
			tvGuard.setVisibility(View.GONE);
			tvApp.setVisibility(View.VISIBLE);
			tvSos.setVisibility(View.VISIBLE);
			flag = 3;
			tv_title.setText(getString(R.string.intruduction_text_guard));
			tvContent.setText(getString(R.string.intruduction_guard));
			if (checkUserIsLogin()) {
				loginLayout.setVisibility(View.GONE);
				openTv.setVisibility(View.GONE);
				openLink.setVisibility(View.GONE);
				open_btn_icon.setVisibility(View.GONE);
				// An activation value of 1 shows the back/continue button; its label depends on
				// getPerfectNum being exactly 100, so 99 gives the personal-data label.
				if (sysApplication.getAccount().getIsActivityBodyguard() == 1) {
					btnBackOrContinue.setVisibility(View.VISIBLE);
					activationLayout.setVisibility(View.GONE);
					if (sysApplication.getAccount().getPerfectNum() == 100) {
						btnBackOrContinue.setText(getString(R.string.intruduction_text_backhome));
					} else {
						btnBackOrContinue.setText(getString(R.string.tv_add_personal_data));
					}
				} else {
					btnBackOrContinue.setVisibility(View.GONE);
					activationLayout.setVisibility(View.VISIBLE);

					// seriesText is shared by tabs 2 and 3, so its agreement label is rebuilt each
					// time one of those tabs is shown unactivated.
					SpannableString spanString = new SpannableString(IntruductionActivity.this.getResources().getString(R.string.activity_about_mybodyguard));
					UnderlineSpan span = new UnderlineSpan();
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.font_pink));
					spanString.setSpan(span, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanString.setSpan(colorSpan, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					seriesText.setText(spanString);

				}
			} else {
				// When logged out, only the login layout is made visible here; the other views
				// keep whatever visibility the previous tab left.
				loginLayout.setVisibility(View.VISIBLE);
			}
			break;
		// Emergency tab (flag 2) follows the same steps as the bodyguard tab, but checks
		// getIsActivityEmergencyHelp and uses the emergency agreement label.
		case R.id.intruduction_tv_sos:
			play_img_bg.setImageResource(R.drawable.img2);
			tvGuard.setVisibility(View.VISIBLE);
			tvApp.setVisibility(View.VISIBLE);
			tvSos.setVisibility(View.GONE);
			flag = 2;
			tv_title.setText(getString(R.string.intruduction_text_sos));
			tvContent.setText(getString(R.string.intruduction_sos));
			if (checkUserIsLogin()) {
				loginLayout.setVisibility(View.GONE);
				openTv.setVisibility(View.GONE);
				openLink.setVisibility(View.GONE);
				open_btn_icon.setVisibility(View.GONE);
				if (sysApplication.getAccount().getIsActivityEmergencyHelp() == 1) {
					btnBackOrContinue.setVisibility(View.VISIBLE);
					activationLayout.setVisibility(View.GONE);
					if (sysApplication.getAccount().getPerfectNum() == 100) {
						btnBackOrContinue.setText(getString(R.string.intruduction_text_backhome));
					} else {
						btnBackOrContinue.setText(getString(R.string.tv_add_personal_data));
					}
				} else {
					btnBackOrContinue.setVisibility(View.GONE);
					activationLayout.setVisibility(View.VISIBLE);

					SpannableString spanString = new SpannableString(IntruductionActivity.this.getResources().getString(R.string.activity_about_emergency));
					UnderlineSpan span = new UnderlineSpan();
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.font_pink));
					spanString.setSpan(span, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanString.setSpan(colorSpan, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					seriesText.setText(spanString);
				}
			} else {
				loginLayout.setVisibility(View.VISIBLE);
			}
			break;
		// First tab (flag 1) has no activation step, so activationLayout is always hidden and the
		// button label depends only on the house list.
		case R.id.intruduction_tv_app:
			openTv.setVisibility(View.GONE);
			play_img_bg.setImageResource(R.drawable.img1);
			activationLayout.setVisibility(View.GONE);
			tvGuard.setVisibility(View.VISIBLE);
			tvApp.setVisibility(View.GONE);
			tvSos.setVisibility(View.VISIBLE);
			flag = 1;
			tv_title.setText(getString(R.string.activity_instruduction_title));
			tvContent.setText(Html.fromHtml("<font>安居门卫是一项来访视频确认服务，访客到来时，将视频通知到您的手机，您可确认是否允许进入。<br/>我们小区已经启用“安居门卫”来访视频确认服务，本功能需要向我物业管理处申请并确认，方可开通使用。</font>"));
			if (checkUserIsLogin()) {
				loginLayout.setVisibility(View.GONE);
				btnBackOrContinue.setVisibility(View.VISIBLE);
				// A null list and an empty list are treated alike: both give the bind-house label
				// and show the link that opens ActivateDialogActivity.
				if(sysApplication.getAccount().getHouseList() == null || sysApplication.getAccount().getHouseList().size() == 0){
					btnBackOrContinue.setText(getString(R.string.intruduction_text_bind_house));
					open_btn_icon.setVisibility(View.VISIBLE);
					openLink.setVisibility(View.VISIBLE);
				}else{
					open_btn_icon.setVisibility(View.GONE);
					openLink.setVisibility(View.GONE);
					btnBackOrContinue.setText(getString(R.string.intruduction_text_backhome));
				}
			} else {
				// When logged out, only the login layout remains, with no back/continue button and
				// no link.
				open_btn_icon.setVisibility(View.GONE);
				openLink.setVisibility(View.GONE);
				loginLayout.setVisibility(View.VISIBLE);
				btnBackOrContinue.setVisibility(View.GONE);
			}
			break;
		case R.id.intruduction_view_rl:
			// Picks the intro video for the current tab; showPlayDialog then decides by connection
			// type whether to play it at once.
			if (flag == 1) {
				showPlayDialog(urlCommand.VIDEO_APP_INTRUDUCE_URL);
			} else if (flag == 2) {
				showPlayDialog(urlCommand.VIDEO_SOS_GUARD_INTRUDUCE_URL);
			} else if (flag == 3) {
				showPlayDialog(urlCommand.VIDEO_PPROTECT_GUARD_INTRUDUCE_URL);
			}
			break;
		case R.id.intruduction_btn_login:
			// Login and registration both finish this screen, so returning later creates a new
			// instance with flag reset to 1.
			startActivity(new Intent(context, LoginActivity.class));
			finish();
			break;
		case R.id.intruduction_btn_register:
			startActivity(new Intent(context, RegisterActivity.class));
			finish();
			break;
		case R.id.btn_back_or_continue:
			// Chooses the action by comparing the visible label with the same string resources the
			// tab branches set; a label that matches none does nothing.
			String str = btnBackOrContinue.getText().toString();
			if (str.equals(getString(R.string.intruduction_text_backhome))) {
				finish();
			} else if (str.equals(getString(R.string.tv_add_personal_data))) {
				startActivity(new Intent(context, BasicDataActivity.class));
			} else if (str.equals(getString(R.string.intruduction_text_bind_house))) {
				Intent bankIntent = new Intent(context, SelectCommunityActivity.class);
				startActivity(bankIntent);
			}

			break;
			
		case R.id.open_btn_link:
			Intent bankIntent = new Intent(context, ActivateDialogActivity.class);
			startActivity(bankIntent);
			break;
		
		case R.id.btn_activation:
			// 激活
			if (!checkBox.isChecked()) {
				CustomToast.showToast(context, "请先阅读并同意服务协议");
			} else {
				callActivateGuardApi();
			}
			break;
		case R.id.btn_agreement:
			// 查看服务条款
			Intent intent = new Intent();
			// The agreement page type passed to WebViewActivity is 4 for the emergency tab and 3
			// for the bodyguard tab.
			if (flag == 2) {
				intent.setClass(context, WebViewActivity.class);
				intent.putExtra("type", 4);
			} else if (flag == 3) {
				intent.setClass(context, WebViewActivity.class);
				intent.putExtra("type", 3);
			}
			startActivity(intent);
			// Applies the slide-in-from-left transition to the activity just started.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event finishes; key repeats are ignored, and the event is still
		// passed to the base class either way.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 播放视频
	 * 
	 * @param uri
	 */
	private void showPlayDialog(final String uri) {
		// Connection type 1 starts the player at once; 0 shows a dialog with only a dismiss
		// button; any other value shows a confirm/cancel dialog whose confirm starts the player
		// with the same URL.
		if (NetStateUtil.getNetType(context).getConnType() == 1) {
			Intent intent = new Intent(context, TeachVideoPlayActivity.class);
			intent.putExtra("spurl", uri);
			startActivity(intent);
		} else {
			// customDialog is a field, so each listener dismisses whatever dialog the field holds
			// when the click happens.
			customDialog = new CustomDialog(context);
			customDialog.setTitle("温馨提示");
			String str;
			if (NetStateUtil.getNetType(context).getConnType() == 0) {
				str = "无可用网络,请先连接网络！";
				customDialog.setMessage(str);
				customDialog.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
			} else {
				str = "非WIFI网络连接，是否继续播放视频？";
				customDialog.setMessage(str);
				customDialog.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
						Intent intent = new Intent(context, TeachVideoPlayActivity.class);
						intent.putExtra("spurl", uri);
						startActivity(intent);
					}
				});
				customDialog.setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
			}
			customDialog.show();
		}

	}

	/**
	 * 显示绑定房子的对话框
	 */
	private void showBindHouseDialog() {
		// A new dialog is built only when none is showing, which prevents stacked copies; its
		// confirm button opens HouseListActivity.
		if (customDialog == null || !customDialog.isShowing()) {
			customDialog = new CustomDialog(IntruductionActivity.this);
			customDialog.setTitle("温馨提示");
			customDialog.setMessage("激活该功能必须先绑定房子！");
			customDialog.setPositiveButton("去绑定", new OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					Intent intent = new Intent(IntruductionActivity.this, HouseListActivity.class);
					startActivity(intent);
				}
			});
			customDialog.setNegativeButton("取消", new OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});
			customDialog.show();
		}

	}

	/**
	 * 激活当前选中的服务
	 */
	private void callActivateGuardApi() {
		// Without a network connection only a toast is shown, and neither the wait dialog nor the
		// request starts.
		if (NetStateUtil.getNetType(IntruductionActivity.this).getConnType() == 0) {
			CustomToast.showToast(IntruductionActivity.this, "请先开启网络!");
		} else {
			// The wait dialog is closed in onSuccess's finally block or in onFailure, so it is
			// closed on every response path.
			waitDialog.show("正在激活...");
			RequestParams params = new RequestParams();
			params.put("access_token", sysApplication.getAccount().getToken());
			params.put("dyId", sysApplication.getAccount().getAccount());

			// The type parameter is "1" for the emergency tab and "2" otherwise; the activation
			// layout is only shown on tabs 2 and 3.
			if (flag == 2) {
				params.put("type", "1");
			} else {
				params.put("type", "2");
			}
			// Coordinates are sent only when a location fix exists; otherwise the request goes
			// without latitude and longitude.
			BDLocation bdLocation = sysApplication.getLocationUtil().getBdLocation();
			if (bdLocation != null) {
				params.put("latitude", bdLocation.getLatitude() + "");
				params.put("longitude", bdLocation.getLongitude() + "");
			}

			sysApplication.getHttpClient().post(urlCommand.POST_BODYGUARD_SOS_ACTIVATE, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					try {
						JSONObject response = new JSONObject(content);
						int result = response.getInt("result");
						switch (result) {
						case 0:
							updateView();
							Account account = IntruductionActivity.this.sysApplication.getAccount();
							// addScore is read from the data object, and it raises the local score
							// only when it is positive; for example, a score of 10 plus 5 is
							// stored as 15.
							Integer addScore = response.getJSONObject("data").getInt("addScore");
							if (addScore > 0) {
								CustomToast.showPlusBonusToast(IntruductionActivity.this.context, addScore);
								account.setScore(IntruductionActivity.this.sysApplication.getAccount().getScore() + addScore);
							}
							// Marks the service active locally so that the next onResume replay
							// shows the back/continue button instead of activation.
							if (flag == 3) {
								account.setIsActivityBodyguard(1);
							} else if (flag == 2) {
								account.setIsActivityEmergencyHelp(1);
							}
							// Runs after the account flags are updated, so AlarmUtil receives the
							// new activation state.
							AlarmUtil.siteSeekHelpOrPersonalProtect(IntruductionActivity.this.sysApplication.getAccount());
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Logger.E(TAG, "callActivateGuardApi<<Exception" + e.getMessage());
					} finally {
						waitDialog.dismiss();
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					Logger.E(TAG, "callActivateGuardApi<<onFailure<<" + error.getMessage());
					waitDialog.dismiss();
				}
			});
		}

	}

	@SuppressWarnings("deprecation")
	protected void updateView() {
		activationLayout.setVisibility(View.GONE);
		btnBackOrContinue.setVisibility(View.VISIBLE);
		if (sysApplication.getAccount().getPerfectNum() == 100) {
			btnBackOrContinue.setText(getString(R.string.intruduction_text_backhome));
		} else {
			btnBackOrContinue.setText(getString(R.string.tv_add_personal_data));
		}
	}

}
