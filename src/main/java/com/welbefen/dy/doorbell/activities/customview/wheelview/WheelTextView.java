package com.welbefen.dy.doorbell.activities.customview.wheelview;

import android.content.Context;
import android.widget.TextView;

/**
 * 滚轮中的一行文字；WheelView 按是否选中改变它的字号。
 */
public class WheelTextView extends TextView {

	public WheelTextView(Context context) {
		super(context);
	}
}
