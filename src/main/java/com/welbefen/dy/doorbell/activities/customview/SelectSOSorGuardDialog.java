/*
 * Builds a full-width dialog from a fixed layout with a title, a message, two action buttons and a
 * cancel button, each filled in and forced visible by its own setter. The constructor sets the
 * content view, so the setters can be called at any time after construction; they look up their
 * view by id on each call.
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

public class SelectSOSorGuardDialog extends Dialog{

	private Context context;
	
	public SelectSOSorGuardDialog(Context context)
	{
		super(context,R.style.custom_dialog);
		this.context = context;
		initTheme();
	}
	
	
	private void initTheme()
	{
		// Must come before setContentView, since the platform rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_show_activate_sos_bodyguard);
		// The window's attributes are WindowManager.LayoutParams, so the cast back is valid; only
		// width and height change.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);
	}
	
	/**
	 * Overloads Dialog.setTitle(CharSequence). A call with a String argument binds here and writes
	 * into the layout's own title view instead of the window title.
	 */
	public void setTitle(String title)
	{
		TextView titleText = (TextView) findViewById(R.id.custom_dialog_title);
		titleText.setText(title);
		titleText.setVisibility(View.VISIBLE);
	}

	public void setMessage(String message)
	{
		TextView messageText = (TextView) findViewById(R.id.custom_dialog_message);
		messageText.setText(message);
		messageText.setVisibility(View.VISIBLE);
	}
	/**
	 * Each button setter replaces any earlier text and click listener on that button.
	 */
	public void setPositiveBtnFirst(String str, View.OnClickListener listenter)
	{
		Button sureBtn = (Button) findViewById(R.id.custom_dialog_btn1);
		sureBtn.setText(str);
		sureBtn.setOnClickListener(listenter);
		sureBtn.setVisibility(View.VISIBLE);
	}
	public void setPositiveBtnSecond(String str, View.OnClickListener listenter)
	{
		Button sureBtn = (Button) findViewById(R.id.custom_dialog_btn2);
		sureBtn.setText(str);
		sureBtn.setOnClickListener(listenter);
		sureBtn.setVisibility(View.VISIBLE);
	}
	public void setNegativeButton(String str, View.OnClickListener listenter) {
		Button cancleBtn = (Button) findViewById(R.id.custom_dialog_cancle);
		cancleBtn.setText(str);
		cancleBtn.setOnClickListener(listenter);
		cancleBtn.setVisibility(View.VISIBLE);
		dismiss();
	}

	public void dialog_dismiss()
	{
		dismiss();
	}
}
