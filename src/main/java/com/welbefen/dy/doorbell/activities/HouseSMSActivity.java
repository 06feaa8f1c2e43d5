/*
 * Shows a house's unit, room, owner name and phone, then sends a user-entered verification code
 * for that house to the server. The house comes either as a serialized "house" extra or, failing
 * that, is fetched by its "id" extra through getHouseDetailById, which fills the same four labels
 * and the title. submitData needs the house field to be set, because it posts the house id and
 * phone along with the code. Both requests show the shared wait dialog and close it in
 * sendFinishMessage, so it is dismissed after success and failure alike.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

/**
 * @Description:填写验证码
 */
public class HouseSMSActivity extends BaseActivity {
	private static final String TAG = "HouseSMSActivity";
	private String houseId;
	private Context context;
	private House house;

	/**
	 * Labels filled from the house; each keeps a fixed prefix, so an empty value still shows the
	 * field name.
	 */
	private TextView tvBuildName, tvHouseName, tvPersonName, tvPhone;
	private EditText etSMS;
	private Button btnSubmit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_sms_detail);
		context = this;
		initTopButton(R.string.nullstr, R.drawable.left_back, 0);
		// A missing extra leaves house null, so initView draws empty labels and the fetch below
		// fills them in later.
		house = (House) getIntent().getSerializableExtra("house");
		initView();
		if (house == null) {
			houseId = getIntent().getStringExtra("id");
			getHouseDetailById();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only an intent carrying type 2 reloads; it reuses this instance and replaces houseId, so
		// the fetched house overwrites the one shown.
		if (intent.getIntExtra("type", 0) == 2){
			houseId = intent.getStringExtra("id");
			getHouseDetailById();
		}
		super.onNewIntent(intent);
	}

	/**
	 * @Description:获取楼盘信息
	 */
	private void getHouseDetailById() {
		waitDialog.show("正在获取数据");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("houseId", houseId+"");
		sysApplication.getHttpClient().post(urlCommand.POST_GET_HOUSE_BY_ID, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, String json) {
				super.onSuccess(arg0, json);

				try {
					JSONObject josn = new JSONObject(json);
					int result = josn.getInt("result");
					String msg = josn.getString("message");
					// A result of 0 means the house was found. Any other code shows the server
					// message and closes the screen, as do a parse error and a network failure,
					// since there is nothing to verify against.
					if (result == 0) {
						Gson gson = new Gson();
						house = gson.fromJson(josn.getString("data"), new TypeToken<House>() {
						}.getType());
						tvBuildName.setText("单元 ："+house.getBuildingName());
						tvHouseName.setText("房号 ："+house.getHouseCode());
						tvPersonName.setText("姓名 ："+house.getName());
						tvPhone.setText("手机 ："+house.getPhone());
						tv_title.setText(house.getCommunityName());
					} else {
						CustomToast.showToast(context, msg);
						finish();
					}
				} catch (Exception e) {
					CustomToast.showToast(context, "系统出错");
					Logger.E(TAG, "getHouseDetailById<<<onSuccess<<<Exception<<" + e.getLocalizedMessage());
					finish();
				}
			}

			@Override
			public void onFailure(Throwable arg0, String json) {
				super.onFailure(arg0, json);
				CustomToast.showToast(context, "网络异常");
				Logger.E(TAG, "getHouseDetailById<<<onFailure<<<error<<" + arg0);
				finish();
			}

			@Override
			protected void sendFinishMessage() {
				super.sendFinishMessage();
				waitDialog.dismiss();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		house = null;
		houseId = null;
		super.onDestroy();
	}

	private void initView() {
		tvBuildName=(TextView) findViewById(R.id.tv_build_name);
		tvHouseName=(TextView) findViewById(R.id.tv_house_name);
		tvPersonName=(TextView) findViewById(R.id.tv_person_name);
		tvPhone=(TextView) findViewById(R.id.tv_phone);
		etSMS=(EditText) findViewById(R.id.et_sms);
		btnSubmit=(Button) findViewById(R.id.btn_submit);
		if(house!=null){
			tv_title.setText(house.getCommunityName());
			tvBuildName.setText("单元 ："+house.getBuildingName());
			tvHouseName.setText("房号 ："+house.getHouseCode());
			tvPersonName.setText("姓名 ："+house.getName());
			tvPhone.setText("手机 ："+house.getPhone());
		}else{
			tvBuildName.setText("单元 ："+"");
			tvHouseName.setText("房号 ："+"");
			tvPersonName.setText("姓名 ："+"");
			tvPhone.setText("手机 ："+"");
		}
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A blank or whitespace-only entry is rejected in place with a field error; the
				// untrimmed text is what gets sent.
				if (etSMS.getText().toString().trim().equals("")) {
					etSMS.setError("请先填写验证码");
					etSMS.requestFocus();
				} else
					submitData();
			}
		});
		
		findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing the tip only hides its layout; nothing here shows it again while this
				// screen is open.
				findViewById(R.id.layout_house_tip).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * @Description: 提交验证码信息
	 */
	protected void submitData() {
		// With no house loaded, the dialog's positive button retries the fetch instead of
		// submitting.
		if(house==null){
			customDialog = new CustomDialog(context);
			customDialog.setTitle("提示");
			customDialog.setMessage("未获取到房子信息!");
			customDialog.setPositiveButton("重新获取", new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					customDialog.dismiss();
					getHouseDetailById();
				}
			});
		}else{
			waitDialog.show("正在提交验证码");
			RequestParams params = new RequestParams();
			params.put("access_token", sysApplication.getAccount().getToken());
			params.put("houseId", house.getHouseId()+"");
			params.put("phone",  house.getPhone());
			params.put("validationNo", etSMS.getText().toString());
			sysApplication.getHttpClient().post(urlCommand.POST_HOUSE_SMS, params, new AsyncHttpResponseHandler() {
	
				public void onSuccess(int arg0, String json) {
					super.onSuccess(arg0, json);
					try {
						JSONObject josn = new JSONObject(json);
						int result = josn.getInt("result");
						String msg = josn.getString("message");
						CustomToast.showToast(context, msg);
						// Results 0 and 1 both close the screen after showing the server message.
						// Any other result keeps it open, so the code can be corrected and sent
						// again, and failures keep it open too.
						if(result==0||result==1)finish();
					} catch (Exception e) {
						CustomToast.showToast(context, "系统出错");
						Logger.E(TAG, "submitData<<<onSuccess<<<Exception<<" + e.getLocalizedMessage());
					}
				}
	
				public void onFailure(Throwable arg0, String json) {
					super.onFailure(arg0, json);
					CustomToast.showToast(context, "网络异常");
					Logger.E(TAG, "submitData<<<onFailure<<<error<<" + arg0);
				}
	
				protected void sendFinishMessage() {
					super.sendFinishMessage();
					waitDialog.dismiss();
				}
			});
		}
	}
}
