/*
 * Lets the signed-in user change the account nickname. The field starts with the nickname cached
 * on the account. A save tap passes a double-tap guard, input validation and a network check, then
 * posts the Base64-encoded name. Only when the server's JSON reply has result 0 does the cached
 * account take the new name and the screen close. The wait dialog shown before the request is
 * dismissed in the handler's finish callback, whatever the outcome.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.EncodeBase64Util;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MobileCheckUtil;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 修改账号昵称
 */
public class ModifyNickNameActivity extends BaseActivity implements View.OnClickListener{
	protected static final String TAG = "ModifyNickNameActivity";
	private EditText text;
	private Button btnSave;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_site_nickname);
		initTopButton(R.string.modify_nikename, R.drawable.left_back, 0);
		initView();
	}

	private void initView(){
		text = (EditText) findViewById(R.id.et_content);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
		Account account = sysApplication.getAccount();
		// The field is prefilled only when a nickname exists, so a new account sees an empty field
		// rather than a null value.
		if (!TextUtils.isEmpty(account.getNickName())) {
			text.setText(account.getNickName());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_save:
				 if (ItemClickUtils.isFastDoubleClick()) {//快速重复点击时忽略
			            return;
			     }
				if (!checkInput()) {
					return;
				}
				// A connection type of 0 is treated as offline, and nothing is sent.
				if (NetStateUtil.getNetType(this).getConnType() == 0) {
					CustomToast.showToast(this, "请先开启网络!");
					return;
				}
				this.modify();
				break;

			default:
				break;
		}
	}
	
	/**
	 * 校验输入内容
	 * @return
	 */
	private boolean checkInput(){
		String nickName = text.getText().toString().trim();
		if (TextUtils.isEmpty(nickName)) {
			text.setError("昵称不能为空");
			text.requestFocus();
			return false;
		}else if (!MobileCheckUtil.checkStr(nickName, "^[\u4e00-\u9fa5]+$")) {
			text.setError("昵称必须是中文");
			text.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * 修改昵称
	 */
	private void modify(){
		waitDialog.show("正在保存");
		// Made non-cancelable right after showing, so the user cannot dismiss it while the request
		// is in flight.
		waitDialog.setCancelable(false);
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("accountId", sysApplication.getAccount().getId()+"");
		params.put("type", "1");
		// The same trimmed text is Base64-encoded for the request and stored in plain form on the
		// cached account when the save succeeds.
		params.put("fieldValue", EncodeBase64Util.encode(text.getText().toString().trim()));
		sysApplication.getHttpClient().post(urlCommand.POST_ACCOUNT_MODIFY, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					JSONObject json = new JSONObject(content);
					// A reply without a "result" key, or a body that is not JSON, lands in the
					// catch below. Any non-zero result leaves the screen open.
					if (json.getInt("result") == 0) {
						CustomToast.showToast(context, "修改成功");
						sysApplication.getAccount().setNickName(text.getText().toString().trim());
						finish();
					}
				} catch (Exception e) {
					CustomToast.showToast(context, "系统出错");
					Logger.E(TAG, "submitData<<onSuccess<<JSONException"+e.getMessage());
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Logger.E(TAG, "submitData<<onFailure<<"+error.getMessage());
				CustomToast.showToast(context, "网络异常");
			}
			
			@Override
			protected void sendFinishMessage() {
				super.sendFinishMessage();
				waitDialog.dismiss();
			}
			
		});
	}
}
