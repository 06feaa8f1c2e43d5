/*
 * Shows a bottom-anchored popup with three wheels for year, month and day, starting at today's
 * date, and reports the chosen date as text when the popup closes. The year and month wheels write
 * into the shared year, month and day fields. Then initDayAdapter swaps the day wheel's list to
 * the right month length, and the day is clamped to it. The day wheel writes day through getDay.
 * Each change rewrites the label through setTextView, and onDismiss hands that label's text to the
 * OnDateSelectListener, so the listener receives a string such as 2024年3月5日 rather than numbers.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.BasicDataActivity;
import com.welbefen.dy.doorbell.activities.customview.wheelview.TosAdapterView;
import com.welbefen.dy.doorbell.activities.customview.wheelview.TosGallery;
import com.welbefen.dy.doorbell.activities.customview.wheelview.WheelTextView;
import com.welbefen.dy.doorbell.activities.customview.wheelview.WheelView;
import com.welbefen.dy.doorbell.util.DensityUtil;

import java.util.Calendar;

public class SelectDatePopWindow extends PopupWindow implements PopupWindow.OnDismissListener{

	private BasicDataActivity context;//上下文activity
	private View view;//popWindow显示的view
	private View anchor;//popWindow的依附的view
	
	private WheelView wv_year,wv_month,wv_day;
	private TextView tv;
	
	/**
	 * Current selection. month runs 1–12 and day starts at 1, matching the values on the wheels
	 * rather than Calendar's 0-based month.
	 */
	private int year,month,day;//初始化年月日
	private NumberAdapter yearAdapter,monthAdapter,dayAdapter;
	/**
	 * Filled in initWheelView with the current year and the 99 years before it, newest first, so
	 * index 0 is this year.
	 */
	private int[] yearS = new int[100];//年
	private int[] monthS = new int[12];//月
	/**
	 * Months that have 31 days; initDayAdapter checks the month against this list to pick the
	 * 31-entry day list.
	 */
	private int[] thirtyDayMonthS = new int[]{
			1,3,5,7,8,10,12
	};
	/**
	 * Both flags are set by initDayAdapter and read by getDay, so getDay maps positions against
	 * the list that was chosen last.
	 */
	private boolean isThirtyOneDays = false;//是否是31天的月份
	private boolean isLeapYear = false;//是否闰年
	
	private int[] february = new int[]{//二月（28天）
		1 , 2 , 3 , 4 , 5 , 6 , 7 , 8 , 9 , 10 , 11 , 12 , 13 , 14 , 15 , 16 , 17 , 18 , 19 , 20 , 21 , 22 , 23 , 24 , 25 , 26 , 27 , 28
	};
	private int[] thirtyOneDays = new int[]{//三十一天
		1 , 2 , 3 , 4 , 5 , 6 , 7 , 8 , 9 , 10 , 11 , 12 , 13 , 14 , 15 , 16 , 17 , 18 , 19 , 20 , 21 , 22 , 23 , 24 , 25 , 26 , 27 , 28 , 29 , 30 , 31
	};
	private int[] thirtyDays = new int[]{//三十天
		1 , 2 , 3 , 4 , 5 , 6 , 7 , 8 , 9 , 10 , 11 , 12 , 13 , 14 , 15 , 16 , 17 , 18 , 19 , 20 , 21 , 22 , 23 , 24 , 25 , 26 , 27 , 28 , 29 , 30 
	};
	private int[] februaryLeap = new int[]{//二月闰年（29天）
		1 , 2 , 3 , 4 , 5 , 6 , 7 , 8 , 9 , 10 , 11 , 12 , 13 , 14 , 15 , 16 , 17 , 18 , 19 , 20 , 21 , 22 , 23 , 24 , 25 , 26 , 27 , 28 , 29 
	};
	
	private final int FLAG_YEAR = 33;//标记是年份
	private final int FLAG_MONTH = 34;//标记是月份
	private final int FLAG_DAY = 35;//标记是天数
	
	/**
	 * Records which day list dayAdapter holds, so initDayAdapter swaps data only when the month
	 * length changes. It is 0 before the first call, so the first call never matches a tag.
	 */
	public int currenTag = 0;//标记当前dayAdapter的天数类型
	public final int TAG_TWENTY_NINE = 41;//标记是二月-29天
	public final int TAG_TWENTY_EIGHT = 40;//标记是二月-28天
	public final int TAG_TWENTY_THIRTY = 48;//标记是30天
	public final int TAG_TWENTY_THIRTY_ONE = 49;//标记是31天
	/**
	 * Makes the first checkDay call pass unconditionally, so the first initDayAdapter call always
	 * builds dayAdapter.
	 */
	private boolean isFirst = true;
	
	private OnDateSelectListener dateSelectListener;
	
	/**
	 *	构造函数
	 */
	public SelectDatePopWindow(BasicDataActivity context,View anchor
			,OnDateSelectListener dateSelectListener)
	{
		this.view = LayoutInflater.from(context)
				.inflate(R.layout.date_select, null);
		this.context = context;
		this.anchor = anchor;
		this.dateSelectListener = dateSelectListener;
		
		// init must run first: initWheelView calls setTextView, which writes to tv, and tv is
		// looked up in init.
		init();
		initWheelView();
	}
	
	/**
	 *	初始化
	 */
	private void init()
	{
		tv = (TextView) view.findViewById(R.id.tv_address);
		
		setOnDismissListener(this);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setAnimationStyle(R.style.AnimBottom);
		setFocusable(true);
		// Gives the window a background so that, with outside-touchable and focusable set, touches
		// outside the popup can dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
	}
	
	/**
	 *	初始化WheelView
	 */
	@SuppressWarnings("deprecation")
	private void initWheelView()
	{
		//初始化当前的年月日
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so adding 1 gives the 1–12 value that later indexes
		// monthS[month-1].
		month = calendar.get(Calendar.MONTH)+1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		setTextView();
		
		int len = 100;
		//初始化年份
		for(int i=0;i<len;i++)
		{
			// For example, in 2024 this fills yearS[0]=2024 down to yearS[99]=1925.
			yearS[i] = year-i;
		}
		
		len  = 12;
		//初始化月份
		for(int i=0;i<len;i++)
		{
			monthS[i] = i+1;
		}
		
		wv_year = (WheelView) view.findViewById(R.id.wheel1);
		wv_month = (WheelView) view.findViewById(R.id.wheel2);
		wv_day = (WheelView) view.findViewById(R.id.wheel3);
		
		wv_year.setScrollCycle(true);
		wv_month.setScrollCycle(true);
		wv_day.setScrollCycle(true);
		
		//初始化年月日 adapter
		yearAdapter = new NumberAdapter(yearS,FLAG_YEAR);
		monthAdapter = new NumberAdapter(monthS,FLAG_MONTH);
		// Must come before wv_day.setAdapter, because dayAdapter stays null until this first call
		// creates it.
		initDayAdapter();
		
		wv_year.setAdapter(yearAdapter);
		wv_month.setAdapter(monthAdapter);
		wv_day.setAdapter(dayAdapter);
		
		//初始化显示位置
		wv_year.setSelection(0,true);
		wv_month.setSelection(month-1,true);
		wv_day.setSelection(day-1,true);
		
		wv_year.setSelectTextSize(20);
		wv_year.setUnSelectTextSize(15);
		
		wv_month.setSelectTextSize(20);
		wv_month.setUnSelectTextSize(15);
		
		wv_day.setSelectTextSize(20);
		wv_day.setUnSelectTextSize(15);
		
		wv_year.setCallbackDuringFling(false);
		wv_month.setCallbackDuringFling(false);
		wv_day.setCallbackDuringFling(false);
		
		wv_year.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(TosAdapterView<?> parent, View view,
					int position, long id) {
				// A year change alters the day count only for February. For example, on 29 Feb
				// 2024, moving to 2023 shrinks the list to 28, so day becomes 28 and the wheel
				// selects position 27.
				year = yearS[position];
				initDayAdapter();
				if(day > dayAdapter.getCount())
					day = dayAdapter.getCount();
				wv_day.setSelection(day-1,true);
				setTextView();
			}

			@Override
			public void onNothingSelected(TosAdapterView<?> parent) {
				
			}
			
		});
		
		wv_month.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(TosAdapterView<?> parent, View view,
					int position, long id) {
				month = monthS[position];
				// Swaps the day list to match the new month, then re-selects the same day number
				// on the wheel, clamped to the month's last day.
				initDayAdapter();
				// Example: day 31 in January, then April is picked; the list now has 30 entries,
				// so day becomes 30 and position 29 is selected.
				if(day > dayAdapter.getCount())
					day = dayAdapter.getCount();
				wv_day.setSelection(day-1,true);
				setTextView();
			}

			@Override
			public void onNothingSelected(TosAdapterView<?> parent) {
				
			}
			
		});
		
		wv_day.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(TosAdapterView<?> parent, View view,
					int position, long id) {
				// Turns the wheel position into a day number using the list that matches the
				// current month.
				getDay(position);
			}

			@Override
			public void onNothingSelected(TosAdapterView<?> parent) {
				
			}
			
		});
		
		wv_year.setUnselectedAlpha(0.5f);
		wv_month.setUnselectedAlpha(0.5f);
		wv_day.setUnselectedAlpha(0.5f);
	}
	
	/**
	 *	初始化天数
	 */
	private void initDayAdapter()
	{
		// Recomputes the leap-year and 31-day flags from year and month, then swaps the day list
		// only if its kind differs from currenTag.
		isLeapYear = isLeapYear(year);
		isThirtyOneDays = false;
		for(int i=0;i<thirtyDayMonthS.length;i++)
		{
			// monthS holds 1..12 in order, so monthS[month-1] equals month.
			if(monthS[month-1] == thirtyDayMonthS[i])
			{
				isThirtyOneDays = true;
			}
		}
		if(isThirtyOneDays)
		{
			//当前月份是31天的月份
			if(currenTag != TAG_TWENTY_THIRTY_ONE
					&& checkDay())
			{
				//重新生成31天的dayAdapter
				refereshDayAdapter(thirtyOneDays);
				currenTag = TAG_TWENTY_THIRTY_ONE;
			}
		}else {
			//当前月份不是31天的月份
			if(monthS[month-1] == 2)
			{
				//当前月份为2月
				if(isLeapYear)
				{
					//当前为闰年
					if((currenTag != TAG_TWENTY_NINE)
							&& checkDay())
					{
						//当前月份为闰年二月-29天
						//重新生成闰年二月-29天的 dayAdapter
						refereshDayAdapter(februaryLeap);
						currenTag = TAG_TWENTY_NINE;
					}
				}else {
					//当前不为闰年，当前为平年二月-28天
					if((currenTag != TAG_TWENTY_EIGHT)
							&& checkDay())
					{
						//重新生成平年二月-28天的 dayAdapter
						refereshDayAdapter(february);
						currenTag = TAG_TWENTY_EIGHT;

					}
				}
			}else {
				//当前月份为不是2月
				if((currenTag != TAG_TWENTY_THIRTY)
						&& checkDay())
				{
					//重新生成30天的 dayAdapter
					refereshDayAdapter(thirtyDays);
					currenTag = TAG_TWENTY_THIRTY;
				}
			}
		}
	}
	
	/**
	 *	判断day是否需要转换
	 */
	private boolean checkDay()
	{
		// The first call always passes. Later calls pass only while day is within 1..31; otherwise
		// the day list is left unchanged.
		if(isFirst)
		{
			isFirst = false;
			return true;
		}else {
			if(day >= 1 && day <= 31)
			{
				return true;
			}else {
				return false;
			}
		}
	}
	
	/**
	 *	重新生成dayAdapter
	 */
	private void refereshDayAdapter(int[] data)
	{
		// The first call creates the adapter; later calls replace its array and notify the wheel
		// so it redraws.
		if(dayAdapter == null)
		{
			dayAdapter = new NumberAdapter(data,FLAG_DAY);
		}else {
			dayAdapter.refereData(data);
		}
	}
	
	private void getDay(int position)
	{
		// Uses the flags from the last initDayAdapter call. A position past the end of the chosen
		// list leaves day unchanged.
		if(isThirtyOneDays)
		{
			//当前为31天月份
			if(thirtyOneDays.length > position)
			{
				//切换成当前位置 day
				day = thirtyOneDays[position];
			}
		}else {
			//当前不为31天月份
			if(monthS[month-1] == 2)
			{
				//当前为二月份
				if(isLeapYear)
				{
					//当前为闰年
					if(februaryLeap.length > position)
					{
						day = februaryLeap[position];
					}
				}else {
					//当前为平年
					if(february.length > position)
					{
						day = february[position];
					}
				}
			}else {
				//当前不为二月份
				if(thirtyDays.length > position)
				{
					day = thirtyDays[position];
				}
			}
		}
		
		setTextView();
	}
	
	/**
	 *	填充字段
	 */
	private void setTextView()
	{
		// Example: year 2024, month 3, day 5 gives 2024年3月5日, and onDismiss reports exactly this
		// text.
		tv.setText(year+"年"+month+"月"+day+"日");
	}
	
	/**
	 *	显示方法
	 */
	public void show()
	{
		// Places the popup at the bottom centre of the window holding anchor; the AnimBottom style
		// set in init animates its entry.
		showAtLocation(anchor,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	/**
	 *	判断是否闰年
	 */
	private boolean isLeapYear(int year)
	{
		// Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
		if((year%4 == 0 && year%100 != 0)
				|| year%400 == 0)
			return true;
		else return false;
	}
	
	/**
	 * Backs a wheel with an int array; flag picks the unit suffix appended to each value.
	 */
	private class NumberAdapter extends BaseAdapter
	{
		private int mHeight = 50;
		private int[] mData;
		private int flag;
		
		public NumberAdapter(int[] data,int flag)
		{
			// Converts the 50 dip row height to pixels for this screen, once per adapter instance.
			mHeight = DensityUtil.dip2px(context, mHeight);
			mData = data;
			this.flag = flag;
		}
		
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.length;
		}

		@Override
		public View getItem(int position) {
			// Builds a fresh row view on each call, with no parent and no recycling.
			return getView(position,null,null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WheelTextView wtv = null;
			// Only new rows get layout params and gravity. A recycled convertView is cast to
			// WheelTextView and reused as it is.
			if(convertView == null)
			{
				convertView = new WheelTextView(context);
				ViewGroup.LayoutParams params = new TosGallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
				convertView.setLayoutParams(params);
				wtv = (WheelTextView) convertView;
				wtv.setTextSize(15);
				wtv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			}
			
			String temp = "";
			// FLAG_DAY appends 日, FLAG_MONTH appends 月, and any other flag appends 年.
			if(flag == FLAG_DAY)
				temp = mData[position]+"日";
			else if(flag == FLAG_MONTH)
				temp = mData[position]+"月";
			else {
				temp = mData[position]+"年";
			}
			if(wtv == null)
				wtv = (WheelTextView) convertView;
			wtv.setText(temp);
			wtv.setTextSize(20);
			wtv.setTextColor(context.getResources().getColor(R.color.font_black));
			
			return convertView;
		}
		
		public void refereData(int[] newData)
		{
			this.mData = newData;
			
			this.notifyDataSetChanged();
		}
		
	}

	/******************** listener  **************************************/
	@Override
	public void onDismiss() {
		// Runs on every dismissal, including outside touches and Back, so whatever the label last
		// showed is reported; dateSelectListener must be non-null.
		this.dateSelectListener.onDateSelect(tv.getText().toString());
	}
	
	public interface OnDateSelectListener
	{
		public void onDateSelect(String date);
	}
	
}
