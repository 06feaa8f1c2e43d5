package com.welbefen.dy.doorbell.activities.customview.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;

/**
 * 滚轮选择器：选中行用 selectTextSize、其它行用 unSelectTextSize 显示，中间一行下面画选中底色（wheel_val）。
 */
public class WheelView extends TosGallery {

	private int selectTextSize;
	private int unSelectTextSize;
	private Drawable selectorDrawable;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selectorDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setSelectTextSize(int selectTextSize) {
		this.selectTextSize = selectTextSize;
		requestLayout();
	}

	public void setUnSelectTextSize(int unSelectTextSize) {
		this.unSelectTextSize = unSelectTextSize;
		requestLayout();
	}

	@Override
	protected void onRowLaidOut(View child, boolean selected) {
		super.onRowLaidOut(child, selected);
		int size = selected ? selectTextSize : unSelectTextSize;
		if (size > 0 && child instanceof TextView) {
			((TextView) child).setTextSize(size);
		}
	}

	/**
	 * Draws the band behind the middle row, under the rows themselves.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View selected = getSelectedView();
		if (selected != null) {
			int h = selected.getHeight();
			int top = (getHeight() - h) / 2;
			selectorDrawable.setBounds(0, top, getWidth(), top + h);
			selectorDrawable.draw(canvas);
		}
	}
}
