/*
 * Runs a password-recovery screen with two routes. The email route validates the address, posts it
 * Base64-encoded inside the URL, and closes the screen on success. The phone route requests an SMS
 * code, then posts the phone number and code; when the result is 0 it switches to a form that
 * posts MD5 hashes of the new password. setTabBackage shows one of three layouts per step
 * constant. A daemon Timer ticks once a second and posts to a main-thread Handler, which counts
 * down `timeout` and re-enables the SMS button when it reaches zero.
 */
package com.welbefen.dy.doorbell.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MD5Util;
import com.welbefen.dy.doorbell.util.MobileCheckUtil;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.welbefen.dy.doorbell.util.TextUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePwdActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "RetrievePwdActivity";
	private View layoutRetrieveByPhone;
	private View layoutRetrieveByEmail;
	private View layoutModifyPwd;
	private EditText etEmail;
	private EditText etPhone;
	private EditText etValidateCode;
	private Button btnSmsCode;
	/**
	 * Holds the step constant last passed to setTabBackage by the navigation methods or by the
	 * successful phone-code response.
	 */
	private int step_flag;
	/**
	 * These three values are both the switch keys in setTabBackage and the values stored in
	 * step_flag.
	 */
	private static final int EMAIL_SUBMIT = 3;
	private static final int PHONE_NEXT = 1;
	private static final int PHONE_SUBMIT = 2;
	private EditText etNewPwd;
	private EditText etValidePwd;
	/**
	 * The countdown task currently scheduled on `timer`. Each time the SMS button is disabled, a
	 * new task is created.
	 */
	private MyTask task;
	protected Timer timer;
	/**
	 * Seconds left before another SMS may be requested. It is reset to 60 when a countdown starts
	 * and when one ends.
	 */
	protected int timeout = 60;
	/**
	 * The `what` code that MyTask sends and the handler matches to run one countdown tick.
	 */
	protected static final int MESSAGE_SMS_SEND_TIMER = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve_pwd);
		initTopButton(R.string.str_retrieve_pwd, R.drawable.left_back, 0);
		initView();
	}

	// 初始化界面
	private void initView() {
		layoutRetrieveByPhone = findViewById(R.id.layout_retrieve_pwd_by_phone);
		layoutRetrieveByEmail = findViewById(R.id.layout_retrieve_pwd_by_email);
		layoutModifyPwd = findViewById(R.id.layout_retrieve_pwd_modify_pwd);
		String title = getResources().getString(R.string.str_retrieve_pwd_by_email_link);
		SpannableString sp = TextUtil.getTextSlideLine(title);
		// The two link buttons only receive their text here; this method attaches no click
		// listener to them.
		Button gotoEmailButton = (Button) findViewById(R.id.btn_link_goto_email_retrieve_pwd);
		gotoEmailButton.setText(sp);
		title = getResources().getString(R.string.str_retrieve_pwd_by_phone_link);
		sp = TextUtil.getTextSlideLine(title);
		Button gotoPhoneButton = (Button) findViewById(R.id.btn_link_goto_phone_retrieve_pwd);
		gotoPhoneButton.setText(sp);
		etEmail = (EditText) findViewById(R.id.et_retrieve_pwd_by_email);
		etPhone = (EditText) findViewById(R.id.et_phone_retrieve);
		etValidateCode = (EditText) findViewById(R.id.etValidateCode);
		etNewPwd = (EditText) findViewById(R.id.new_pwd_edit);
		etValidePwd = (EditText) findViewById(R.id.pwd_valid_edit);
		btnSmsCode = (Button) findViewById(R.id.btn_sms_code_btn);
		// These buttons and the SMS button route to onClick below, which dispatches them by view
		// id.
		findViewById(R.id.btn_retrieve_pwd_by_email_submit).setOnClickListener(this);
		findViewById(R.id.btn_retrieve_pwd_by_phone_next).setOnClickListener(this);
		findViewById(R.id.btn_modify_pwd_submit).setOnClickListener(this);
		btnSmsCode.setOnClickListener(this);
	}

	/**
	 * 显示手机找回
	 * 
	 * @param view
	 */
	public void gotoPhoneRetrievePwd(View view) {
		// The value 1 equals PHONE_NEXT, so this shows the phone layout and hides the other two.
		setTabBackage(1);
		step_flag = 1;
	}

	/**
	 * 显示邮箱找回
	 * 
	 * @param view
	 */
	public void gotoEmailRetrievePwd(View view) {
		setTabBackage(EMAIL_SUBMIT);
		step_flag = EMAIL_SUBMIT;
	}

	/**
	 * 设置页面显示
	 * 
	 * @param position
	 */
	public void setTabBackage(int position) {
		// Each known step makes exactly one layout visible and hides the other two. Any other
		// value falls to default and leaves visibility unchanged.
		switch (position) {
		case PHONE_NEXT:
			layoutRetrieveByPhone.setVisibility(View.VISIBLE);
			layoutModifyPwd.setVisibility(View.GONE);
			layoutRetrieveByEmail.setVisibility(View.GONE);
			break;
		case PHONE_SUBMIT:
			layoutRetrieveByPhone.setVisibility(View.GONE);
			layoutModifyPwd.setVisibility(View.VISIBLE);
			layoutRetrieveByEmail.setVisibility(View.GONE);
			break;

		case EMAIL_SUBMIT:
			layoutRetrieveByPhone.setVisibility(View.GONE);
			layoutModifyPwd.setVisibility(View.GONE);
			layoutRetrieveByEmail.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sms_code_btn:
			sendSms();
			break;
		// 提交邮箱找回密码
		case R.id.btn_retrieve_pwd_by_email_submit:
			// The email is validated here, before submitting. The phone and reset handlers run
			// their own checks inside the called methods.
			if (checkEmail()) {
				submitEmailToRetrievePwd();
			}
			break;
		// 提交手机号码和验证码
		case R.id.btn_retrieve_pwd_by_phone_next:
			submitPhoneAndValidateCode();
			break;
		// 提交重置密码
		case R.id.btn_modify_pwd_submit:
			submitResetPwd();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查新密码和重复输入密码
	 * 
	 * @return
	 */
	private boolean checkPwdAndValidePwd() {
		// Checks stop at the first failure, so only one error appears per attempt. The order is:
		// new password empty, new password format, confirmation empty, confirmation format, then
		// mismatch. A mismatch shows a toast and sets no field error.
		boolean valid = false;
		String newPwdStr = etNewPwd.getText().toString().trim();
		String validePwdStr = etValidePwd.getText().toString().trim();
		// 密码验证
		if (TextUtils.isEmpty(newPwdStr)) {
			etNewPwd.setError("密码不能为空");
			etNewPwd.requestFocus();

		} else {
			// The password must be 6 to 12 characters from letters, digits and !@#$%^&*. For
			// example, "abc12" fails on length and "abc 123" fails on the inner space, because
			// trim removes only the ends.
			boolean isNewPwdRight = MobileCheckUtil.checkStr(newPwdStr, "^[A-Za-z0-9!@#$%^&*]{6,12}$");
			if (!isNewPwdRight) {
				etNewPwd.setError("密码必须是英文数字符号组合，且长度为6-12位");
				etNewPwd.requestFocus();
			} else {
				if (TextUtils.isEmpty(validePwdStr)) {
					etValidePwd.setError("密码不能为空");
					etValidePwd.requestFocus();
				} else {
					boolean isValidePwdRight = MobileCheckUtil.checkStr(validePwdStr, "^[A-Za-z0-9!@#$%^&*]{6,12}$");
					if (!isValidePwdRight) {
						etValidePwd.setError("密码必须是英文数字符号组合，且长度为6-12位");
						etValidePwd.requestFocus();
					} else {
						if (!validePwdStr.equals(newPwdStr)) {
							CustomToast.showToast(this, "您输入的两次密码不一致，请重新输入");
						} else {
							valid = true;
						}
					}

				}
			}
		}
		return valid;
	}

	/**
	 * 重置密码
	 */
	private void submitResetPwd() {
		// A connection type of 0 is treated as offline, so nothing is validated or sent.
		if (NetStateUtil.getNetType(this).getConnType() == 0) {
			CustomToast.showToast(this, "请先开启网络!");
			return;
		}
		if (checkPwdAndValidePwd()) {
			if (waitDialog != null && !waitDialog.isShowing()) {
				waitDialog.show("正在提交数据...");
			}
			// Each field is hashed separately, so the server receives both hashes. The phone
			// number is read straight from etPhone without running checkPhoneNum again.
			String md5PwdStr = MD5Util.string2MD5(etNewPwd.getText().toString().trim());
			String md5CfimPwdStr = MD5Util.string2MD5(etValidePwd.getText().toString().trim());
			RequestParams params = new RequestParams();
			params.put("phone", etPhone.getText().toString().trim());
			params.put("pwd", md5PwdStr);
			params.put("cfimPwd", md5CfimPwdStr);
			sysApplication.getHttpClient().post(sysApplication.getUrlCommand().POST_SUBMIT_RESET_PWD, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					try {
						JSONObject response = new JSONObject(content);
						CustomToast.showToast(RetrievePwdActivity.this, response.getString("message"));
						// The server message is toasted whatever the result. Only a result of 0
						// closes the screen.
						if (response.getInt("result") == 0) {
							finish();
						}
					} catch (Exception e) {
						CustomToast.showToast(RetrievePwdActivity.this, "提交失败，系统出错");
						Logger.E(TAG, "submitResetPwd<<get<<onSuccess<<" + "Exception:" + e.getLocalizedMessage());
					}

				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					CustomToast.showToast(RetrievePwdActivity.this, "提交失败，网络异常或者后台服务出错");
					Logger.E(TAG, "submitResetPwd<<get<<onFailure<<" + "error:" + error.getLocalizedMessage());
				}

				@Override
				protected void sendFinishMessage() {
					// This runs when the request finishes, after either success or failure, so the
					// wait dialog is dismissed on both paths.
					super.sendFinishMessage();
					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}
				}

			});
		}

	}

	/**
	 * 提交手机号码和验证码
	 */
	private void submitPhoneAndValidateCode() {
		if (NetStateUtil.getNetType(this).getConnType() == 0) {
			CustomToast.showToast(this, "请先开启网络!");
			return;
		}
		// Each check returns null after showing its own error, so a null simply ends the method.
		String numberString = checkPhoneNum();
		if (numberString != null) {
			String validateCodeStr = checkValidateCode();
			if (validateCodeStr != null) {
				if (waitDialog != null && !waitDialog.isShowing()) {
					waitDialog.show("正在提交数据...");
				}
				// Fills the template's placeholders with the number, then the code. No body
				// parameters are sent.
				String url = String.format(urlCommand.POST_SUBMIT_PHONE_AND_CODE, numberString, validateCodeStr);
				sysApplication.getHttpClient().post(url, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject response = new JSONObject(content);
							Logger.D(TAG, "submitPhoneAndValidateCode<<onSuccess<<content:" + content);
							CustomToast.showToast(RetrievePwdActivity.this, response.getString("message"));
							if (response.getInt("result") == 0) {
								// Only a zero result moves the user on to the new-password layout.
								// Otherwise the user stays on the phone step with the server
								// message shown.
								setTabBackage(PHONE_SUBMIT);
								step_flag = PHONE_SUBMIT;
							}
						} catch (Exception e) {
							CustomToast.showToast(RetrievePwdActivity.this, "验证失败，系统出错");
							Logger.E(TAG, "submitPhoneAndValidateCode<<get<<onSuccess<<" + "Exception:" + e.getLocalizedMessage());
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						CustomToast.showToast(RetrievePwdActivity.this, "验证失败，网络异常或者后台服务出错");
						Logger.E(TAG, "submitPhoneAndValidateCode<<get<<onFailure<<" + "error:" + error.getLocalizedMessage());
					}

					@Override
					protected void sendFinishMessage() {
						super.sendFinishMessage();
						if (waitDialog != null && waitDialog.isShowing()) {
							waitDialog.dismiss();
						}
					}

				});
			}
		}

	}

	// 检查验证码是否为空
	private String checkValidateCode() {
		// Only emptiness is checked. The code's length and characters are left for the server to
		// judge.
		String validateCodeStr = etValidateCode.getText().toString().trim();
		if (TextUtils.isEmpty(validateCodeStr)) {
			etValidateCode.setError("验证码不能为空");
			etValidateCode.requestFocus();
			return null;
		}
		return validateCodeStr;
	}

	// 验证手机号码是否正确
	private final String checkPhoneNum() {
		String numberString = etPhone.getText().toString().trim();
		// Accepts exactly 11 digits starting with 13, 14, 15, 17 or 18. For example, "13812345678"
		// passes, while "16012345678" and the 10-digit "1381234567" fail.
		String patternString = "(^(13|14|15|17|18)[0-9]{9}$)";
		if (TextUtils.isEmpty(numberString)) {
			etPhone.setError("手机号码不能为空");
			etPhone.requestFocus();
			return null;
		} else {
			boolean numberRight = MobileCheckUtil.checkStr(numberString, patternString);
			if (!numberRight) {
				etPhone.setError("手机号码格式不正确");
				etPhone.requestFocus();
				return null;
			} else {
				return numberString;
			}
		}

	}

	// 发送验证码到手机
	private void sendSms() {
		if (NetStateUtil.getNetType(this).getConnType() == 0) {
			CustomToast.showToast(this, "请先开启网络!");
			return;
		}
		String numberString = checkPhoneNum();
		if (numberString != null) {
			// Disabling the button before the request starts the 60-second countdown. The button
			// is re-enabled early on a non-zero result, a parse error or a request failure.
			setSMSBtnState(false);
			RequestParams params = new RequestParams();
			params.put("phone", numberString);
			params.put("type", "6");
			sysApplication.getHttpClient().post(urlCommand.POST_SEND_SMS_VERIF_URL, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					try {
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getInt("result") == 0) {
							CustomToast.showToast(RetrievePwdActivity.this, "发送成功");
						} else {
							CustomToast.showToast(RetrievePwdActivity.this, jsonObject.getString("message"));
							setSMSBtnState(true);
						}
					} catch (JSONException e) {
						Logger.W(TAG, "sendSms<<<post<<<onSuccess<<<JSONException<<<" + e.getMessage());
						CustomToast.showToast(RetrievePwdActivity.this, "系统出错");
						setSMSBtnState(true);
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					CustomToast.showToast(RetrievePwdActivity.this, "网络异常");
					Logger.W(TAG, "sendSms<<<post<<<onFailure<<<error" + error.getMessage());
					setSMSBtnState(true);
				}
			});
		}

	}

	/**
	 * 发送验证码状态
	 * 
	 * @param isAvailable
	 */
	private void setSMSBtnState(boolean isAvailable) {
		// Enabling the button cancels both the task and the timer, which stops the countdown.
		// Disabling it resets timeout and schedules a fresh task on a new timer.
		if (isAvailable) {
			btnSmsCode.setBackgroundResource(R.drawable.btn_bg_short_blue_button);
			btnSmsCode.setText("发送验证码");
			btnSmsCode.setClickable(true);
			// 停止计时任务
			if (task != null) {
				task.cancel();
			}
			if (timer != null) {
				timer.cancel();
			}
		} else {
			btnSmsCode.setBackgroundResource(R.drawable.sms_code_press_bg);
			btnSmsCode.setClickable(false);
			timeout = 60;

			task = new MyTask();
			// The argument true makes the timer thread a daemon, so it cannot keep the process
			// alive.
			timer = new Timer(true);
			// 立即启动，每隔一秒执行一次
			timer.schedule(task, 0, 1000);
		}
	}

	// 时间任务
	class MyTask extends TimerTask {
		/**
		 * This runs on the Timer thread, so it touches no views and only posts a message to the
		 * handler.
		 */
		public void run() {
			Message message = new Message();
			message.what = MESSAGE_SMS_SEND_TIMER;
			handler.sendMessage(message);
		}
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main looper and its view
	 * updates run on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MESSAGE_SMS_SEND_TIMER:
				// 秒数减一
				timeout = timeout - 1;
				btnSmsCode.setText(timeout + " 秒后重发");
				// At zero, setSMSBtnState(true) replaces the "0 秒后重发" text with the send label and
				// cancels the timer.
				if (timeout == 0) {
					timeout = 60;
					setSMSBtnState(true);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 检查邮箱是否合法
	private boolean checkEmail() {
		boolean flag;
		String emailStr = etEmail.getText().toString().trim();
		if (TextUtils.isEmpty(emailStr)) {
			etEmail.setError("邮箱不能为空");
			etEmail.requestFocus();
			return false;
		} else {
			boolean emailRight = MobileCheckUtil.checkStr(emailStr,
					"^([&'+\\-\\d=A-Z_a-z]+(?:\\.[&'+\\-\\d=A-Z_a-z]+)*)@((?:[\\dA-Za-z](?:[-\\dA-Za-z]*[\\dA-Za-z])?\\.)+[A-Za-z][-A-Za-z]*[A-Za-z])$");
			if (!emailRight) {
				etEmail.setError("邮箱格式不正确");
				etEmail.requestFocus();
				return false;
			} else {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 邮箱找回密码
	 */
	private void submitEmailToRetrievePwd() {
		if (NetStateUtil.getNetType(this).getConnType() == 0) {
			CustomToast.showToast(this, "请先开启网络!");
			return;
		}
		if (waitDialog != null && !waitDialog.isShowing()) {
			waitDialog.show("正在提交数据...");
		}
		String emailBase64Str;
		String emailStr = etEmail.getText().toString().trim();
		try {
			// The UTF-8 bytes are encoded with NO_WRAP so that no line break is inserted into the
			// URL.
			emailBase64Str = Base64.encodeToString(emailStr.getBytes("utf-8"), Base64.NO_WRAP);
		} catch (Exception e1) {
			CustomToast.showToast(this, "提交失败，系统出错");
			Logger.D(TAG, "submitEmailToRetrievePwd<<" + "Base64.encodeToString<<" + "Exception:" + e1.getLocalizedMessage());
			return;
		}
		// The encoded address goes into the URL template, so the request parameters stay empty.
		String url = String.format(sysApplication.getUrlCommand().POST_RETRIEVE_PWD_BY_EMAIL, emailBase64Str);
		RequestParams params = new RequestParams();
		sysApplication.getHttpClient().post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					JSONObject response = new JSONObject(content);
					Logger.D(TAG, "submitEmailToRetrievePwd<<get<<onSuccess<<" + "content:" + content);
					// A zero result shows a fixed notice and closes the screen. Any other result
					// shows the server's message.
					if (response.getInt("result") == 0) {
						CustomToast.showToast(RetrievePwdActivity.this,
								"我们已经发送了一封验证邮件到您的邮箱，请您到邮箱打开邮件中的链接来修改密码。");
						finish();
					} else {
						CustomToast.showToast(RetrievePwdActivity.this, response.getString("message"));
					}
				} catch (Exception e) {
					CustomToast.showToast(RetrievePwdActivity.this, "提交失败，系统出错");
					Logger.E(TAG, "submitEmailToRetrievePwd<<get<<onSuccess<<" + "Exception:" + e.getLocalizedMessage());
				}

			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				CustomToast.showToast(RetrievePwdActivity.this, "提交失败，网络异常或者后台服务出错");
				Logger.E(TAG, "submitEmailToRetrievePwd<<get<<onFailure<<" + "error:" + error.getLocalizedMessage());
			}

			@Override
			protected void sendFinishMessage() {
				super.sendFinishMessage();
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer discards its scheduled task, so no tick reaches the handler after
		// the activity is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
			task = null;
		}
		super.onDestroy();
	}

}
