package com.welbefen.dy.doorbell.activities.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.modle.Notice;

import java.util.List;

/**
 * 物业通知适配器：标题（带小区名）、内容、时间，未读（isRead 不为 1）显示未读图标。
 */
public class NoticeAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Notice> data;

	public NoticeAdapter(Activity context, List<Notice> notices) {
		mInflater = LayoutInflater.from(context);
		this.data = notices;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.notice_item, null);
			holder.state = (ImageView) convertView.findViewById(R.id.notice_state_icon);
			holder.title = (TextView) convertView.findViewById(R.id.notice_title);
			holder.content = (TextView) convertView.findViewById(R.id.notice_content);
			holder.time = (TextView) convertView.findViewById(R.id.notice_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Notice notice = data.get(position);
		String community = notice.getCommunityName();
		holder.title.setText(community == null || community.equals("") ? notice.getTitle()
				: "[" + community + "]" + notice.getTitle());
		holder.content.setText(notice.getContent());
		holder.time.setText(notice.getCreateDate());
		holder.state.setImageResource(notice.getIsRead() == 1 ? R.drawable.notice_readed_icon
				: R.drawable.notice_no_read_icon);
		return convertView;
	}

	private static class ViewHolder {
		ImageView state;
		TextView title;
		TextView content;
		TextView time;
	}
}
