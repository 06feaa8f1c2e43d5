/*
 * Shows a bottom popup with one wheel listing either the four blood types (flag 3) or the two
 * sexes (flag 4), and reports the wheel's value through OnBloodSexSelectListener when the popup is
 * dismissed. The constructor inflates the layout and picks the data by flag; init then configures
 * the window before initWheelView fills the wheel through NumberAdapter. Each wheel selection
 * overwrites currentType, so any dismissal reports the last selected entry with the flag given at
 * construction.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.BasicDataActivity;
import com.welbefen.dy.doorbell.activities.customview.wheelview.TosAdapterView;
import com.welbefen.dy.doorbell.activities.customview.wheelview.TosGallery;
import com.welbefen.dy.doorbell.activities.customview.wheelview.WheelTextView;
import com.welbefen.dy.doorbell.activities.customview.wheelview.WheelView;
import com.welbefen.dy.doorbell.util.DensityUtil;

// 血型、性别选择弹出
public class SelectBloodTypeOrSexPopWindow extends PopupWindow implements PopupWindow.OnDismissListener {
	private View view;
	private BasicDataActivity context;
	private OnBloodSexSelectListener bloodSexSelectListener;
	private int flag;
	private View anchor;

	/**
	 * Stays null for any flag other than 3 or 4; the adapter then shows no rows and onDismiss
	 * calls no listener.
	 */
	private String[] mData;

	private WheelView wheelView;

	/**
	 * Value reported if no selection callback has run before dismissal.
	 */
	private String currentType = "A";

	public SelectBloodTypeOrSexPopWindow(BasicDataActivity context, View anchor, int flag, OnBloodSexSelectListener bloodSexSelectListener) {
		view = LayoutInflater.from(context).inflate(R.layout.blood_type_select, null);
		this.flag = flag;
		this.bloodSexSelectListener = bloodSexSelectListener;
		if (flag == 3) {
			mData = new String[] { "A", "B", "AB", "O" };
		} else if (flag == 4) {
			mData = new String[] { "男", "女" };
		}
		// context must be stored before initWheelView, because NumberAdapter reads it for pixel
		// conversion, new text views and colours.
		this.context = context;
		this.anchor = anchor;
		init();
		initWheelView();
	}

	private void init() {
		this.setOnDismissListener(this);
		this.setContentView(view);
		// 设置SelectBloodTypeOrSexPopMenu宽度
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectBloodTypeOrSexPopMenu高度
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Outside touches plus focus let a tap outside or the back key dismiss the popup, which
		// fires onDismiss; the background drawable is needed by older PopupWindow versions for
		// outside touches to dismiss it.
		this.setOutsideTouchable(true);
		// 设置SelectBloodTypeOrSexPopMenu动画
		this.setAnimationStyle(R.style.AnimBottom);
		this.setFocusable(true);
		this.setBackgroundDrawable(new BitmapDrawable());
	}

	private void initWheelView() {
		wheelView = (WheelView) view.findViewById(R.id.wheel1);
		wheelView.setSelectTextSize(20);// 设置被选择的字体大小
		wheelView.setUnSelectTextSize(15);// 设置未被选择的字体大小
		wheelView.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
				// position indexes mData directly, so the adapter's rows must keep mData's order.
				currentType = mData[position];
			}

			@Override
			public void onNothingSelected(TosAdapterView<?> parent) {
			}
		});
		wheelView.setUnselectedAlpha(0.5f);
		wheelView.setAdapter(new NumberAdapter());
		wheelView.setSelection(0, true);
	}

	public void show() {
		showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onDismiss() {
		// currentType is handed over with the same flag the popup was built with.
		if (flag == 3) {// 返回血型
			bloodSexSelectListener.onBloodSexSelect(currentType, 3);
		} else if (flag == 4) {// 返回性别
			bloodSexSelectListener.onBloodSexSelect(currentType, 4);
		}
	}

	public interface OnBloodSexSelectListener {
		void onBloodSexSelect(String temp, int flag);
	}

	private class NumberAdapter extends BaseAdapter {
		/**
		 * Row height, 50 dp converted to pixels through DensityUtil.dip2px in the constructor.
		 */
		private int mHeight = 50;

		public NumberAdapter() {
			// 设置子项显示控件的高度
			mHeight = DensityUtil.dip2px(context, mHeight);
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.length;
		}

		@Override
		public View getItem(int position) {
			// Builds a new row view on every call rather than reusing one.
			return getView(position, null, null);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			WheelTextView txet = null;
			// Only a newly made view gets layout params, centring and size 15; a reused view is
			// just cast below.
			if (convertView == null) {
				// 自定义控件，用以作为适配器返回视图
				convertView = new WheelTextView(context);
				convertView.setLayoutParams(new TosGallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
				txet = (WheelTextView) convertView;
				txet.setTextSize(15);
				txet.setGravity(Gravity.CENTER);
			}
			if (txet == null) {
				txet = (WheelTextView) convertView;
			}
			txet.setText(mData[position]);
			// Size 20 is set on every bind, so it replaces the 15 given at creation.
			txet.setTextSize(20);
			txet.setTextColor(context.getResources().getColor(R.color.font_black));
			return convertView;
		}
	}
}
