package com.welbefen.dy.doorbell.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.util.LoadImageUtil;

/**
 * 查看大图：显示调用方以"imgUrl"传入的头像或访客照片，点击关闭。
 */
public class ImageViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		ImageView ivImage = (ImageView) findViewById(R.id.iv_image);
		LoadImageUtil.downPicFromNetWork(this, ivImage, R.drawable.defalut_user_photo,
				getIntent().getStringExtra("imgUrl"));
		findViewById(R.id.activity_image_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
