/*
 * Runs the sign-in screen. It prefills the fields from shared preferences, checks that both are
 * non-empty, posts the account and an MD5 of the password to the login URL, and handles the JSON
 * reply. A result of 0 parses the data field into an Account. In authorization mode it then stores
 * a token and returns a result code. Otherwise it records the account, starts location and two
 * service actions, copies the HTTP cookies into the WebView cookie store and opens the first page.
 * Any other result, or a network failure, shows a message in the fail text view.
 */
package com.welbefen.dy.doorbell.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.authorization_lib.AuthorizationActivity;
import com.welbefen.authorization_lib.util.DataSpUtil;
import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.AlarmUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MD5Util;
import com.welbefen.dy.doorbell.util.TextUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	public final static String TAG = "LoginActivity";
	private EditText textName;
	private EditText textPassword;
	private TextView loginFailText;
	private Button btnLogin;
	private Button btnForgetPwd;
	private Button btnVisitorLogin;
	private Button btnRegister;
	private Account account;
	/**
	 * Read from the launchType extra, default 0; the value 1 makes loginSuccess finish the
	 * activity at index 1 of the application's activity list.
	 */
	private int launchType;
	/**
	 * Set from the is_authorization extra; true sends a successful login back to the caller as a
	 * result instead of entering the app.
	 */
	private boolean is_authorization = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		is_authorization = getIntent().getBooleanExtra("is_authorization",
				false);
		initUiView();

		launchType = getIntent().getIntExtra("launchType", 0);
	}

	@Override
	protected void onDestroy() {
		account = null;
		super.onDestroy();
	}

	private void initUiView() {
		textName = (EditText) findViewById(R.id.edUserName);
		textPassword = (EditText) findViewById(R.id.edPassword);
		loginFailText = (TextView) findViewById(R.id.tv_login_fail_tip);
		btnLogin = (Button) findViewById(R.id.btn_login_submit);
		btnForgetPwd = (Button) findViewById(R.id.bnt_forget_password);
		btnVisitorLogin = (Button) findViewById(R.id.btn_visitor_login);
		String title = getResources().getString(
				R.string.login_btn_visitor_login);
		SpannableString sp = TextUtil.getTextSlideLine(title);
		btnVisitorLogin.setText(sp);
		btnRegister = (Button) findViewById(R.id.btn_register_submit);
		sp = TextUtil.getTextSlideLine(btnRegister.getText().toString());
		btnRegister.setText(sp);
		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		btnForgetPwd.setOnClickListener(this);
		btnVisitorLogin.setOnClickListener(this);
		// Fills the fields from keys in the application's shared preferences; a missing key gives
		// an empty string.
		SharedPreferences preferences = sysApplication.getSharedPreferences();
		textName.setText(preferences.getString("userName", ""));
		textPassword.setText(preferences.getString("userPwd", ""));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnt_forget_password:
			goToModifyPasswordActivity();
			break;
		case R.id.btn_visitor_login:
			// Visitor entry skips login entirely and replaces this screen with the first page.
			Intent intent = new Intent(this, FirstPageActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_register_submit:
			goToRegisterActivity();
			break;
		case R.id.btn_login_submit:
			login();
			break;
		}
	}

	private void goToModifyPasswordActivity() {
		Intent intent = new Intent(this, RetrievePwdActivity.class);
		startActivity(intent);
	}

	private void goToRegisterActivity() {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
		finish();
	}

	private void login() {
		// The dialog is shown before validation, so the failed-check branch must cancel it; on the
		// request path only the response handler closes it.
		waitDialog.show("正在登录");
		String name = textName.getText().toString().trim();
		String password = textPassword.getText().toString().trim();
		if (!checkInput(name, password)) {
			waitDialog.cancel();
		} else {
			login(name, password);
		}

	}

	/**
	 * Returns true only when both values are non-empty after trimming; the name is checked first,
	 * so with both empty only the name field gets the error and focus.
	 */
	private boolean checkInput(String name, String password) {
		boolean result = false;
		if (name.trim().equals("")) {
			textName.setError("请填写登录帐号");
			textName.requestFocus();
		} else if (password.trim().equals("")) {
			textPassword.setError("密码不能为空");
			textPassword.requestFocus();
		} else {
			result = true;
		}
		return result;
	}

	private void login(final String name, final String password) {
		final RequestParams params = new RequestParams();
		params.put("account", name);
		// Only the MD5 of the password is sent here, not the typed text.
		params.put("pwd", MD5Util.string2MD5(password));
		sysApplication.getHttpClient().post(urlCommand.POST_LOGIN, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject object = new JSONObject(content);
							// A missing or non-numeric result throws JSONException, which the
							// catch only logs, so no message appears but finally still closes the
							// dialog.
							int result = object.getInt("result");
							Logger.D(TAG,
									"LoginActivity<<login<<onSuccess<<content"
											+ content);
							if (result == 0) {
								// 登陆成功
								Gson gson = new Gson();
								account = gson.fromJson(
										object.getString("data"),
										new TypeToken<Account>() {
										}.getType());
								if (is_authorization) {
									// The token is MD5 of the account followed by MD5 of the
									// password; for account 1001 and password abc it hashes the
									// text 1001 joined to string2MD5("abc").
									String token = MD5Util.string2MD5(account.getAccount() + MD5Util.string2MD5(password));
									DataSpUtil.putUserInfo(LoginActivity.this, account.getAccount() + "",
											account.getPhone(), token);
									setResult(AuthorizationActivity.GAME_LOGIN_RESULT_SUCCESS);
									finish();
									// Returning here skips setAccount, location and loginSuccess,
									// so authorization mode saves nothing to this app's
									// preferences.
									return;
								}
								sysApplication.setAccount(account);
								updateLocation();
								loginSuccess();
							} else {
								// 登录失败，result不等于0
								String message = object.getString("message");
								loginFail(message);
							}
						} catch (JSONException e) {
							Logger.E(TAG, "login<<JSONException<<", e);
						} finally {
							// Runs on every path of the success callback, including the early
							// return and JSON errors.
							waitDialog.dismiss();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						Logger.E(TAG, "login<<onFailure<<" + content);
						loginFail("网络异常，登录失败！");
						waitDialog.dismiss();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns GAME_LOGIN_RESULT_FAIL only when the launching intent's action equals the
		// package name; other launches get the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& getPackageName().equals(getIntent().getAction())) {
			setResult(AuthorizationActivity.GAME_LOGIN_RESULT_FAIL);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 更新当前位置
	 */
	public void updateLocation() {

		sysApplication.getLocationUtil().initLocationService();
	}

	private void loginSuccess() {

		// Cookies are copied before the next page starts, so WebViews loading BASE_URL carry what
		// the HTTP client received at login.
		saveCooies();
		SharedPreferences.Editor editor = sysApplication.getSharedPreferences().edit();
		editor.putString("userName", textName.getText().toString().trim());
		// Only the MD5 that the server takes is kept; a password kept by an older version goes.
		editor.putString("userPwdMd5", MD5Util.string2MD5(textPassword.getText().toString().trim()));
		editor.remove("userPwd");
		editor.putBoolean("isAutoLogin", true);
		editor.commit();

		// 登录成功之后，设置jpush
		Intent intent = new Intent(this, DoorBellService.class);
		intent.setAction("action_set_jpush");
		intent.putExtra("tag", 145);
		startService(intent);
		// 登录成功之后，更新小区列表
		Intent localIntent = new Intent(this, DoorBellService.class);
		localIntent.setAction("action_update_house_list");
		localIntent.putExtra("tag", 17);
		startService(localIntent);
		AlarmUtil.siteSeekHelpOrPersonalProtect(account);

		// With launchType 1 the entry at index 1 of the activity list is removed and finished
		// before the first page opens.
		if (launchType == 1) {
			Activity tempActivity = (Activity) sysApplication
					.getActivityList().remove(1);
			tempActivity.finish();
		}
		Intent intent2 = new Intent(this, FirstPageActivity.class);
		startActivity(intent2);
		finish();
	}

	private void loginFail(String errorMessage) {
		loginFailText.setText(errorMessage);
	}

	protected void saveCooies() {

		try {
			CookieSyncManager.createInstance(this);

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// The client is cast to DefaultHttpClient to reach its cookie store; any exception in
			// this block lands in the catch below and ends the copy.
			List<Cookie> cookies = ((DefaultHttpClient) sysApplication
					.getHttpClient().getHttpClient()).getCookieStore()
					.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					// Each cookie becomes "name=value; Path=/; ", e.g. SID=ab12 gives "SID=ab12;
					// Path=/; ", set against BASE_URL; the cookie's own domain and expiry are not
					// carried into the string.
					StringBuilder sb = new StringBuilder();
					sb.append(cookie.getName());
					sb.append("=");
					sb.append(cookie.getValue());
					sb.append("; ");
					sb.append("Path=/; ");
					String cookieValue = sb.toString();
					cookieManager.setCookie(urlCommand.BASE_URL, cookieValue);
					CookieSyncManager.getInstance().sync();
				}
			}
		} catch (Exception e) {
		}

	}

}
