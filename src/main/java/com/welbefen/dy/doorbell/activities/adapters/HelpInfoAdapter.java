/*
 * Shows neighbor help notices in a list, one row per NeighborHelpInfo. Each row shows the type
 * name, the content and the formatted start time, plus a photo loaded from the network with a
 * default image. An unread row also shows a state icon whose picture depends on the notice type.
 * Rows are recycled through a ViewHolder stored in the view's tag.
 */
package com.welbefen.dy.doorbell.activities.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.modle.NeighborHelpInfo;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.LoadImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 求助信息适配器
 */
public class HelpInfoAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The initial empty list is replaced by the constructor's argument, which may be null;
	 * getCount handles a null list by returning 0.
	 */
	private List<NeighborHelpInfo> data = new ArrayList<NeighborHelpInfo>();
	private Activity context;

	public HelpInfoAdapter(Activity context, List<NeighborHelpInfo> helpInfos) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.data = helpInfos;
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
		// The holder lookups run only when a new row is inflated; a recycled row supplies its
		// cached holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.help_info_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_help_item_title);
			holder.content = (TextView) convertView.findViewById(R.id.tv_help_item_content);
			holder.time = (TextView) convertView.findViewById(R.id.tv_help_item_time);
			holder.photo = (ImageView) convertView.findViewById(R.id.iv_help_photo);
			holder.state = (ImageView) convertView.findViewById(R.id.iv_help_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NeighborHelpInfo helpInfo = (NeighborHelpInfo) getItem(position);
		holder.title.setText(helpInfo.getTypeName());
		holder.content.setText(helpInfo.getContent());
		holder.time.setText(DateTimeUtils.getDatetime(helpInfo
				.getRequestStartDate()));
		// The photo is loaded for every bind, with defalut_user_photo given as the fallback image
		// when the load has no picture.
		LoadImageUtil.downCPicFromNetWork(context, holder.photo,
				R.drawable.defalut_user_photo, helpInfo.getImagePath());
		// Visibility is set in both branches, so a recycled row that was read never keeps the
		// previous row's icon.
		if (helpInfo.getIsRead() == 1) {// 已查看则隐藏状态图标
			holder.state.setVisibility(View.GONE);
		} else {
			holder.state.setVisibility(View.VISIBLE);
			// Notice type 1 gets the help icon; any other type gets the security icon.
			if (helpInfo.getNoticeType() == 1) {
				holder.state.setImageResource(R.drawable.help_small_icon);
			} else {
				holder.state.setImageResource(R.drawable.security_small_icon);
			}
		}

		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView content;
		TextView time;
		ImageView photo;
		ImageView state;
	}

}
