/*
 * Shows a bottom popup with three linked wheels for province, city and area, filled from CityDao
 * and reported through OnCitySelectListener when the popup is dismissed. Each wheel's list begins
 * with a placeholder entry of id -1 meaning no choice. Choosing a province reloads the city list
 * with that province's children and resets the area list; choosing a city reloads the area list.
 * Each change clears the lower choices and rewrites the address text, and the adapters receive the
 * rebuilt lists through refereshData. On dismissal the current choices and two flags telling
 * whether an offered level was left unpicked are passed to the listener.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.graphics.drawable.ColorDrawable;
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
import com.welbefen.dy.doorbell.dao.CityDao;
import com.welbefen.dy.doorbell.dao.impl.CityDaoImpl;
import com.welbefen.dy.doorbell.modle.City;
import com.welbefen.dy.doorbell.util.DensityUtil;
import com.welbefen.dy.doorbell.util.Logger;

import java.util.ArrayList;
import java.util.List;

// 城市选择弹出
public class SelectCityPopWindow extends PopupWindow implements PopupWindow.OnDismissListener {
	private String TAG = "SelectCityPopWindow";

	private View view;
	private TextView tv;

	private BasicDataActivity context;
	private OnCitySelectListener citySelectListener;
	private NumberAdapter provinceAdapter;
	private NumberAdapter cityAdapter;
	private NumberAdapter areaAdapter;

	/**
	 * Index 0 of each list is its placeholder; real entries start at index 1.
	 */
	private List<City> provinceList;
	private List<City> cityList;
	private List<City> areaList;
	/**
	 * Current choices; null while the matching wheel rests on its placeholder.
	 */
	private City province;
	private City city;
	private City area;

	/**
	 * Placeholder objects reused at the head of every rebuilt list.
	 */
	private City tempProvince;
	private City tempCity;
	private City tempArea;

	private WheelView provinceView;
	private WheelView cityView;
	private WheelView areaView;
	private View anchor;

	private CityDao cityDao;

	public SelectCityPopWindow(BasicDataActivity context, View anchor, OnCitySelectListener citySelectListener) {
		view = LayoutInflater.from(context).inflate(R.layout.city_select, null);
		this.context = context;
		this.anchor = anchor;
		this.citySelectListener = citySelectListener;
		// Created before initWheelView, which queries it for the province level.
		cityDao = new CityDaoImpl(context);
		init();
		initWheelView();
	}

	private void init() {
		tv = (TextView) view.findViewById(R.id.tv_address);
		this.setOnDismissListener(this);
		this.setContentView(view);
		// 设置SelectCityPopWindow宽度
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectCityPopWindow高度
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setOutsideTouchable(true);
		// 设置SelectCityPopWindow动画
		this.setAnimationStyle(R.style.AnimBottom);
		this.setFocusable(true);
		this.setBackgroundDrawable(new ColorDrawable());
	}

	private void initWheelView() {
		tempProvince = new City();
		tempProvince.setName("省份");
		tempProvince.setId(-1);
		provinceList = new ArrayList<City>();
		provinceList.add(tempProvince);
		// Level-1 entries from the DAO follow the province placeholder.
		provinceList.addAll(cityDao.getCityByLevel(1));

		tempCity = new City();
		tempCity.setName("城市");
		tempCity.setId(-1);
		cityList = new ArrayList<City>();
		// City and area lists hold only their placeholders until a parent is chosen.
		cityList.add(tempCity);

		areaList = new ArrayList<City>();
		tempArea = new City();
		tempArea.setName("区域");
		tempArea.setId(-1);
		areaList.add(tempArea);

		provinceAdapter = new NumberAdapter(provinceList);
		cityAdapter = new NumberAdapter(cityList);
		areaAdapter = new NumberAdapter(areaList);

		provinceView = (WheelView) view.findViewById(R.id.wheel1);
		cityView = (WheelView) view.findViewById(R.id.wheel2);
		areaView = (WheelView) view.findViewById(R.id.wheel3);

		provinceView.setAdapter(provinceAdapter);
		cityView.setAdapter(cityAdapter);
		areaView.setAdapter(areaAdapter);

		provinceView.setSelectTextSize(16);// 设置被选择的字体大小
		provinceView.setUnSelectTextSize(13);// 设置未被选择的字体大小

		cityView.setSelectTextSize(16);
		cityView.setUnSelectTextSize(13);

		areaView.setSelectTextSize(16);
		areaView.setUnSelectTextSize(13);

		provinceView.setScrollCycle(true);
		cityView.setScrollCycle(true);
		areaView.setScrollCycle(true);

		// All three wheels start on their placeholders, matching the null choices.
		provinceView.setSelection(0, true);
		cityView.setSelection(0, true);
		areaView.setSelection(0, true);

		provinceView.setCallbackDuringFling(false);
		cityView.setCallbackDuringFling(false);
		areaView.setCallbackDuringFling(false);

		provinceView.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					province = null;
					// 城市列表不为默认值
					if (cityList.size() != 1) {
						cityList = new ArrayList<City>();
						cityList.add(tempCity);
						refereshAdapter(cityAdapter, cityList);
					}
				} else {
					// A position past the end falls back to the last province, e.g. position 40
					// with 35 entries uses index 34.
					if (position >= provinceList.size()) {
						position = provinceList.size() - 1;
					}
					province = provinceList.get(position);
					// A fresh list headed by the placeholder takes the chosen province's children,
					// looked up by its id; a null result leaves the placeholder alone.
					cityList = new ArrayList<City>();
					cityList.add(tempCity);
					List<City> tempList = cityDao.getCityById(province.getId());
					if (tempList != null) {
						cityList.addAll(tempList);
					}
					refereshAdapter(cityAdapter, cityList);
					// The city wheel returns to its placeholder because its list has just changed.
					cityView.setSelection(0, true);
				}
				// Any province change drops areas back to the placeholder, since they belonged to
				// the previous city.
				if (areaList.size() != 1) {
					areaList = new ArrayList<City>();
					areaList.add(tempArea);
					refereshAdapter(areaAdapter, areaList);
				}
				// Lower choices are cleared on every province change, including a return to the
				// placeholder.
				city = null;
				area = null;
				setTextView();
			}

			@Override
			public void onNothingSelected(TosAdapterView<?> parent) {
				Logger.D(TAG, TAG + "<<provinceView<<onItemSelectListener<<onNothingSeleted" + parent.toString());
			}
		});

		cityView.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {

				if (position == 0) {
					city = null;
					if (areaList.size() != 1) {
						areaList = new ArrayList<City>();
						areaList.add(tempArea);
						refereshAdapter(areaAdapter, areaList);
					}
				} else if (position > 0 && position < cityList.size()) {
					city = cityList.get(position);
					areaList = new ArrayList<City>();
					areaList.add(tempArea);
					List<City> tempList = cityDao.getCityById(city.getId());
					if (tempList != null) {
						areaList.addAll(tempList);
					}
					refereshAdapter(areaAdapter, areaList);
				}
				// The area wheel returns to its placeholder whatever branch ran, and area is
				// cleared with it.
				areaView.setSelection(0, true);
				area = null;
				setTextView();
			}

			@Override
			public void onNothingSelected(TosAdapterView<?> parent) {

			}
		});

		areaView.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					area = null;
				} else if (position > 0 && position < areaList.size()) {
					area = areaList.get(position);
				}
				setTextView();
			}

			@Override
			public void onNothingSelected(TosAdapterView<?> parent) {

			}
		});

		provinceView.setUnselectedAlpha(0.5f);
		cityView.setUnselectedAlpha(0.5f);
		areaView.setUnselectedAlpha(0.5f);

	}

	/**
	 * Swaps newList into the given adapter, whose notifyDataSetChanged makes the wheel reload its
	 * rows.
	 */
	private void refereshAdapter(NumberAdapter adapter, List<City> newList) {
		if (adapter == null) {
			adapter = new NumberAdapter(newList);
		} else {
			adapter.refereshData(newList);
		}
	}

	/**
	 * Names are joined with no separator, e.g. province P, city C and area D show PCD; with no
	 * province the text is cleared first.
	 */
	private void setTextView() {
		if (province != null) {
			tv.setText("" + province.getName());
		} else {
			tv.setText("");
		}
		if (city != null) {
			tv.append("" + city.getName());
		}
		if (area != null) {
			tv.append("" + area.getName());
		}
	}

	public void show() {
		showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	public void onDismiss() {
		boolean hasSelectCity = true;
		// A level counts as unpicked only when real options were offered (list size above 1) and
		// none was chosen. Example: a province with 5 cities and city still null gives false; a
		// province with no child cities leaves the list at size 1 and gives true.
		if (cityList != null && cityList.size() > 1 && city == null) {
			hasSelectCity = false;
		}
		boolean hasSelectArea = true;
		if (areaList != null && areaList.size() > 1 && area == null) {
			hasSelectArea = false;
		}
		// Runs on every dismissal, so null province, city or area values are passed on as they
		// are.
		citySelectListener.onCitySelect(province, city, area, hasSelectCity, hasSelectArea);
	}

	public interface OnCitySelectListener {
		void onCitySelect(City province, City city, City area, boolean hasSelectCity, boolean hasSelectArea);
	}

	private class NumberAdapter extends BaseAdapter {
		/**
		 * Replaced wholesale by refereshData; the popup keeps the same adapter instance for each
		 * wheel.
		 */
		private List<City> mData;

		private int mHeight = 50;

		public NumberAdapter(List<City> mData) {
			// 设置子项显示控件的高度
			mHeight = DensityUtil.dip2px(context, mHeight);
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public View getItem(int position) {
			return getView(position, null, null);
		}

		@Override
		public long getItemId(int position) {

			// Clamps to the last index, e.g. position 7 in a list of 5 returns 4; an empty list
			// yields -1.
			if (position >= mData.size()) {
				position = mData.size() - 1;
			}

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			WheelTextView txet = null;
			// Only a newly made view gets layout params, centring and black text; a reused view is
			// just cast below.
			if (convertView == null) {
				// 自定义控件，用以作为适配器返回视图
				convertView = new WheelTextView(context);
				convertView.setLayoutParams(new TosGallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
				txet = (WheelTextView) convertView;
				txet.setGravity(Gravity.CENTER);
				txet.setTextColor(context.getResources().getColor(R.color.font_black));
			}
			// Same clamp as getItemId, so a position beyond a shrunk list shows the last entry's
			// name.
			if (position >= mData.size()) {
				position = mData.size() - 1;
			}
			String text = mData.get(position).getName();
			if (txet == null) {
				txet = (WheelTextView) convertView;
			}
			txet.setText(text);
			txet.setTextSize(13);
			return convertView;
		}

		/**
		 * Keeps the given list itself rather than a copy, then tells the wheel its rows changed.
		 */
		public void refereshData(List<City> newList) {
			this.mData = newList;
			notifyDataSetChanged();
		}
	}

}
