/*
 * Dialog with the custom_dialog style and layout and no title bar, sized to full width and to the
 * height of its content. Each setter fills in one part (title, message, confirm or cancel button)
 * and makes it visible. Parts that are never set keep the visibility given in the layout.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;

public class CustomDialog extends Dialog {

	@SuppressWarnings("unused")
	private Context  context;
	
	public CustomDialog(Context context) {
		super(context, R.style.custom_dialog);// 样式
		this.context = context;
		// initTheme requests FEATURE_NO_TITLE before setContentView, because Android rejects the
		// request once content has been set.
		initTheme();
	}

	private void initTheme() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);// 自定义dialog

		// getAttributes returns WindowManager.LayoutParams, which is why the cast back is valid,
		// and setAttributes is needed to apply the new size.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);
	}

	/**
	 * This overloads Dialog.setTitle for String arguments; a call with another CharSequence type
	 * still goes to Dialog's own method.
	 */
	public void setTitle(String title) {
		TextView titleText = (TextView) findViewById(R.id.custom_dialog_title);
		titleText.setText(title);
		titleText.setVisibility(View.VISIBLE);
	}
	
	public void setMessage(String message) {
		TextView messageText = (TextView) findViewById(R.id.custom_dialog_message);
		messageText.setText(message);
		messageText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The listener alone runs on click; nothing here dismisses the dialog, so the listener must
	 * call dismiss if needed.
	 */
	public void setPositiveButton(String str,View.OnClickListener listenter){
		Button sureBtn = (Button) findViewById(R.id.custom_dialog_sure);
		sureBtn.setText(str);
		sureBtn.setOnClickListener(listenter);
		sureBtn.setVisibility(View.VISIBLE);
	}
	
	public void setNegativeButton(String str,View.OnClickListener listenter){
		Button cancleBtn = (Button) findViewById(R.id.custom_dialog_cancle);
		cancleBtn.setText(str);
		cancleBtn.setOnClickListener(listenter);
		cancleBtn.setVisibility(View.VISIBLE);
	}
}
