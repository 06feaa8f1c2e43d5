/*
 * Lets a signed-in user change their account password. The submit button runs checkInput on the
 * three fields, and modifyPwd posts the change only if every check passes. The request carries the
 * account's token and id, plus the new and current passwords, each passed through
 * MD5Util.string2MD5. A result of 0 in the JSON reply stores the new digest in shared preferences
 * and closes the screen; any other reply or failure only shows a toast.
 */
package com.welbefen.dy.doorbell.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MD5Util;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class PwdModifyActivity extends BaseActivity {
	protected static final String TAG = "PwdModifyActivity";

	private EditText etOriginalPwd;
	private EditText etNewPwd;
	private EditText etValidPwd;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_modify);
		
		initTopButton(R.string.activity_pwd_midify,R.drawable.left_back,0);
		initView();
		setListener();
		
	}

	private void setListener() {
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent unless checkInput returns true, and that happens only when all
				// five field checks pass.
				if(checkInput()){
					modifyPwd();
				}
			}
		});
	}

	protected void modifyPwd() {
		// A connection type of 0 stops here with a prompt to turn on the network; no wait dialog
		// is shown and no request is made.
		if(NetStateUtil.getNetType(this).getConnType() == 0){
			CustomToast.showToast(this, "请先开启网络!");
		}else{
			waitDialog.show();
			RequestParams params = new RequestParams();
			params.put("access_token", sysApplication.getAccount().getToken());
			params.put("accountId", sysApplication.getAccount().getId() + "");
			params.put("type", "5");
			params.put("fieldValue", MD5Util.string2MD5(etNewPwd.getText().toString()));
			params.put("pwd", MD5Util.string2MD5(etOriginalPwd.getText().toString()));
			sysApplication.getHttpClient().post(urlCommand.POST_ACCOUNT_MODIFY, params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					try {
						JSONObject jsonObject = new JSONObject(content);
						if(jsonObject.getInt("result") == 0){
							CustomToast.showToast(PwdModifyActivity.this, "密码修改成功");
							//保存密码
							sysApplication.getSharedPreferences().edit().putString("userPwdMd5", MD5Util.string2MD5(etNewPwd.getText().toString())).remove("userPwd").commit();
							finish();
						}else{
							// A non-zero result shows the server's own message text and keeps the
							// screen open so the user can retry.
							CustomToast.showToast(PwdModifyActivity.this, jsonObject.getString("message"));
						}
					} catch (JSONException e) {
						Logger.E(TAG, "modifyPwd<<onSuccess<<JSONException<<" + e.getMessage());
						CustomToast.showToast(PwdModifyActivity.this, "系统出错");
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					Logger.E(TAG, "modifyPwd<<onFailure<<" + error.getMessage());
					CustomToast.showToast(PwdModifyActivity.this, "网络异常");
				}

				@Override
				protected void sendFinishMessage() {
					super.sendFinishMessage();
					waitDialog.dismiss();
				}
				
			});
		}
	}

	/**
	 * Checks run in order and stop at the first failure, which gets an inline error and focus. The
	 * original password must be present, the new password present and 6 to 12 characters after
	 * trimming, and the confirmation present and equal to the trimmed new password. For example, a
	 * new password "abc" (3 characters) fails the length check, and the confirmation field is not
	 * checked.
	 */
	protected boolean checkInput() {
		boolean result = false;
		if(etOriginalPwd.getText().toString().trim().equals("")){
			etOriginalPwd.setError("填写原密码");
			etOriginalPwd.requestFocus();
		}else if(etNewPwd.getText().toString().trim().equals("")){
			etNewPwd.setError("请设置新密码");
			etNewPwd.requestFocus();
		}else if(etNewPwd.getText().toString().trim().length() < 6 || etNewPwd.getText().toString().trim().length() > 12){
			etNewPwd.setError("密码长度为6～12位");
			etNewPwd.requestFocus();
		}else if(etValidPwd.getText().toString().trim().equals("")){
			etValidPwd.setError("请确认新密码");
			etValidPwd.requestFocus();
		}else if(!etValidPwd.getText().toString().trim().equals(etNewPwd.getText().toString().trim())){
			etValidPwd.setError("确认密码与新密码不相同");
			etValidPwd.requestFocus();
		}else{
			result = true;
		}
		return result;
	}

	private void initView() {
		etOriginalPwd = (EditText) findViewById(R.id.original_pwd_edit);
		etNewPwd = (EditText) findViewById(R.id.new_pwd_edit);
		etValidPwd = (EditText) findViewById(R.id.pwd_valid_edit);
	}

}
