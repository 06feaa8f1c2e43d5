/*
 * Shows a dropdown under an anchor view that lists one row for each distinct community, followed
 * by a fixed row that opens HouseListActivity. filterList builds districtList from the supplied
 * houses, and MyAdapter reads that list plus the one extra row. Tapping a community row passes its
 * House to the hosting FirstPageActivity, and every tap dismisses the popup. refereshData rebuilds
 * the list after construction.
 */
package com.welbefen.dy.doorbell.activities.customview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.activities.HouseListActivity;
import com.welbefen.dy.doorbell.modle.House;

import java.util.ArrayList;
import java.util.List;

public class SelectDistrictPopWindow extends PopupWindow {

	private View view;// popWindow显示的view
	private View anchor;// popWindow的依附的view
	private Activity context;
	private ListView listview;
	private MyAdapter adapter;
	private List<House> districtList = new ArrayList<House>();

	/**
	 * 构造函数
	 */
	public SelectDistrictPopWindow(List<House> list, Activity context,
			View anchor) {
		this.view = LayoutInflater.from(context).inflate(
				R.layout.my_district_popwindow, null);
		this.context = context;
		this.anchor = anchor;
		// filterList runs before init, so the adapter attached in init counts the filtered list.
		filterList(list);
		init();
	}

	/**
	 * Deduplicates by community id, keeping the first house for each id in input order; for
	 * example, ids 5, 7, 5 give two rows, for 5 and 7.
	 */
	private void filterList(List<House> filterList) {
		districtList.clear();
		List<Integer> communityIds = new ArrayList<Integer>();
		for (House h : filterList) {
			if(communityIds.contains(h.getCommunityId()))
			{
				//这个社区已经存在，不再放入
			}else {
				communityIds.add(h.getCommunityId());
				districtList.add(h);
			}
		}
	}

	public void refereshData(List<House> list) {
		filterList(list);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 初始化
	 */
	private void init() {
		listview = (ListView) view.findViewById(R.id.listView1);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position is the extra row that getCount adds. Any other position is a
				// community, and the context must be a FirstPageActivity, or the cast throws
				// ClassCastException.
				if (position == districtList.size()) {
					// 管理我的小区
					context.startActivity(new Intent(context,
							HouseListActivity.class));
				} else {
					// 切换当前小区
					((FirstPageActivity) context)
							.updateTVDistrict(districtList.get(position));
				}

				dismiss();
			}

		});

		setContentView(view);
		// Width copies the anchor's width as measured now; if the anchor has not been laid out
		// yet, that width is 0.
		setWidth(anchor.getWidth());
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable());

	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Always one row more than the community count, for the management entry; with no
			// communities only that row shows.
			return (districtList == null || districtList.size() == 0) ? 1
					: districtList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.my_district_tv, null);
				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				holder.line = convertView.findViewById(R.id.view_line);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The trailing row always shows its divider; among community rows, only the first
			// hides it.
			if (position == districtList.size()) {
				holder.tv.setText("管理我的小区");
				holder.line.setVisibility(View.VISIBLE);
			} else {
				if (position == 0) {
					// 第一项隐藏分割线
					holder.line.setVisibility(View.INVISIBLE);

				} else {
					holder.line.setVisibility(View.VISIBLE);
				}
				holder.tv.setText((districtList.get(position).getCommunityName()));

			}

			return convertView;
		}

		class ViewHolder {
			TextView tv;
			View line;
		}

	}
}
