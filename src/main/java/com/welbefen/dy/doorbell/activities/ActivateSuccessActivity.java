package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.welbefen.dy.doorbell.R;

/**
 * Confirms that a feature was activated and marks it on the account. The "ActivateSuccessActivity"
 * extra selects the feature, and the screen offers two ways on: adding personal data or returning
 * home.
 */
public class ActivateSuccessActivity extends BaseActivity implements
		OnClickListener {

	private static final String TAG = "ActivateSuccessActivity";

	private Button tvAddPersonalData;
	private Button btnBackHome;
	private Context mContext;
	//SOS功能开通 type=1  安保功能开通 type=2 
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_success);
		initTopButton(R.string.activity_activate_title, 0, 0);
		initViews();
		setListener();
	}

	private void setListener() {
		tvAddPersonalData.setOnClickListener(this);
		btnBackHome.setOnClickListener(this);
	}

	private void initViews() {
		mContext = this;
		tvAddPersonalData = (Button) findViewById(R.id.tv_add_personal_data);
		btnBackHome = (Button) findViewById(R.id.btn_back_home);
		SpannableString spanString=null;
		// The default of 2 means an intent without this extra is treated as the bodyguard
		// activation. Type 1 sets the emergency help flag on the account, and type 2 sets the
		// bodyguard flag; both types show the same underlined text.
		type = getIntent().getIntExtra(
				"ActivateSuccessActivity", 2);
		if(type==1){
			spanString = new SpannableString(
					getResources().getString(R.string.tv_add_personal_data));
			sysApplication.getAccount().setIsActivityEmergencyHelp(1);
		}else if(type==2){
			spanString = new SpannableString(
					getResources().getString(R.string.tv_add_personal_data));
			sysApplication.getAccount().setIsActivityBodyguard(1);
		}
		UnderlineSpan span = new UnderlineSpan();
		// The underline spans the whole string, so the button reads as a link.
		spanString.setSpan(span, 0, spanString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvAddPersonalData.setText(spanString);
	}

	private void goHome() {
		Intent intent = new Intent(mContext, FirstPageActivity.class);
		if (getIntent() != null && getIntent().getExtras() != null) {
			// All extras this screen received are forwarded to FirstPageActivity before this
			// screen finishes, so nothing is left on the back stack.
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_add_personal_data:
			//SOS功能新增个人资料
			Intent intent = new Intent(this,BasicDataActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_back_home:
			goHome();
			break;
		default:
			break;
		}
	}

	/**
	 * 监听返回事件
	 * */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts, since repeated key events from a held key are ignored. The
		// activity finishes and the event still goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
