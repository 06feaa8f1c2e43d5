/*
 * Shows a page of legal documents in which each row opens WebViewActivity. An integer "type" extra
 * on the intent selects which document that activity shows.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welbefen.dy.doorbell.R;

public class AboutClientActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_client);
		
        // 设置顶部标题栏和左右按钮点击事件等
        initTopButton(R.string.setting_edt_introduction_ours, R.drawable.left_back,
                0);
		initView();
	}
	

	private void initView() {
		findViewById(R.id.layout_ajb_software_license).setOnClickListener(this);
		findViewById(R.id.layout_sos_service_agreement).setOnClickListener(this);
		findViewById(R.id.layout_protect_service_agreement).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// The three rows pass type 1, 4 and 3 respectively. Because WebViewActivity decides which
		// page to show from "type" alone, a new row needs a value that WebViewActivity
		// understands.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.layout_ajb_software_license:
			intent = new Intent(getBaseContext(), WebViewActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.layout_sos_service_agreement:
			intent = new Intent(getBaseContext(), WebViewActivity.class);
			intent.putExtra("type", 4);
			startActivity(intent);
			break;
		case R.id.layout_protect_service_agreement:
			intent = new Intent(getBaseContext(), WebViewActivity.class);
			intent.putExtra("type", 3);
			startActivity(intent);
			break;
		}
	}
}
