/*
 * Turns a list of visitors into one flat list that mixes month header strings with Visitor
 * entries, and renders each entry by its runtime type. setData groups visitors under a year-month
 * key taken from their visit timestamp, or under an unknown-time label when the date is blank. It
 * inserts a key just before the first visitor that carries it. Visitor rows show the photo,
 * community name and visit time, highlight missed calls, and open the photo in ImageViewActivity
 * when tapped.
 */
package com.welbefen.dy.doorbell.activities.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.ImageViewActivity;
import com.welbefen.dy.doorbell.activities.customview.CircleImageView;
import com.welbefen.dy.doorbell.modle.Visitor;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.LoadImageUtil;

import java.util.ArrayList;
import java.util.List;

public class VisitorAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Holds String headers and Visitor items in display order; the positions here are the list
	 * positions.
	 */
	private List<Object> data = new ArrayList<Object>();
	private Activity context;

	public VisitorAdapter(Activity context, List<Visitor> visitors) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		setData(visitors);
	}

	/**
	 * Clearing first is what keeps headers from being added twice, because setData only appends.
	 */
	public void notifyDataSetChanged(List<Visitor> list) {
		data.clear();
		setData(list);
		super.notifyDataSetChanged();
	}

	/**
	 * Appends to the existing entries and throws on a null list. With input ordered Jan, Jan, Feb
	 * the result is [Jan, v1, v2, Feb, v3]. With unsorted input Jan, Feb, Jan the result is [Jan,
	 * v1, Feb, v2, v3], so the last visitor lands under Feb. A visit date that is not numeric
	 * throws NumberFormatException.
	 */
	public void setData(List<Visitor> visitors) {
		for (Visitor v : visitors) {
			String key = "";
			if (v.getVisitDate() == null || v.getVisitDate().trim().equals("")) {
				key = "未知时间";
			} else {
				key = DateTimeUtils.getDateYM(Long.parseLong(v.getVisitDate()));
			}
			// The header is added only once per key, because contains compares it with the keys
			// already in the list.
			if (!data.contains(key)) {
				data.add(key);
			}
			data.add(v);
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 1.去仓库拿对象
		// 2.根据对象初始化操作

		Object object = getItem(position);

		View view = null;
		// Header entries are the Strings added by setData; every other entry is cast to Visitor.
		if (object instanceof String) {
			String group = (String) object;
			view = mInflater.inflate(R.layout.visitor_item_group, null);
			TextView textView = (TextView) view.findViewById(R.id.tv_group_time);
			textView.setText(group);
		} else {
			final Visitor visitor = (Visitor) object;
			view = mInflater.inflate(R.layout.visitor_item, null);
			CircleImageView imageView = (CircleImageView) view.findViewById(R.id.iv_visitor_photo);
			LoadImageUtil.downCPicFromNetWork(context,imageView, R.drawable.defalut_user_photo , visitor.getVisitorImage());
			TextView name = (TextView) view.findViewById(R.id.tv_village);
			name.setText("[" + visitor.getCommunityName() + "]");
			TextView time = (TextView) view.findViewById(R.id.tv_time);
			// Blank dates get the same unknown-time label here as in the grouping.
			if (visitor.getVisitDate() == null || visitor.getVisitDate().trim().equals("")) {
				time.setText("未知时间");
			} else {
				time.setText(DateTimeUtils.getDatetime(Long.valueOf(Long.parseLong(visitor.getVisitDate()))));
			}
			// A missedCalls value of 1 turns the name and time orange; any other value sets them
			// black.
			if (visitor.getMissedCalls() == 1) {
				name.setTextColor(Color.parseColor("#FF7C4E"));	
				time.setTextColor(Color.parseColor("#FF7C4E"));	
			}else{
				name.setTextColor(context.getResources().getColor(R.color.font_black));
				time.setTextColor(context.getResources().getColor(R.color.font_black));
			}
			imageView.setUseDefaultStyle(false);
			imageView.setDrawingCacheEnabled(true);
			// The tap passes the visitor's image URL under the "imgUrl" extra.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,ImageViewActivity.class);
					intent.putExtra("imgUrl", visitor.getVisitorImage());
					context.startActivity(intent);
				}
			});
		}
		return view;
	}

}
