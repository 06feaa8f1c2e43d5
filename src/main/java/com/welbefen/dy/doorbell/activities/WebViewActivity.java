/*
 * Shows one of four bundled HTML pages in a WebView, chosen by the integer "type" extra, with a
 * matching title set through initTopButton.
 */
package com.welbefen.dy.doorbell.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.welbefen.dy.doorbell.R;

/**
 * 条款展示
 * 
 */
public class WebViewActivity extends BaseActivity {

	public static final int TYPE_REGISTER_AGREEMENT = 1;
	public static final int TYPE_INTEGRAL_INSTRUCTION = 2;
	public static final int TYPE_ABOUT_MYBODYGUARD = 3;
	public static final int TYPE_ABOUT_SOS = 4;

	public WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_agreement);
		// A missing extra defaults to 1, the register agreement page.
		int type = getIntent().getIntExtra("type", 1);
		initView(type);
	}

	private void initView(int type) {

		webView = (WebView) findViewById(R.id.content_view);
		// JavaScript and the built-in zoom controls are turned on for every page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// A type outside 1 to 4 matches no case, so no title is set and no page is loaded.
		switch (type) {
		case TYPE_REGISTER_AGREEMENT:
			initTopButton(R.string.activity_ajb_software_license,
					R.drawable.left_back, 0);
			webView.loadUrl("file:///android_asset/register_service_agreement.htm");
			break;
		case TYPE_INTEGRAL_INSTRUCTION:
			initTopButton(R.string.activity_integral_instruction,
					R.drawable.left_back, 0);
			webView.loadUrl("file:///android_asset/integral_instruction.htm");
			break;
		case TYPE_ABOUT_MYBODYGUARD:
			initTopButton(R.string.activity_protect_service_agreement,
					R.drawable.left_back, 0);
			webView.loadUrl("file:///android_asset/pprotect_service_agreement.htm");
			break;
		case TYPE_ABOUT_SOS:
			initTopButton(R.string.activity_sos_service_agreement,
					R.drawable.left_back, 0);
			webView.loadUrl("file:///android_asset/sos_service_agreement.htm");
			break;
		}
	}

}
