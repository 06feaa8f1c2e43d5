package com.welbefen.dy.doorbell.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.jpushreceiver.MyReceiver;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.util.DensityUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseListActivity extends BaseActivity
{
	protected static final String TAG = "HouseListActivity";
	private List<House> houseList = new ArrayList<House>();
	private Context context;
	private int type = 1;
	private boolean locked = false;
	
	private LinearLayout mListView;
	private MessageReceiver mMessageReceiver;
	private Button btnAddHouse;
	private Button btnDeleteHouse;
	private LinearLayout layoutHouseTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_list);
		context = this;
		initTopButton(R.string.activity_my_house, R.drawable.left_back, 0);
		initView();
		registerMessageReceiver();
	}
	
	@Override
	protected void onDestroy()
	{
		// Paired with registration in onCreate. Unregistering elsewhere would leave the receiver
		// leaking or unregister it twice.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	public void registerMessageReceiver()
	{
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Any "receive_new_msg" broadcast makes the list refetch, which also refreshes the unread
		// marks.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("receive_new_msg");
		registerReceiver(mMessageReceiver, filter);
	}
	
	private void initView()
	{
		mListView = (LinearLayout)findViewById(R.id.listView);
		btnAddHouse = (Button)findViewById(R.id.btn_add_house);
		btnDeleteHouse = (Button)findViewById(R.id.btn_delete_house);
		layoutHouseTip = (LinearLayout)findViewById(R.id.layout_house_tip);
		
		findViewById(R.id.btn_delete).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				layoutHouseTip.setVisibility(View.GONE);
			}
		});
		
		btnAddHouse.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Leaving to add a house resets delete mode, so the list is back in normal mode
				// when onResume reloads it.
				type = 1;
				Intent intent = new Intent(context, SelectCommunityActivity.class);
				startActivity(intent);
			}
		});
		
		btnDeleteHouse.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// type为1时是正常模式，type为2时是删除模式
				if (type == 1)
				{
					type = 2;
					btnDeleteHouse.setBackgroundResource(R.drawable.btn_bg_short_gray_press);
					btnDeleteHouse.setText("完成");
					initHouseListView();
				}
				else
				{
					type = 1;
					btnDeleteHouse.setBackgroundResource(R.drawable.btn_bg_short_red_button);
					btnDeleteHouse.setText("删除房子");
					initHouseListView();
				}
			}
		});
		
	}
	
	private void showNoNetDialog()
	{
		// onResume can run many times. A new dialog is built only when none is showing, so prompts
		// do not stack.
		if (customDialog == null || !customDialog.isShowing())
		{
			customDialog = new CustomDialog(context);
			customDialog.setTitle("温馨提示");
			customDialog.setMessage("当前无网络连接，请先开启网络");
			customDialog.setPositiveButton("确定", new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					customDialog.dismiss();
					// Confirming with no network closes this screen instead of retrying.
					onBackPressed();
				}
			});
			customDialog.show();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// A connection type of 0 means no network. Otherwise the list is refetched on every resume
		// so returning from add or detail pages shows current data.
		if (NetStateUtil.getNetType(this).getConnType() == 0)
		{
			showNoNetDialog();
		}
		else
		{
			getHouseList();
		}
	}
	
	/**
	 * 
	 * @Description: 同一小区的房子移到一起
	 */
	private void sortData(List<House> houses)
	{
		// Groups houses by community, keeping the order in which each community first appears. For
		// example, communities A, B, A become A, A, B. Ids are compared as strings.
		houseList.clear();
		List<String> ids = new ArrayList<String>();
		
		// The account's own house list is cleared and refilled in place with only the approved
		// houses. Other code holding this list sees the change, and setDoorBell relies on it being
		// rebuilt first.
		List<House> accountHouseList = sysApplication.getAccount().getHouseList();
		accountHouseList.clear();
		
		for (House house : houses)
		{
			if (!ids.contains(house.getCommunityId() + ""))
			{
				ids.add(house.getCommunityId() + "");
			}
			if (house.getStatus() == House.STATE_APPROVED)
			{
				accountHouseList.add(house);
			}
		}
		for (String id : ids)
		{
			for (House house : houses)
			{
				if (id.equals(house.getCommunityId() + ""))
				{
					houseList.add(house);
				}
			}
		}
	}
	
	/**
	 * @Description: 初始化房间列表
	 */
	private void initHouseListView()
	{
		mListView.removeAllViews();
		if (houseList.size() == 0)
		{
			btnDeleteHouse.setVisibility(View.GONE);
		}
		else
		{
			btnDeleteHouse.setVisibility(View.VISIBLE);
			LayoutInflater inflater = LayoutInflater.from(context);
			
			for (final House house : houseList)
			{
				// Each row is inflated with a null parent and added by hand, so the layout's root
				// size attributes are not applied. The list is rebuilt from scratch on every call.
				LinearLayout convertView = (LinearLayout)inflater.inflate(R.layout.house_list_item,
						null);
				
				final TextView tvCommName = (TextView)convertView.findViewById(R.id.tv_community_name);
				final TextView tvHouseName = (TextView)convertView.findViewById(R.id.tv_house_name);
				final TextView tvState = (TextView)convertView.findViewById(R.id.tv_house_state);
				final ImageView ivDeleteIcon = (ImageView)convertView.findViewById(R.id.iv_delete_icon);
				final ImageView red = (ImageView)convertView.findViewById(R.id.red);
				
				if (hasNewMsg(house))
				{
					red.setVisibility(View.VISIBLE);
				}
				else
				{
					red.setVisibility(View.GONE);
				}
				
				tvCommName.setText(house.getCommunityName());
				tvHouseName.setText(house.getBuildingName() + house.getHouseCode() + "房");
				
				// type为1是正常模式，2是删除模式
				if (type == 2)
				{
					ivDeleteIcon.setVisibility(View.VISIBLE);
				}
				else
				{
					ivDeleteIcon.setVisibility(View.GONE);
				}
				// An unrecognised status leaves the label empty and keeps the previous text
				// colour.
				String str = "";
				if (house.getStatus() == House.STATE_APPROVED)
				{
					str = context.getResources().getString(R.string.house_state_approved);
					tvState.setTextColor(Color.parseColor("#97C961"));
				}
				else if (house.getStatus() == House.STATE_REFUSE)
				{
					// ownerStatus为1为物业，非1为业主
					if(house.getOwnerStatus() == 1)
					{
						str = context.getResources().getString(R.string.house_state_property_refuse);
					}
					else
					{
						str = context.getResources().getString(R.string.house_state_owner_refuse);
					}
					tvState.setTextColor(Color.parseColor("#FF5753"));
				}
				else if (house.getStatus() == House.STATE_AUDIT)
				{
					if(house.getOwnerStatus() == 1)
					{
						str = context.getResources().getString(R.string.house_state_property_audit);
					}
					else
					{
						str = context.getResources().getString(R.string.house_state_owner_audit);
					}
					tvState.setTextColor(Color.parseColor("#FF7C4E"));
				}
				else if (house.getStatus() == House.STATE_SMS_VALIDATION)
				{
					str = context.getResources().getString(R.string.house_state_sms_validation);
					tvState.setTextColor(Color.parseColor("#C6C6C6"));
				}
				tvState.setText(str);
				convertView.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if (type == 2)
						{
							deleteDialog(house);
						}
						else
						{
							// Clears only this house's unread mark and its notification before
							// opening the page. The community mark is kept.
							if (red.isShown())
							{
								red.setVisibility(View.GONE);
								removeNewMsg(house, false);
							}
							removeNotif(house);
							
							// Approved houses open the approved page and SMS-validation houses the
							// SMS page. Every other status falls through to the detail page.
							Intent intent = null;
							if (house.getStatus() == House.STATE_APPROVED)
							{
								intent = new Intent(HouseListActivity.this,
										HouseApprovedActivity.class);
							}
							else if (house.getStatus() == House.STATE_SMS_VALIDATION)
							{
								intent = new Intent(HouseListActivity.this, HouseSMSActivity.class);
							}
							else
							{
								intent = new Intent(HouseListActivity.this, HouseDetailActivity.class);
							}
							intent.putExtra("house", house);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
					}
				});
				mListView.addView(convertView);
				
				// A 0.5dp divider follows every row, including the last.
				View view = new View(context);
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
						context, 0.5f)));
				view.setBackgroundColor(getResources().getColor(R.color.line_bg_color));
				mListView.addView(view);
			}
		}
	}
	
	private boolean hasNewMsg(House house)
	{
		List<String> data = SysApplication.newMsgMap.get(2);
		if (data == null)
		{
			return false;
		}
		else
		{
			if (data.contains(String.valueOf(house.getHouseId())))
			{
				return true;
			}
			return false;
		}
	}
	
	private void removeNotif(House house)
	{
		MyReceiver.deleteMsgById(this, house.getHouseId() + "");
	}
	
	private void removeNewMsg(House house, boolean isRemoveHohse)
	{
		// Key 2 holds house ids and key 5 holds community ids, both as strings. An emptied list is
		// removed from the map, so hasNewMsg sees null rather than an empty list.
		List<String> data = SysApplication.newMsgMap.get(2);
		if (data == null)
		{}
		else
		{
			if (data.contains(String.valueOf(house.getHouseId())))
			{
				data.remove(String.valueOf(house.getHouseId()));
				if (data.size() == 0)
				{
					SysApplication.newMsgMap.remove(Integer.valueOf(2));
				}
			}
		}
		// True only after a deletion. Then the community's badge is cleared too. A normal row tap
		// clears just the house badge.
		if (isRemoveHohse)
		{
			List<String> communityMsgs = SysApplication.newMsgMap.get(5);
			if (communityMsgs == null)
			{}
			else
			{
				if (communityMsgs.contains(String.valueOf(house.getCommunityId())))
				{
					communityMsgs.remove(String.valueOf(house.getCommunityId()));
					if (communityMsgs.size() == 0)
					{
						SysApplication.newMsgMap.remove(Integer.valueOf(5));
					}
				}
			}
		}
	}
	
	private void deleteDialog(final House item)
	{
		customDialog = new CustomDialog(context);
		customDialog.setTitle("温馨提示");
		customDialog.setMessage("确认要删除“" + item.getCommunityName() + item.getBuildingName()
				+ item.getHouseCode() + "房”?");
		customDialog.setPositiveButton("删除", new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				customDialog.dismiss();
				// An owner status of 1 deletes the house itself. Any other value removes the
				// authorization, identified by authId. The notification is cleared at once,
				// whatever the request returns.
				if (item.getOwnerStatus() == 1)
				{
					deleteHouse(item);
				}
				else
				{
					deleteHouseAuth(item);
				}
				removeNotif(item);
			}
		});
		
		customDialog.setNegativeButton("取消", new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}
	
	protected void deleteHouseAuth(final House item)
	{
		waitDialog.show("正在删除");
		final RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("houseId", item.getHouseId() + "");
		params.put("id", item.getAuthId() + "");
		Logger.D(TAG, "deleteHouseAuth<<<params<<<" + params);
		sysApplication.getHttpClient().post(urlCommand.POST_DELETE_AUTHORIZA, params,
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, String content)
					{
						super.onSuccess(statusCode, content);
						try
						{
							Logger.D(TAG, "deleteHouseAuth<<<post<<<onSuccess<<<" + content);
							JSONObject jo = new JSONObject(content);
							int result = jo.getInt("result");
							if (result == 0)
							{
								CustomToast.showToast(context, "删除成功");
								// On result 0, the house leaves the screen list. An approved house
								// also leaves the account list, and the doorbell service is told
								// to reload. Any other result changes nothing.
								houseList.remove(item);
								if(item.getStatus() == House.STATE_APPROVED)
								{
									removeItemInAccount(item);
									setDoorBell();
								}
								initHouseListView();
								removeNewMsg(item, true);
							}
						}
						catch (Exception e)
						{
							CustomToast.showToast(context, "系统出错");
						}
					}

					@Override
					public void onFailure(Throwable error, String content)
					{
						super.onFailure(error, content);
						CustomToast.showToast(context, "网络异常");
					}

					// Runs after both success and failure, so the wait dialog is always closed.
					@Override
					protected void sendFinishMessage()
					{
						super.sendFinishMessage();
						waitDialog.dismiss();
					}
				});
	}
	
	protected void setDoorBell()
	{
		Intent intent = new Intent(this, DoorBellService.class);
		intent.setAction("action_update_house_list");
		intent.putExtra("tag", 18);
		startService(intent);
	}
	
	protected void deleteHouse(final House item)
	{
		waitDialog.show("正在删除");
		
		final RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("houseId", item.getHouseId() + "");
		sysApplication.getHttpClient().post(urlCommand.POST_GUARD_HOUSE_DELETE, params,
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, String content)
					{
						super.onSuccess(statusCode, content);
						try
						{
							JSONObject jo = new JSONObject(content);
							int result = jo.getInt("result");
							if (result == 0)
							{
								CustomToast.showToast(context, "删除成功");
								houseList.remove(item);
								if(item.getStatus() == House.STATE_APPROVED)
								{
									removeItemInAccount(item);
									initHouseListView();
									setDoorBell();
								}
								initHouseListView();
								removeNewMsg(item, true);
							}
						}
						catch (JSONException e)
						{
							Logger.E(TAG, "deleteHouse<<JSONException" + e.getMessage());
							CustomToast.showToast(context, "系统出错");
						}
						finally
						{
							locked = false;
						}
					}

					@Override
					public void onFailure(Throwable error, String content)
					{
						super.onFailure(error, content);
						Logger.E(TAG, "deleteHouse<<onFailure" + error.getMessage());
						CustomToast.showToast(context, "网络异常");
					}

					@Override
					protected void sendFinishMessage()
					{
						super.sendFinishMessage();
						waitDialog.dismiss();
					}
				});
	}
	
	protected void removeItemInAccount(House item)
	{
		List<House> houses = sysApplication.getAccount().getHouseList();
		if(houses != null && houses.size() > 0)
		{
			for(House h : houses)
			{
				// Breaking right after the removal is required: continuing the for-each over a
				// list just changed would throw ConcurrentModificationException. Only the first
				// house with a matching id is removed.
				if(h.getHouseId() == item.getHouseId())
				{
					houses.remove(h);
					break;
				}
			}
		}
	}
	
	private void getHouseList()
	{
		if (!locked)
		{
			waitDialog.setCancelable(false);
			waitDialog.show("正在更新数据");
			
			RequestParams params = new RequestParams();
			params.put("access_token", sysApplication.getAccount().getToken());
			params.put("dyId", sysApplication.getAccount().getAccount() + "");
			sysApplication.getHttpClient().post(urlCommand.POST_GUARD_HOUSE_LIST, params,
					new AsyncHttpResponseHandler()
					{
						@Override
						public void onSuccess(int statusCode, String content)
						{
							super.onSuccess(statusCode, content);
							try
							{
								JSONObject jsonObject = new JSONObject(content);
								int result = jsonObject.getInt("result");
								if (result == 0)
								{
									Gson gson = new Gson();
									// The "data" field is parsed with Gson as a list of House. Any
									// other result code leaves the current list unchanged.
									List<House> list = gson.fromJson(
											jsonObject.getString("data"),
											new TypeToken<List<House>>() {}.getType());
									sortData(list);
									// Runs after sortData so the service is told to refresh only
									// once the account's approved list is current.
									setDoorBell();
									initHouseListView();
									fillView();
								}
							}
							catch (JSONException e)
							{
								Logger.E(TAG, "<<getHouseList<<onSuccess<<JSONException<<"
										+ e.getMessage());
								e.printStackTrace();
							}
							finally
							{
								locked = false;
							}
						}

						@Override
						public void onFailure(Throwable error, String content)
						{
							super.onFailure(error, content);
							locked = false;
							Logger.E(TAG, "getHouseList<<onFailure<<" + error.getMessage());
							// Offers a retry that calls getHouseList again, or closes the screen.
							showErrorDialog();
						}

						@Override
						protected void sendFinishMessage()
						{
							super.sendFinishMessage();
							waitDialog.dismiss();
						}
					});
		}
	}
	
	/**
	 * 
	 * @Description: 请求返回后更新视图
	 */
	protected void fillView()
	{
		// The add button is always shown. The delete button is also set visible here when houses
		// exist, while initHouseListView hides it for an empty list.
		if (houseList.size() > 0)
		{
			btnDeleteHouse.setVisibility(View.VISIBLE);
			btnAddHouse.setVisibility(View.VISIBLE);
		}
		else
		{
			btnAddHouse.setVisibility(View.VISIBLE);
		}
		
		// 如果是正常模式
		if (type == 1)
		{
			btnDeleteHouse.setText("删除房子");
			btnDeleteHouse.setBackgroundResource(R.drawable.btn_bg_short_red_button);
		}
		else
		{
			btnDeleteHouse.setText("完成");
			btnDeleteHouse.setBackgroundResource(R.drawable.btn_bg_short_gray_press);
		}
	}
	
	private void showErrorDialog()
	{
		// The response can arrive after the screen has begun finishing. A dialog is only shown
		// while the activity is still active.
		if (!isFinishing())
		{
			customDialog = new CustomDialog(context);
			customDialog.setTitle("温馨提示");
			customDialog.setMessage("房间列表加载失败，请重试！");
			customDialog.setPositiveButton("确定", new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					customDialog.dismiss();
					getHouseList();
				}
			});
			customDialog.setNegativeButton("取消", new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			customDialog.show();
		}
	}
	
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("receive_new_msg".equals(intent.getAction()))
			{
				getHouseList();
			}
		}
	}
}
