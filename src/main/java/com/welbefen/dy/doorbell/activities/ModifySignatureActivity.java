/*
 * Lets the user edit the account signature, with a live "length/limit" counter and a hard cap of
 * num characters. The field is prefilled from the cached account after the text watcher is
 * attached. The Enter key is swallowed in onKeyDown. Save calls modify, which checks in turn for a
 * double tap, the network, an unchanged value and an empty value, then posts the trimmed text with
 * the token and account number. A result of 0 updates the cached signature and closes the screen,
 * and any other result shows a failure toast.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 修改签名
 */
public class ModifySignatureActivity extends BaseActivity implements View.OnClickListener{
	protected static final String TAG = "ModifySignatureActivity";
	private EditText contentText;
	private Button btnSave;
	/**
	 * The character cap, used both in the counter label and in the truncation check.
	 */
	private int num = 60;
	private TextView tvFontNumTip;
	private Context context;
	/**
	 * Holds the trimmed text captured at save time, so the success callback stores exactly what
	 * was sent.
	 */
	private String signatureStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_site_signature);
		initTopButton(R.string.modify_signature, R.drawable.left_back, 0);
		initView();
	}
	
	private void initView(){
		contentText = (EditText) findViewById(R.id.et_content);//内容
		btnSave = (Button) findViewById(R.id.btn_save);//保存按钮
		tvFontNumTip = (TextView) findViewById(R.id.tv_font_num_tip);//字数
		btnSave.setOnClickListener(this);
		contentText.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				contentText.getText();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s){
				// The counter is written before truncation. For example, typing a 61st character
				// briefly gives "61/60", and the setText below re-runs this watcher, which writes
				// "60/60".
				tvFontNumTip.setText(s.length()+"/"+num);
				selectionStart = contentText.getSelectionStart();
				selectionEnd = contentText.getSelectionEnd();
				// 超出字数上限时删掉刚输入的字符
				if (s.length()>num) {
					// With a single character just typed at the end, the caret sits at 61, so the
					// range from 60 to 61 is removed, which is exactly that character.
					s.delete(selectionStart-1, selectionEnd);
					int temSelection = selectionEnd;
					// Setting the text again re-enters this watcher with the shortened content,
					// which refreshes the counter.
					contentText.setText(s);
					contentText.setSelection(temSelection);
					
				}
			}
		});
		// This runs after the watcher is registered, so the counter already reflects the prefilled
		// signature when the screen opens.
		contentText.setText(sysApplication.getAccount().getSignature());
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽回车键
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_save:
				modify();
				break;
	
			default:
				break;
		}
	}
	/**
	 * 修改签名
	 */
	private void modify(){
		if (ItemClickUtils.isFastDoubleClick()) {//快速重复点击时忽略
            return;
	     }
		if (NetStateUtil.getNetType(this).getConnType() == 0) {
			CustomToast.showToast(this, "请先开启网络!");
			return;
		}
		signatureStr = contentText.getText().toString().trim();
		// The unchanged check runs before the empty check, so clearing a signature that was
		// already empty reports "unchanged" rather than "empty".
		if (signatureStr.equals(sysApplication.getAccount().getSignature())) {
			CustomToast.showToast(context, "签名未做修改！");
			return;
		}
		if (TextUtils.isEmpty(signatureStr)) {
			CustomToast.showToast(context, "签名不能为空！");
			return;
		}
		waitDialog.setCancelable(false);
		waitDialog.show("正在保存");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		// The account number is sent under dyId, together with the access token and the raw
		// trimmed signature.
		params.put("dyId", sysApplication.getAccount().getAccount()+"");
		params.put("signature", signatureStr);
		sysApplication.getHttpClient().post(urlCommand.POST_UPDATE_SIGNATURE, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					JSONObject json = new JSONObject(content);
					// Any non-zero result shows a failure toast and keeps the screen open, so the
					// user can retry.
					if (json.getInt("result") == 0) {
						CustomToast.showToast(context, "修改成功");
						sysApplication.getAccount().setSignature(signatureStr);
						finish();
					} else {
						CustomToast.showToast(context, "修改失败");
					}
				} catch (Exception e) {
					Logger.E(TAG, "submitData<<onSuccess<<JSONException"+e.getMessage());
					CustomToast.showToast(context, "系统出错");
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
