/*
 * Shows an authorization screen from which a game gets the saved account id, phone and token, and
 * reports the outcome to the caller through result codes. onCreate reads the caller's extras and
 * the values saved through DataSpUtil. If any saved value is empty, it first opens the login
 * screen for a result. If the caller's id and token match the saved ones, it finishes after a
 * short wait with the secondary-authorization code. Otherwise the screen shows the game's icon and
 * label from its package and fetches its description over HTTP; enter returns the saved values,
 * while cancel or a failed login returns the fail code.
 */
package com.welbefen.authorization_lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.authorization_lib.util.DataSpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于游戏授权的Activity
 */
public class AuthorizationActivity extends Activity {
	// 游戏授权成功
	public static int GAME_AUTHORIZATION_REQUEST_SUCCESS = 1;
	// 游戏二次授权成功返回的结果码
	public static int GAME_SECONDARY_AUTHORIZATION_RESULT_SUCCESS = 2;
	// 授权失败返回的结果码
	public static int GAME_AUTHORIZATION_RESULT_FAIL = -1;

	// 请求到登录界面
	public static int GAME_LOGIN_REQUEST = 10;
	// 登录成功
	public static int GAME_LOGIN_RESULT_SUCCESS = 20;
	// 登录失败
	public static int GAME_LOGIN_RESULT_FAIL = -10;

	// 游戏ID
	String gId;
	/**
	 * Used by getAppInfo only as a fallback when gId is empty; it is sent under the same "gid" key
	 * but with type "2".
	 */
	String aId;
	TextView tvGameDescribe;
	TextView tvGameName;
	TextView tvPhone;
	Button btEnter;
	Button btCancel;
	ImageView ivGameIcon;
	/**
	 * Set from the app-info response to the base URL, the icon path resource and the returned
	 * iconUrl joined together; being static, it is shared across instances.
	 */
	static String imageUrl;

	static BitmapDrawable bd;

	/**
	 * Copies of the values saved through DataSpUtil, read in onCreate and again on each enter
	 * click; DataSpUtil returns "" for a missing key, so an empty value means no login has been
	 * saved.
	 */
	String spId;
	String spPhone;
	String spToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorization);
		Intent intent = getIntent();
		// 账号ID
		final String dyid = intent.getStringExtra("game_dy_id");
		// 账号口令
		String token = intent.getStringExtra("game_dy_token");
		// 游戏的包名
		String packageName = intent.getStringExtra("packageName");
		// 游戏ID
		gId = intent.getStringExtra("game_gid");

		// 读取SharedPreferences文件中的账号ID
		spId = DataSpUtil.getDyId(this);
		// 读取SharedPreferences文件中的电话号码
		spPhone = DataSpUtil.getDyPhone(this);
		// 读取SharedPreferences文件中的账号口令
		spToken = DataSpUtil.getDyToken(this);

		Log.d("TAG", "id :" + spId);
		Log.d("TAG", "id :" + spPhone);

		Log.d("TAG", "dyid :" + dyid);

		// 如果为第一次，则先进行登录
		if (spId == null || "".equals(spId) || spPhone == null || "".equals(spPhone) || spToken == null || "".equals(spToken)) {
			// 进行登录界面的跳转
			Intent intent_login = new Intent(getPackageName());
			// 是否为授权登录
			intent_login.putExtra("is_authorization", true);
			// 授权登录的过滤
			intent_login.addCategory("com.welbefen.authorization.login");
			// The result comes back in onActivityResult under GAME_LOGIN_REQUEST; onCreate keeps
			// running meanwhile and builds this screen, so it is in place when login returns.
			startActivityForResult(intent_login, GAME_LOGIN_REQUEST);

		}
		// 表示为二次授权
		if ((dyid != null && !"".equals(dyid)) && (token != null && !"".equals(token))) {
			// 前后引用登录账号的一致性
			if (dyid.equals(spId) && token.equals(spToken)) {
				// Reached only when the caller's id and token both equal the saved ones; a
				// mismatch or absent extras falls through to the normal screen.
				final WaitDialog waitDialog = new WaitDialog(this, 180, 180, R.layout.wait_dialog, R.style.wait_dialog);
				waitDialog.show();
				// The finish is delayed 500 ms so the wait dialog can be seen; onCreate still sets
				// up the rest of the screen during that time.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// 关闭等待对话框
						waitDialog.dismiss();
						// 二次授权返回码
						setResult(GAME_SECONDARY_AUTHORIZATION_RESULT_SUCCESS);
						finish();

					}
				}, 500);
			}
		}

		// Views are looked up after both branches above, so the listeners below are attached even
		// when login or the delayed finish has already started.
		ivGameIcon = (ImageView) findViewById(R.id.iv_game_icon);
		tvGameDescribe = (TextView) findViewById(R.id.tv_game_describe);
		tvGameName = (TextView) findViewById(R.id.tv_game_name);
		tvPhone = (TextView) findViewById(R.id.tv_user_phone);
		btEnter = (Button) findViewById(R.id.bt_enter);
		btCancel = (Button) findViewById(R.id.bt_cancel);

		// 如果提供了packageName，则通过包名获得相应的游戏信息
		if (packageName != null && !"".equals(packageName)) {
			try {
				// Flag 0 requests only basic package info, which is enough for the application
				// icon and label; if the package is not installed, the exception is only printed
				// and the views keep their layout defaults.
				PackageInfo packInfo = getPackageManager().getPackageInfo(packageName, 0);
				ivGameIcon.setBackgroundDrawable(packInfo.applicationInfo.loadIcon(getPackageManager()));
				tvGameName.setText(packInfo.applicationInfo.loadLabel(getPackageManager()));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} 
		// Runs whether or not packageName was given; the description comes only from the server,
		// while the icon and name come only from the package.
		getAppInfo();

		btEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The values are read again here, not reused, because a login started from
				// onCreate may have saved new ones after onCreate ran.
				spId = DataSpUtil.getDyId(AuthorizationActivity.this);
				spPhone = DataSpUtil.getDyPhone(AuthorizationActivity.this);
				spToken = DataSpUtil.getDyToken(AuthorizationActivity.this);
				Intent intent = new Intent();
				intent.putExtra("game_dy_id", spId);
				intent.putExtra("game_dy_phone", spPhone);
				intent.putExtra("game_dy_token", spToken);
				// The caller receives the id, phone and token under the game_dy_* extra keys with
				// result code 1.
				setResult(GAME_AUTHORIZATION_REQUEST_SUCCESS, intent);
				finish();
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回取消授权信息
				setResult(GAME_AUTHORIZATION_RESULT_FAIL);
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume so that the phone saved by the login screen appears when it
		// returns here.
		tvPhone.setText(DataSpUtil.getDyPhone(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a failed login ends authorization; any other result code from the login screen
		// leaves this screen open for the user to choose.
		if (requestCode == GAME_LOGIN_REQUEST) {
			if (resultCode == GAME_LOGIN_RESULT_FAIL) {
				setResult(GAME_AUTHORIZATION_RESULT_FAIL);
				finish();
			}
		}
	}

	public void getAppInfo() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams requestParams = new RequestParams();

		// gId takes precedence over aId. Both are sent under "gid" and differ only in type ("1" or
		// "2"). With neither set, the request carries no parameters.
		if (gId != null && !"".equals(gId)) {
			requestParams.put("gid", gId);
			requestParams.put("type", "1");
		} else if (aId != null && !"".equals(aId)) {
			requestParams.put("type", "2");
			requestParams.put("gid", aId);
		}

		// The address is UrlCommand's BASE_URL followed by the get_app_info_url string resource.
		client.get(com.welbefen.dy.doorbell.util.UrlCommand.getInstance().BASE_URL + getString(R.string.get_app_info_url), requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// A failed request is only logged, and the description keeps its layout text.
				Log.d("-----------", "---------aaabbbaaaaaaaaa-----------------------" + content);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					JSONObject jsonObject = new JSONObject(content);
					// A result of 0 counts as success; any other value leaves the description
					// unchanged, and missing fields throw a JSONException that is only printed.
					if (jsonObject.getInt("result") == 0) {
						JSONObject appObject = jsonObject.getJSONObject("data");
						tvGameDescribe.setText(appObject.getString("description"));
						imageUrl = com.welbefen.dy.doorbell.util.UrlCommand.getInstance().BASE_URL + getString(R.string.get_app_icon_url) + appObject.getString("iconUrl");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void sendFinishMessage() {
				super.sendFinishMessage();
			}
		});
	}

}
