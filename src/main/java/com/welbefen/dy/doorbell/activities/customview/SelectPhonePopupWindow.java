package com.welbefen.dy.doorbell.activities.customview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welbefen.dy.doorbell.R;

import java.util.List;

/**
 * 客服电话选择：每个号码一行，点击后打开拨号界面；取消或点击 pop_layout 以外的地方关闭。
 */
public class SelectPhonePopupWindow extends PopupWindow {

	public SelectPhonePopupWindow(final Activity context, List<String> phones) {
		super(LayoutInflater.from(context).inflate(R.layout.phone_popup_window_activity, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		final View view = getContentView();
		final LinearLayout popLayout = (LinearLayout) view.findViewById(R.id.pop_layout);
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < phones.size(); i++) {
			final String phone = phones.get(i);
			View item = inflater.inflate(R.layout.phone_item, popLayout, false);
			Button btn = (Button) item.findViewById(R.id.btn_phone);
			btn.setText(phone);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
				}
			});
			// The rows go above the cancel button, which is the last child.
			popLayout.addView(item, i);
		}
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < popLayout.getTop()) {
					dismiss();
				}
				return true;
			}
		});
		setAnimationStyle(R.style.AnimBottom);
		setBackgroundDrawable(new ColorDrawable(0x80000000));
	}
}
