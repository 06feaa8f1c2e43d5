/*
 * Adapts a list of TalkWithProperty messages to a chat-style list, where messages of type 2 use a
 * left layout showing the sender's name and all others use a right layout showing the logged-in
 * account's image fetched over the network. Every row also shows the message text and a time
 * formatted from its creation timestamp. getView inflates a new row on every call, so rows are
 * never reused and each one is filled from scratch.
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
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.TalkWithProperty;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.LoadImageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TalkListAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this empty list with the caller's list itself, so later changes to
	 * that list appear once the adapter is notified.
	 */
	private List<TalkWithProperty> data = new ArrayList<TalkWithProperty>();
	private LayoutInflater mInflater;
	private Activity context;
	private SysApplication application;

	public TalkListAdapter(Activity context, List<TalkWithProperty> talkList) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.data = talkList;
		application = (SysApplication) context.getApplication();
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, which also keeps getItem from being called on it.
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
		TalkWithProperty model = (TalkWithProperty) getItem(position);
		boolean isLeft = false;
		// Type 2 alone selects the left-hand layout; every other value falls to the right-hand
		// one.
		if (model.getType() == 2) {
			isLeft = true;
		}
		// The holder only groups this call's view lookups; it is not attached to the row.
		ViewHolder holder = new ViewHolder();
		if (isLeft) {
			convertView = mInflater.inflate(R.layout.talk_left_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_talk_name);
			holder.name.setText(model.getName());
		} else {
			convertView = mInflater.inflate(R.layout.talk_right_item, null);
			holder.photo = (ImageView) convertView.findViewById(R.id.img_talk_photo);
			// Right-hand rows always show the current account's image, not one per message, with
			// the default drawable shown until the download completes.
			LoadImageUtil.downCPicFromNetWork(context,holder.photo, R.drawable.talk_community_photo_default , application.getAccount().getImagePath());
		}
		holder.content = (TextView) convertView.findViewById(R.id.tv_talk_content);
		holder.createTime = (TextView) convertView.findViewById(R.id.tv_talk_time);
		holder.content.setText(model.getContext());
		// createDate is passed to the Date constructor, so it is read as milliseconds since the
		// epoch.
		holder.createTime.setText(DateTimeUtils.getDatetime(new Date(model.getCreateDate())));
		return convertView;
	}

	class ViewHolder {
		TextView name;
		ImageView photo;
		TextView content;
		TextView createTime;
	}
}
