/*
 * Shows and edits the per-account settings for taking help requests: whether to accept them, sound
 * and vibration alerts, and the accepted time range. Values live in shared preferences under keys
 * that setKeysValue builds from the account name in onCreate, before onResume first reads them.
 * onResume rereads every stored value into the views, so changes made on other screens appear on
 * return. Taps go through onClick. Only the accept switch is also sent to the server, and
 * updateIsReceiverState undoes the local change if that call fails or is refused.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 救助点接单设置
 */
public class SiteForHelpActivity extends BaseActivity implements View.OnClickListener {
	private String TAG = "SiteForHelpActivity";

	private SharedPreferences preferences;
	/**
	 * One editor is kept for the activity's life; each change is written with commit(), which
	 * saves synchronously before the next line runs.
	 */
	private SharedPreferences.Editor editor;
	
	private CheckBox cbReceiveSite;//是否接受救助
	private CheckBox cbVoiceSite;//是否开启提示音
	private CheckBox cbVibrationSite;//是否开启震动提示
	private LinearLayout lyReceiveTimeSite;//提醒时间

	private TextView tvTimeSite;

	/**
	 * Values stored under timeTypeKey; each selects the timeOptions entry at the same index,
	 * except the custom type, which shows the saved start and end times instead.
	 */
	private static int RECEIVE_TIME_TYPE_ALL_DAY = 0;
	private static int RECEIVE_TIME_TYPE_DURING_DAY = 1;
	private static int RECEIVE_TIME_TYPE_CUSTOM_DAY = 2;
	private String[] timeOptions = new String[]{"全天","白天(8:00-18:00)","自定义"};
	private Account account;
	private Context context;
	private String receiveKey;
	private String voiceKey;
	private String vibrationKey;
	private String timeTypeKey;
	private String startTimeKey;
	private String endTimeKey;
	/**
	 * Static, so the flag outlives this instance; opening the activation or time screens or
	 * flipping the accept switch sets it, and onDestroy clears it only when emergency help is
	 * activated.
	 */
	private static boolean situationHasChange = false;
	private ImageView red;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_my_help);
		
		context = this;
		
		// The editor comes from the same preferences object that setState reads, so committed
		// writes are seen by later reads.
		preferences = sysApplication.getSharedPreferences();
		editor = preferences.edit();
		
		account = sysApplication.getAccount();
		String accout = account.getAccount();
		setKeysValue(accout);
		
		initTopButton(R.string.activity_site_help, R.drawable.left_back,0);
		
		initView();
		
		setListener();
	}
	
	/**
	 * Prefixes each key with the account name, so different accounts on one device keep separate
	 * settings; for account "abc" the accept flag is stored as "abc_forhelp_receive".
	 */
	private void setKeysValue(String accout){
		receiveKey = accout+"_forhelp_receive";
		voiceKey =	accout+"_forhelp_voice";
		vibrationKey = accout+"_forhelp_vibration";
		
		timeTypeKey = accout+"_forhelp_timetype";
		startTimeKey = accout+"_forhelp_stime";
		endTimeKey = accout+"_forhelp_etime";
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereading on every resume rather than once in onCreate picks up values changed while
		// this screen was in the background.
		setState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(account.getIsActivityEmergencyHelp() == 1) {
			if(situationHasChange) {
				situationHasChange= false;
			}
		}
		
	}

	private void initView() {
		cbReceiveSite = (CheckBox)findViewById(R.id.cb_for_help_switch);
		cbVoiceSite = (CheckBox)findViewById(R.id.cb_voice_switch);
		cbVibrationSite = (CheckBox)findViewById(R.id.cb_vistarb_switch);
		
		lyReceiveTimeSite = (LinearLayout)findViewById(R.id.layout_time_site);
		tvTimeSite = (TextView)findViewById(R.id.tv_time_show);
		
		red = (ImageView)findViewById(R.id.red);
		// When emergency help is already activated the status reads as activated and its hint
		// views are hidden; otherwise the row is made tappable to start activation.
		if(account.getIsActivityEmergencyHelp() == 1) {
			findViewById(R.id.tv_activation_state_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.tv_activation_state_info).setVisibility(View.INVISIBLE);
			TextView tv = (TextView)findViewById(R.id.tv_activation_state);
			tv.setText("状态：已开通");
		} else {
			View layoutToActivationSOS = findViewById(R.id.layout_activation_sos);
			layoutToActivationSOS.setOnClickListener(this);
		}
		
	}
	
	
	private void setState() {
		// A missing key defaults to true, so a new account starts out accepting help with sound
		// and vibration on.
		boolean isReceive = preferences.getBoolean(receiveKey, true);
		cbReceiveSite.setChecked(isReceive);
		// Only hides the time row; when accepting, its visibility is left as the layout or earlier
		// toggles set it.
		if(!isReceive) {
			lyReceiveTimeSite.setVisibility(View.GONE);
		}
		
		// A time type outside 0 to 2 leaves the label unchanged. For the custom type with "9:00"
		// and "17:00" saved the label reads "9:00-17:00"; with neither saved it reads just "-".
		int receiveTimeType = preferences.getInt(timeTypeKey, 0);
		if(receiveTimeType == RECEIVE_TIME_TYPE_ALL_DAY) {
			tvTimeSite.setText(timeOptions[0]);
		} else if(receiveTimeType == RECEIVE_TIME_TYPE_DURING_DAY) {
			tvTimeSite.setText(timeOptions[1]);
		} else if(receiveTimeType == RECEIVE_TIME_TYPE_CUSTOM_DAY) {
			String startTime = preferences.getString(startTimeKey, "");
			String endTime = preferences.getString(endTimeKey, "");
			tvTimeSite.setText(startTime+"-"+endTime);
		}
		
		boolean hasVoice = preferences.getBoolean(voiceKey, true);
		cbVoiceSite.setChecked(hasVoice);
		
		boolean hasVibration = preferences.getBoolean(vibrationKey, true);
		cbVibrationSite.setChecked(hasVibration);
		
		//新消息红点
		if(sysApplication.newMsgMap.get(4) != null) {
			red.setVisibility(View.VISIBLE);
		} else {
			red.setVisibility(View.GONE);
		}
		
		
	}

	private void setListener() {
		lyReceiveTimeSite.setOnClickListener(this);
		findViewById(R.id.layout_for_help_site).setOnClickListener(this);
		findViewById(R.id.layout_voice_site).setOnClickListener(this);
		findViewById(R.id.layout_vistarb_site).setOnClickListener(this);
		findViewById(R.id.layout_dispaly_help).setOnClickListener(this);
		findViewById(R.id.layout_help_record).setOnClickListener(this);
		
		if(sysApplication.getAccount().getIsActivityEmergencyHelp() == 1) {
			TextView tv = (TextView)findViewById(R.id.tv_activation_state);
			findViewById(R.id.tv_activation_state_img).setVisibility(View.INVISIBLE);
			findViewById(R.id.tv_activation_state_info).setVisibility(View.INVISIBLE);
			tv.setText("状态：已开通");
		} else {
			View layoutToActivationSOS = findViewById(R.id.layout_activation_sos);
			layoutToActivationSOS.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Every row except sound and vibration first checks the connection; connection type 0
		// shows a toast and does nothing else.
		switch (v.getId()) {
		case R.id.layout_activation_sos:
			if(NetStateUtil.getNetType(this).getConnType() == 0) {
				CustomToast.showToast(this, "请先开启网络!");
				break;
			}
			intent = new Intent(this, GuardAndSOSGuideActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			situationHasChange = true;
			break;
		case R.id.layout_for_help_site:
			if(NetStateUtil.getNetType(this).getConnType() == 0) {
				CustomToast.showToast(this, "请先开启网络!");
				break;
			}
			situationHasChange = true;
			//是否接受救助
			if(cbReceiveSite.isChecked()) {
				cbReceiveSite.setChecked(false);
				lyReceiveTimeSite.setVisibility(View.GONE);
				editor.putBoolean(receiveKey, false).commit();
			} else {
				cbReceiveSite.setChecked(true);
				lyReceiveTimeSite.setVisibility(View.VISIBLE);
				editor.putBoolean(receiveKey, true).commit();
			}
			// If the request fails or the server rejects it, a toast shows and the stored choice
			// and checkbox go back to the previous value.
			updateIsReceiverState();
			break;
		case R.id.layout_time_site:
			if(NetStateUtil.getNetType(this).getConnType() == 0) {
				CustomToast.showToast(this, "请先开启网络!");
				break;
			}
			intent = new Intent(this,SiteTimeActivity.class);
			situationHasChange = true;
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
		case R.id.layout_dispaly_help:
			if(NetStateUtil.getNetType(this).getConnType() == 0) {
				CustomToast.showToast(this, "请先开启网络!");
				break;
			}
			intent = new Intent(this,MapActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
		case R.id.layout_help_record:
			if(NetStateUtil.getNetType(this).getConnType() == 0) {
				CustomToast.showToast(this, "请先开启网络!");
				break;
			}
			intent = new Intent(this,NeighborRecordActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			// Dropping the entry here means setState hides the red dot when this screen resumes.
			if(sysApplication.newMsgMap.get(4) != null) {
				sysApplication.newMsgMap.remove(Integer.valueOf(4));
			}
			
			break;
		// Sound and vibration choices are stored only locally, so they need no network and are
		// never reverted.
		case R.id.layout_voice_site:
			if(cbVoiceSite.isChecked()) {
				cbVoiceSite.setChecked(false);
				editor.putBoolean(voiceKey, false).commit();
			} else {
				cbVoiceSite.setChecked(true);
				editor.putBoolean(voiceKey, true).commit();
			}
			break;
		case R.id.layout_vistarb_site:
			if(cbVibrationSite.isChecked()) {
				cbVibrationSite.setChecked(false);
				editor.putBoolean(vibrationKey, false).commit();
			} else {
				cbVibrationSite.setChecked(true);
				editor.putBoolean(vibrationKey, true).commit();
			}
			break;
		}
	}
	
	/**
	 * Takes the value that was sent and writes its opposite: for isReceiver true it stores false,
	 * unchecks the box and hides the time row.
	 */
	private void revertReceiveState(boolean isReceiver) {
		editor.putBoolean(receiveKey, !isReceiver).commit();
		cbReceiveSite.setChecked(!isReceiver);
		lyReceiveTimeSite.setVisibility(isReceiver ? View.GONE : View.VISIBLE);
	}
	
	private void updateIsReceiverState() {
		if(NetStateUtil.getNetType(this).getConnType() == 0) {
			CustomToast.showToast(this, "请先开启网络!");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		// Final so both callbacks can revert using the value sent in this request.
		final boolean isReceiver = preferences.getBoolean(receiveKey, true);
		int isVolunteers;
		if(isReceiver) {
			isVolunteers = 1;
		} else {
			isVolunteers = 0;
		}
		params.put("dyId", sysApplication.getAccount().getAccount());
		// Sent as the string "1" when accepting and "0" when not.
		params.put("isVolunteers", ""+isVolunteers);
		sysApplication.getHttpClient().post(urlCommand.POST_FORHELP_SWITCH, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					JSONObject object = new JSONObject(content);
					// Any nonzero result counts as refused; the switch is reverted and the
					// server's message is shown.
					if(object.getInt("result") != 0) {
						revertReceiveState(isReceiver);
						CustomToast.showToast(context, object.getString("message"));
						Logger.E(TAG, "saveTimeToServer<<onSuccess<<JSONException<<"+object.getString("message"));
					}
				} catch (JSONException e) {
					CustomToast.showToast(context, "系统出错");
					Logger.E(TAG, "saveTimeToServer<<onSuccess<<JSONException<<"+e.getMessage());
				}
			}
			
			// Transport or HTTP failures land here and undo the toggle before the toast.
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Logger.E(TAG, "saveTimeToServer<<onFailure<<"+error.getMessage());
				revertReceiveState(isReceiver);
				CustomToast.showToast(context, "网络异常");
			}
		});
		
	}
	
	
}
