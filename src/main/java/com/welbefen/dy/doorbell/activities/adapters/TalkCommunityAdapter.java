package com.welbefen.dy.doorbell.activities.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.modle.TalkCommunity;

import java.util.List;

/**
 * 联系物业的小区列表：小区名，有未读消息（isRead 为 0）时提示。
 */
public class TalkCommunityAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<TalkCommunity> data;

	public TalkCommunityAdapter(Activity context, List<TalkCommunity> communities) {
		mInflater = LayoutInflater.from(context);
		this.data = communities;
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
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.talk_community_list_item, null);
		}
		TalkCommunity community = data.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.tv_talk_community_name);
		TextView content = (TextView) convertView.findViewById(R.id.tv_talk_community_content);
		name.setText(community.getName());
		content.setText(community.getIsRead() == 0 ? "您有新的物业消息" : "点击与物业对话");
		return convertView;
	}
}
