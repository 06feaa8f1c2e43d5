/*
 * Shows a neighbour's help request in a dialog-style screen and lets the user answer it. onCreate
 * and onNewIntent both load the "content" and "id" extras into fields, and initView then sets the
 * text and the button handlers according to the login state. A logged-out user is sent to
 * LoginActivity. A logged-in user's confirm posts isHelp=1 and opens MapActivity with the request
 * id, and cancel posts isHelp=2. Both answers close the screen without waiting for the reply.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ForHelpDialogActivity extends BaseActivity{
	
	/**
	 * Fallback text, used when no intent has supplied a "content" extra; a later intent without
	 * that extra keeps the previous value.
	 */
	private String content="您收到一条邻居求助信息";//初始化
	private Button btnSure;
	private Button btnCancel;
	private TextView tvContent;
	private String requestId;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.forhelp_dialog);
	    context = this;
	    //获取传入的content
	    String msgContent=getIntent().getStringExtra("content");
	    // Unlike content, requestId is overwritten even when the extra is missing, so it can be
	    // null.
	    requestId = getIntent().getStringExtra("id");
	    if (msgContent!=null) {
	    	content=msgContent;
		}
	    tvContent=(TextView) findViewById(R.id.custom_dialog_message);
	    btnSure=(Button) findViewById(R.id.custom_dialog_sure);
	    btnCancel=(Button) findViewById(R.id.custom_dialog_cancle);
	    // initView dereferences the three views, so it must run after these lookups.
	    initView();
	    
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	    String msgContent=intent.getStringExtra("content");
	    // A new intent replaces the id, so the request answered is always the one from the latest
	    // intent.
	    requestId = intent.getStringExtra("id");
	    if (msgContent!=null) {
	    	content=msgContent;
		}
	    // The text is refreshed and the buttons are rebound in initView for the current login state.
	    refreshView();
	    initView();
		
	}
	@Override
	protected void onDestroy() {
		// The wait dialog is opened by the accept click; it is dismissed here before the window is
		// torn down.
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		super.onDestroy();
		
	}
	/**
	 * Changes only the text, and the button labels when logged out, without touching listeners.
	 */
	private void refreshView(){
		if(!checkUserIsLogin()){
			tvContent.setText("您收到一条邻居求助消息:"+content+"，但检测到您还没有登录，请先登录！");
			btnSure.setText("立即登录");
			btnCancel.setText("暂不登录");
		}else{
			tvContent.setText(content);
			// Forces the content container to redraw with the new text.
			findViewById(R.id.ly_content).invalidate();
		}
	}
	/**
	 * 初始化界面
	 */
	private void initView(){
		if(!checkUserIsLogin()){
			tvContent.setText("您收到一条邻居求助消息:"+content+"，但检测到您还没有登录，请先登录！");
			btnSure.setText("立即登录");
			btnCancel.setText("暂不登录");
			btnSure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, LoginActivity.class);
					context.startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}else{
			tvContent.setText(content);
			btnSure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// waitDialog comes from BaseActivity and may be null; it is shown only when
					// present and not already visible.
					if (waitDialog != null && !waitDialog.isShowing()) {
						waitDialog.show("正在跳转，请稍后...");
					}
					// The request is not awaited: the activity starts the map screen and finishes
					// at once.
					doHelp(1);
					if(sysApplication.newMsgMap.get(4)!=null){
						sysApplication.newMsgMap.remove(4);
					}
					Intent intent = new Intent(context, MapActivity.class);
					intent.putExtra("requestId", requestId);
					context.startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Declining also does not wait for the server before closing.
					doHelp(2);
					finish();
				}
			});
		}
		
	}
	/**
	 * 响应和拒绝求助的请求
	 * @param isHelp
	 */
	protected void doHelp(int isHelp){
		// Sends token, request id, account and isHelp (1 accept, 2 decline). The "" + prefix turns
		// a null requestId into the text "null".
		RequestParams rp = new RequestParams();
		rp.put("access_token", sysApplication.getAccount().getToken());
		rp.put("requestId", "" + requestId);
		rp.put("dyId", "" + sysApplication.getAccount().getAccount());
		rp.put("isHelp", "" + isHelp);
		sysApplication.getHttpClient().post(urlCommand.POST_FORHELP_DEAL, rp, new AsyncHttpResponseHandler(){

			// Both overrides only call super, so the response and any failure are ignored.
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
			}

			@Override
			protected void sendFinishMessage() {
				super.sendFinishMessage();
			}
			
		});
	}
}
