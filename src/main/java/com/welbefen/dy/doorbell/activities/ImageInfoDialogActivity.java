/*
 * Shows a two-button prompt about picture-and-text content, worded by the integer
 * "img_dialog_show_flag" extra. Flags 1 and 2 report no storage or too little space and leave a
 * single confirm button. Flag 3 asks whether to download an update of the size in "img_total_size"
 * over the current network. Only under flag 3 does the right button start DoorBellService with the
 * load action, and either button closes the screen.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;

/**
 * 图片信息 弹出框
 * 
 */

public class ImageInfoDialogActivity extends BaseActivity implements View.OnClickListener{

	private String TAG = ImageInfoDialogActivity.class.getSimpleName();

	private Button btnLeft,btnRight;
	private TextView tvContent;

	private Context context;

	private int flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		try{
			context = this;
			// The default of -1 matches no case below, so the layout's own texts and both buttons
			// stay as they are.
			flag = getIntent().getIntExtra("img_dialog_show_flag", -1);
			initView();

		}catch (Exception e){
			Logger.E(TAG, TAG + "<<onCreate<<exception<<" + e.getMessage());

		}
	}
	private void initView(){
		btnLeft = (Button)findViewById(R.id.dialog_btn_left);
		btnRight = (Button)findViewById(R.id.dialog_btn_right);
		tvContent = (TextView)findViewById(R.id.dialog_tv_content);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);

		switch (flag) {
			// 无存储设备
			case 1:
				btnLeft.setVisibility(View.GONE);
				btnRight.setText("确定");
				tvContent.setText("未检测到存储设备，无法下载最新图文！");
				break;
			// 存储空间不足
			case 2:
				btnLeft.setVisibility(View.GONE);
				btnRight.setText("确定");
				tvContent.setText("存储设备剩余空间不足，无法下载最新图文！");
				break;
			// 询问是否更新
			case 3:
				metion();
				break;
		}
	}
	private void metion(){
		String str = null;
		String content = "图文有更新大小约%sM，当前为%s是否更新？";
		String totalSize = getIntent().getStringExtra("img_total_size");

		// Connection types 1 to 4 map to wifi, 2G, 3G and 4G; any other value leaves str null,
		// which String.format prints as the word null.
		if(NetStateUtil.getNetType(context).getConnType() == 2){
			str = "2G网络";
		}else if(NetStateUtil.getNetType(context).getConnType() == 3){
			str = "3G网络";
		}else if(NetStateUtil.getNetType(context).getConnType() == 4){
			str = "4G网络";
		}else if(NetStateUtil.getNetType(context).getConnType() == 1){
			str = "wifi网络";
		}
		tvContent.setText(String.format(content,totalSize,str));

		btnLeft.setText("取消");
		btnRight.setText("更新");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.dialog_btn_left:
				finish();
				break;
			case R.id.dialog_btn_right:
				if(flag == 3){
					Intent intent = new Intent(context,DoorBellService.class);
					intent.setAction("action_load_img_info");
					startService(intent);
				}
				finish();
				break;
		}
	}
}
