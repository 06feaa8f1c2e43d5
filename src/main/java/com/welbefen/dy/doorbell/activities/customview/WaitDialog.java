package com.welbefen.dy.doorbell.activities.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;

/**
 * 等待对话框：layout 里的 wait_message 显示提示文字，宽高以 dp 给出。
 */
public class WaitDialog extends Dialog {

	private TextView message;

	public WaitDialog(Context context, int width, int height, int layout, int style) {
		super(context, style);
		setContentView(layout);
		message = (TextView) findViewById(R.id.wait_message);
		float density = context.getResources().getDisplayMetrics().density;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = (int) (width * density);
		params.height = (int) (height * density);
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);
	}

	/**
	 * The window has no title bar, so the title is shown as the message.
	 */
	@Override
	public void setTitle(CharSequence title) {
		message.setText(title);
	}

	public void show(String msg) {
		message.setText(msg);
		show();
	}
}
