/*
 * Lets the signed-in account register a house in a given community. It loads the community's
 * buildings, lets the user pick one, and collects a room number, an owner name and, when the
 * account has no phone, a phone number and SMS code. Submitting checks the input locally and asks
 * the server whether the house already has an owner; the answer leads to adding the house, an
 * authorization/complaint dialog, or a duplicate warning. `buildings` and `currentPos` are shared
 * by the picker, validation and both requests, so `checkInput` must pass before
 * `buildings.get(currentPos)` is read. Sending an SMS starts a one-second `Timer` whose task posts
 * to `handler`, which counts the resend label down on the main thread.
 */
package com.welbefen.dy.doorbell.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.Building;
import com.welbefen.dy.doorbell.modle.Community;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MobileCheckUtil;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 房屋添加页面
 *
 */
@SuppressLint("HandlerLeak")
public class HouseAddActivity extends BaseActivity implements View.OnClickListener {

	protected static final String TAG = "HouseAddActivity";
	
	private TextView tvUnit;
	
	private EditText etRoomNum;//房号
	
	private EditText etName;//业主名字
	
	private EditText etMobile;//注册手机号码
	
	private EditText etSMSCode;//验证码

	private Button btnSMS;//发送验证码按钮
	
	private LinearLayout layoutHouseTip;//认证房屋提示层;
	
	private ImageButton btnDelete;
	
	private LinearLayout btnUnitSelect;
	
	private LinearLayout layoutSMSCode; //短信布局(用于账户没有手机号码的时候)
	
	/**
	 * True when the account has no phone on record. In that case the phone and SMS code fields are
	 * shown and required, `verifCode` is sent with the add request, and a successful add stores
	 * the phone on the account.
	 */
	private boolean flag;

	private Community community;
	
	//记录当前页面的来源
	private int launchType;
	
	private List<Building> buildings;
	
	/**
	 * Index into `buildings` of the chosen building, or -1 before any choice. `checkInput` rejects
	 * -1, and the picker passes it as the preselected item, where -1 leaves nothing checked.
	 */
	private int currentPos = -1;
	
	private MyTask task;
	
	protected Timer timer;	

	/**
	 * Seconds left before the SMS button is enabled again. It is reset to 60 when a countdown
	 * starts and when it reaches zero.
	 */
	protected int timeout = 60; //记录验证码重发倒计时
	
	protected static final int MESSAGE_SMS_SEND_TIMER = 1;
	
	/**
	 * Created with the activity, so messages from the timer thread are handled on the main thread,
	 * where the button can be changed safely.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case MESSAGE_SMS_SEND_TIMER:
					// With the timer's zero start delay, the first tick arrives at once, so the
					// label first reads 59. After 60 ticks it reaches 0, and
					// `setSMSBtnState(true)` immediately replaces the label and stops the timer.
					timeout--;
					btnSMS.setText(timeout+" 秒后重发");
					if(timeout == 0)
					{
						timeout = 60;
						setSMSBtnState(true);
					}
					break;
					
			}
			super.handleMessage(msg);
		}
	};

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_add);
		launchType=getIntent().getIntExtra("launchType", 0);
		// Only launches with type 1 get the skip button and a listener on the left button.
		// Otherwise the left button keeps whatever behaviour `initTopButton` gives it.
		if(launchType==1)
		{
			initTopButton(R.string.house_add,R.drawable.left_back, R.string.select_skip);
			findViewById(R.id.leftBtn).setOnClickListener(this);
		}
		else
			initTopButton(R.string.house_add,R.drawable.left_back, 0);

		// The community extra is required: without it, `getCommunityName` is called on null and
		// creation fails.
		community = (Community) getIntent().getSerializableExtra("community");
		tv_title.setText(community.getCommunityName());
		initDetailLayout();
		initStateView();
		getBuildingList();
	}
	
	private void initDetailLayout()
	{
		tvUnit=(TextView) findViewById(R.id.tv_unit);
		
		etRoomNum=(EditText) findViewById(R.id.ed_roomnum);

		etName=(EditText) findViewById(R.id.ed_house_name);
		
		etMobile =(EditText) findViewById(R.id.ed_mobile);
		
		btnSMS=(Button) findViewById(R.id.sms_code_btn);
		
		layoutHouseTip=(LinearLayout) findViewById(R.id.layout_house_tip);
		
		btnDelete=(ImageButton) findViewById(R.id.btn_delete);
		
		btnUnitSelect=(LinearLayout) findViewById(R.id.layout_unit_select);
		
		layoutSMSCode = (LinearLayout) findViewById(R.id.layout_sms_code);
		
		etSMSCode =(EditText) findViewById(R.id.et_sms_code);

		// An account with a non-empty phone reuses it read-only and skips SMS verification. A null
		// or empty phone turns verification on.
		if(sysApplication.getAccount().getPhone()!=null&&!sysApplication.getAccount().getPhone().equals(""))
		{
			etMobile.setText(sysApplication.getAccount().getPhone());
			btnSMS.setVisibility(View.GONE);
			etMobile.setEnabled(false);
			layoutSMSCode.setVisibility(View.GONE);
			flag=false;
		}
		else
		{
			etMobile.setEnabled(true);
			btnSMS.setVisibility(View.VISIBLE);
			layoutSMSCode.setVisibility(View.VISIBLE);
			flag=true;
		}

		btnSMS.setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}
	
	private void initStateView()
	{
		btnUnitSelect.setOnClickListener(this);
		// The right button is the skip button set up only for launch type 1. Its case in `onClick`
		// goes home whichever way the screen was launched.
		btn_right.setOnClickListener(this);	
		btnDelete.setOnClickListener(this);
		tvUnit.setText("请选择");
	}
	
	// 响应返回键的按钮事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled=true;
		// Only the first back press event (repeat count 0) is taken over, and only for launch type
		// 1. Every other key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0) && launchType==1) {
			// 页面跳转
			Intent intent = new Intent(this, FirstPageActivity.class);
			startActivity(intent);			
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		else
			handled=super.onKeyDown(keyCode, event);
		return handled;
	}
	
	private void getBuildingList()
	{
		waitDialog.show("正在获取单元楼数据");
		RequestParams params=new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("communityId", community.getCommunityId()+"");
		// Asks for page 0 with up to 100 entries, so a community with more buildings shows only
		// the first 100 in the picker.
		params.put("page", "0");
		params.put("pageSize", "100");
		sysApplication.getHttpClient().post(urlCommand.POST_GUARD_BUILDING_DELETE, params , new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					JSONObject jsonObject=new  JSONObject(content);
					// A non-zero result leaves `buildings` as it was, still null on first load.
					// The next tap on the building selector then refetches the list.
					if(jsonObject.getInt("result")==0)
					{
						Gson gson=new  Gson();
						buildings=gson.fromJson(jsonObject.getString("data"),  new TypeToken<List<Building>>() {}.getType());
					}					
				} catch (Exception e) {
					Logger.E(TAG, "getBuildingList<<<Exception<<"+e.getLocalizedMessage());
					CustomToast.showToast(HouseAddActivity.this, "系统出错");
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				CustomToast.showToast(HouseAddActivity.this, "网络异常");
				Logger.E(TAG, "getBuildingList<<<onFailure<<error:"+error.getMessage());
			}
			@Override
			protected void sendFinishMessage() {
				// The finish message follows both success and failure, so the wait dialog is
				// dismissed once either way.
				super.sendFinishMessage();
				waitDialog.dismiss();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		Intent intent ;
		switch(v.getId())
		{
			case R.id.btn_delete:
				layoutHouseTip.setVisibility(View.GONE);
				break ;
			case R.id.layout_unit_select:
				// With no buildings loaded, a tap only warns about the network or starts a new
				// fetch. The user has to tap again once the list has arrived.
				if(buildings == null || buildings.size() == 0)
				{
					// 没有网络连接
					if(NetStateUtil.getNetType(this).getConnType() == 0)
					{
						CustomToast.showToast(HouseAddActivity.this, "请先开启网络!");
						return;
					}
					getBuildingList();
					return ;
				}
				final String[] optionStr=getSingleOption();
				if(optionStr==null)
					return ;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setSingleChoiceItems(optionStr, currentPos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// `which` indexes `optionStr`, which mirrors the order of `buildings`, so
						// it can be stored directly as `currentPos`.
						tvUnit.setText(optionStr[which]);
						currentPos = which;
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
			case R.id.btn_submit:
				checkHouse();
				break ;
			case R.id.leftBtn:
				if(launchType==1)
				{
					Intent goHomeIntent = new Intent(this, FirstPageActivity.class);
					startActivity(goHomeIntent);
				}
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
				break;
			case R.id.rightBtn:
				intent=new Intent(this,FirstPageActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
				break;
			case R.id.sms_code_btn:
				sendSms();
				break ;
		}
	}
	
	/**
	 * Returns one building name per entry, in list order. Callers reach it only after checking
	 * that the list is non-empty.
	 */
	private String[] getSingleOption() {
		String[] optionStr=null;
		optionStr = new  String[buildings.size()];
		for(int i=0 ;i< buildings.size();i++)
			optionStr[i]=buildings.get(i).getName();
		return optionStr;
	}
	
	//检查是否已经是业主
	private void checkHouse()
	{		
		if(checkInput())
		{
			waitDialog.show("正在检测数据");
			RequestParams params=new RequestParams();
			params.put("access_token", sysApplication.getAccount().getToken());
			// Safe to index here because `checkInput` has already rejected `currentPos == -1`.
			params.put("buildingId", buildings.get(currentPos).getId()+"");
			params.put("communityId", community.getCommunityId()+"");
			params.put("houseCode", etRoomNum.getText().toString());
			params.put("dyId", sysApplication.getAccount().getAccount()+"");
			sysApplication.getHttpClient().post(urlCommand.POST_GUARD_HOUSE_CHECK, params , new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					Logger.D(TAG, content);
					try {
						JSONObject jsonObject=new  JSONObject(content);
						if(jsonObject.getInt("result")==0)
						{
							Gson gson=new  Gson();
							HouseState state=gson.fromJson(jsonObject.getString("data"),  new TypeToken<HouseState>() {}.getType());
							// Status 1 offers the authorization or complaint choice, 2 means this
							// account already owns the house, and 3 adds it directly. Any other
							// status does nothing.
							if(state.status==HouseState.HOUSE_STATE_HAS_OWNER)
							{
								showAuthChoiceDialog();
							}
							else if(state.status==HouseState.HOUSE_STATE_MYSELF_OWNER)
							{
								CustomToast.showToast(HouseAddActivity.this, "您已经是该房子的业主，不能重复添加!");
							}
							else if(state.status==HouseState.HOUSE_STATE_NO_OWNER)
							{
								addHouse();
							}
						}
						else
						{
							CustomToast.showToast(HouseAddActivity.this, jsonObject.getString("message"));
						}
					} catch (Exception e) {
						CustomToast.showToast(HouseAddActivity.this, "系统出错");
						Logger.E(TAG, "checkHouse<<Exception<<"+e.getLocalizedMessage());
					}
					finally {
						waitDialog.dismiss();
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					waitDialog.dismiss();
					CustomToast.showToast(HouseAddActivity.this, "网络异常");
					Logger.E(TAG, "checkHouse<<onFailure<<"+error.getMessage());
				}
			});
		}
	}
	
	/**
	 * Choosing "apply for authorization" goes through the same `addHouse` request as an unowned
	 * house. Choosing "complain" only shows a toast.
	 */
	protected void showAuthChoiceDialog() {
		customDialog = new CustomDialog(this);
		customDialog.setTitle("温馨提示");
		customDialog.setMessage("该房子已有业主，您可以向业主申请开门授权或者向物业部门投诉");
		customDialog.setPositiveButton("申请授权", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				//申请授权操作
				addHouse();
			}
		});
		customDialog.setNegativeButton("投诉", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				//投诉操作
				CustomToast.showToast(HouseAddActivity.this, "请尽快到物业部门进行信息核对");
			}
		});
		customDialog.show();
	}
	
	//添加房屋
	private void addHouse()
	{
		waitDialog.show("正在提交数据");
		RequestParams params=new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("buildingId", buildings.get(currentPos).getId()+"");
		params.put("communityId", community.getCommunityId()+"");
		params.put("name", etName.getText().toString().trim());
		params.put("houseCode", etRoomNum.getText().toString());
		// Every add request is sent with the audit status, whether or not the house already has an
		// owner.
		params.put("status", House.STATE_AUDIT+"");
		params.put("dyId", sysApplication.getAccount().getAccount()+"");
		params.put("phone", etMobile.getText().toString());
		if(flag)
			params.put("verifCode", etSMSCode.getText().toString().trim());
		Logger.D(TAG, "addHouse<<houseCode:"+etRoomNum.getText().toString());
		sysApplication.getHttpClient().post(urlCommand.POST_GUARD_HOUSE_ADD, params , new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				Logger.D(TAG, content);
				try 
				{
					JSONObject jsonObject=new  JSONObject(content);
					Logger.D(TAG, "addHouse<<onSuccess<<content"+content);
					if(jsonObject.getInt("result")==0)
					{
						// Updates only the in-memory account, so later screens see the verified
						// phone and skip SMS verification.
						if(flag)
						{
							//更新账户手机号码
							sysApplication.getAccount().setPhone(etMobile.getText().toString().trim());
							
						}
						// Type 1 launches go on to the home screen. All launches close this screen
						// after a successful add.
						if(launchType==1)
						{
							Intent intent = new Intent(HouseAddActivity.this, FirstPageActivity.class);
							startActivity(intent);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
						finish();
					}
					else
					{
						CustomToast.showToast(HouseAddActivity.this, jsonObject.getString("message"));
					}					
				} 
				catch (Exception e)
				{
					CustomToast.showToast(HouseAddActivity.this, "系统出错");
					Logger.E(TAG, "addHouse<<Exception<<"+e.getLocalizedMessage());
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				CustomToast.showToast(HouseAddActivity.this, "网络异常");
				Logger.E(TAG, "addHouse<<onFailure<<error"+error.getMessage());
			}
			@Override
			protected void sendFinishMessage() {
				// Runs after either outcome, so the wait dialog never stays on screen.
				waitDialog.dismiss();
				super.sendFinishMessage();
			}
		});		
	}
	
	private boolean checkInput()
	{
		boolean valid = false;
		// Checks run in a fixed order, and only the first failure is reported and focused; later
		// fields are not checked until it is fixed. Reaching the room-number format check
		// guarantees at least three characters, which `checkRoomNum` relies on for its padding.
		if(currentPos==-1)
		{
			CustomToast.showToast(HouseAddActivity.this, "请选择单元楼");
		}
		else if (etRoomNum.getText().toString().trim().equals("")) {
			etRoomNum.setError("请填写房号");
			etRoomNum.requestFocus();
		} 
		else if(etRoomNum.getText().toString().trim().length()<3)
		{
			etRoomNum.setError("房号至少填写3位数字");
			etRoomNum.requestFocus();
		}else if(!checkRoomNum(etRoomNum.getText().toString().trim()))
		{
			etRoomNum.setError("房号不存在");
			etRoomNum.requestFocus();
		}
		else if (etName.getText().toString().trim().equals("")) {
			etName.setError("请填写业主姓名");
			etName.requestFocus();
		} 
		else if (flag && etSMSCode.getText().toString().trim().equals("")) {
			etSMSCode.setError("请填写验证码");
			etSMSCode.requestFocus();
		} 
		else
			valid = true;
		return valid;
	}

	// 房号前两位为楼层，后两位为房间序号
	private boolean checkRoomNum(String roomNum)
	{
		boolean flag = false;
		// Worked example: "502" becomes "0502", giving floor 5, room 2. It is valid when the
		// building has at least 5 floors and at least 2 rooms per floor. Input longer than four
		// characters is read from its first four only, so "12345" gives floor 12, room 34.
		if(roomNum.length()<4)
			roomNum = "0"+roomNum;
		int tempF = Integer.parseInt(roomNum.substring(0, 2));
		int tempN = Integer.parseInt(roomNum.substring(2, 4));
		// A zero floor or room is rejected. For example, "100" pads to "0100", which gives room 0.
		if(tempF!=0&&tempN!=0)
		{
			Building building=buildings.get(currentPos); 
			int floor = building.getFloor(); 
			int num = building.getNum();
			if(tempF<=floor&&tempN<=num)
				flag = true;
		}
		return flag ; 
	}
	
	private void sendSms() {
		if (etMobile.getText().toString().trim().equals("")) {
			etMobile.setError("请填写注册手机");
			etMobile.requestFocus();
		} else {
			String numberString=etMobile.getText().toString().trim();
			boolean flag=MobileCheckUtil.check(numberString);
			if(!flag)
			{
				etMobile.setError("电话号码不正确");
				etMobile.requestFocus();
			}
			else if(NetStateUtil.getNetType(this).getConnType() == 0)
			{
				CustomToast.showToast(HouseAddActivity.this, "请先开启网络!");
				return;
			}
			else {
				// The countdown starts before the request is sent, which blocks repeated taps
				// while it is in flight. Every failure path below calls `setSMSBtnState(true)`,
				// which re-enables the button and stops the timer.
				setSMSBtnState(false);
				RequestParams params=new RequestParams();
				params.put("phone", numberString);
				params.put("type", "2");
				sysApplication.getHttpClient().post(urlCommand.POST_SEND_SMS_VERIF_URL, params , new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject=new  JSONObject(content);
							Logger.D(TAG, "sendSms<<<onSuccess<<content:"+content);
							if(jsonObject.getInt("result")==0)
							{
								CustomToast.showToast(HouseAddActivity.this, "发送成功");
							}
							else
							{
								CustomToast.showToast(HouseAddActivity.this, jsonObject.getString("message"));
								setSMSBtnState(true);
							}
						} catch (Exception e) {
							CustomToast.showToast(HouseAddActivity.this, "系统出错");
							Logger.E(TAG, "sendSms<<<OnSuccess<<Exception<<"+e.getLocalizedMessage());
							setSMSBtnState(true);
						}
					}
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						CustomToast.showToast(HouseAddActivity.this, "网络异常");
						setSMSBtnState(true);
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the daemon timer thread so it no longer posts ticks once the screen is gone.
		if(timer != null)
			timer.cancel();
		super.onDestroy();
	}

	private void setSMSBtnState(boolean isAvailable)
	{
		if(isAvailable)
		{
			btnSMS.setBackgroundResource(R.drawable.btn_bg_short_blue_button);
			btnSMS.setText("发送验证码");
			btnSMS.setClickable(true);
			// Cancelling both the task and the timer ends the countdown. A new pair is built the
			// next time the button is disabled.
			if(task != null)
				task.cancel();
			if(timer != null)
				timer.cancel();
		}
		else
		{
			btnSMS.setBackgroundResource(R.drawable.sms_code_press_bg);
			btnSMS.setClickable(false);
			//恢复timeout 为60
			timeout = 60; 
			//启动验证码重发倒计时
			task = new MyTask();
			// A new daemon `Timer` is used each time, because a cancelled `Timer` cannot schedule
			// again. Its first run is at once, and later runs follow every 1000 ms.
			timer = new Timer(true);
			timer.schedule(task,0, 1000); 
		}
	}
	
	/**
	 * Runs on the timer's thread, so it only posts a tick message. All view changes happen in
	 * `handler`.
	 */
	class MyTask extends TimerTask 
	{
		@Override
		public void run() {
			Message message=new Message();
			message.what=MESSAGE_SMS_SEND_TIMER;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Gson fills `status` from the `data` object of the check response. The three constants are
	 * the only values `checkHouse` acts on.
	 */
	public class HouseState
	{
		public static final int HOUSE_STATE_HAS_OWNER=1;
		public static final int HOUSE_STATE_MYSELF_OWNER=2;
		public static final int HOUSE_STATE_NO_OWNER=3;
		public int status;
	}
}
