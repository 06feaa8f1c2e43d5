/*
 * Shows call-for-help history grouped by month in a single list. setData flattens the records into
 * one list that mixes String headers with Recorder entries. getView picks the header or the record
 * layout by checking each element's type. notifyDataSetChanged(List) rebuilds that list from new
 * records and then refreshes the view.
 */
package com.welbefen.dy.doorbell.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.modle.Recorder;
import com.welbefen.dy.doorbell.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 寻求帮助历史记录
 */
public class SeekForAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Holds both header strings and Recorder objects, which is why the element type is Object.
	 */
	private List<Object> data = new ArrayList<Object>();
	private Context context;

	public SeekForAdapter(Context context, List<Recorder> list) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		setData(list);
	}

	/**
	 * Clears the old entries before rebuilding; without the clear, new records would be added
	 * after the old ones.
	 */
	public void notifyDataSetChanged(List<Recorder> list) {
		this.data.clear();
		setData(list);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<Recorder> reconders) {
		// A null argument makes this loop throw a NullPointerException.
		for (Recorder v : reconders) {
			String key = "";
			// A start date of 0 puts the record under the 未知时间 header; otherwise the header is the
			// record's year and month.
			if (v.getRequestStartDate() != 0) {
				key = DateTimeUtils.getDateYM(v.getRequestStartDate());
			} else {
				key = "未知时间";
			}

			// A header is added only the first time its key appears, so records must already be
			// grouped by month. With the order Jan, Feb, Jan, the second January record would
			// appear under the February header.
			if (!data.contains(key)) {
				data.add(key);
			}
			data.add(v);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Object object = getItem(position);
		View view;
		// A String element is a month header; every other element is treated as a Recorder.
		if (object instanceof String) {
			String group = (String) object;
			view = mInflater.inflate(
					R.layout.activity_seek_help_recorder_group_item, null);
			TextView textView = (TextView) view.findViewById(R.id.tv_group_date);
			textView.setText(group);
		} else {
			view = mInflater.inflate(R.layout.activity_seek_help_recorder_item,
					null);
			TextView tvdate = (TextView) view.findViewById(R.id.tv_date);
			tvdate.setText(DateTimeUtils.getDatetime(((Recorder) object)
					.getRequestStartDate()));
			TextView tvDuration = (TextView) view.findViewById(R.id.tv_duration);
			// The call duration is shown with the minute unit 分钟 appended.
			tvDuration.setText(((Recorder) object).getCallDuration() + "分钟");
		}

		return view;
	}

}
