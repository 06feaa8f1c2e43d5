/*
 * Shows one approved house and manages the people authorized on it. The house arrives either as an
 * intent extra or is fetched by id. A house-id fetch stamps ownerStatus 1 and an authorization-id
 * fetch stamps 2, and fillView branches on that value. For status 1, fillView chains a request for
 * the authorization list, which setAuthList splits into approved entries (authList, sorted by
 * authLevel) and pending ones (authorizingList), both given to one AuthorizaAdapter. The delete,
 * reorder and approve/reject paths each post to the server and change the local lists only after
 * the reply carries result 0.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.adapters.AuthorizaAdapter;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.ListViewForScrollView;
import com.welbefen.dy.doorbell.modle.Authoriza;
import com.welbefen.dy.doorbell.modle.House;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/***
 * 认证通过状态
 */
public class HouseApprovedActivity extends BaseActivity{

	private Context context;
	//-------------info--------------
	private TextView tvBuildName,tvHouseName,tvPersonName,tvPhone,tvState;
	/**
	 * Shows and stores a per-house boolean preference whose key is "bell_site_" plus the house id.
	 */
	private CheckBox cbBellSwitch;
	//-------------authoriza-------------
	private LinearLayout layoutAuth;
	private ListViewForScrollView listviewAuthoriza;
	/**
	 * Approved authorizations (authStatus 1), sorted ascending by authLevel after every load and
	 * every reorder.
	 */
	private List<Authoriza> authList = new ArrayList<Authoriza>();
	/**
	 * Pending requests (authStatus 3), shown by the same adapter; an approved entry moves from
	 * here into authList.
	 */
	private List<Authoriza> authorizingList = new ArrayList<Authoriza>();
	/**
	 * Cap on approved entries, checked by houseApplyDo before an approval request is sent.
	 */
	private final int AUTH_COUNT_LIMIT = 4;
	
	/**
	 * Created in getAuthorizaInfo's success path; the delete, reorder and approval callbacks
	 * refresh this same instance.
	 */
	private AuthorizaAdapter adapter;
	
	/**
	 * Either the intent extra or the parsed server reply; its ownerStatus (1 or 2) selects the
	 * branch in fillView.
	 */
	private House house;
	private SharedPreferences preferences;
	private ScrollView scrollview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_through_detail);
		
		context = this;
		preferences = sysApplication.getSharedPreferences();
		
		house = (House) this.getIntent().getSerializableExtra(
				"house");
		initTopButton(R.string.nullstr, R.drawable.left_back, 0);
		initView();
		
		// With no serialized house, the id extra is a house authorization id when type is 6 and a
		// house id otherwise; a missing type defaults to 8, so it takes the house-id request.
		if(house != null){
			fillView();
		}else{
			String id = getIntent().getStringExtra("id");
			int type = getIntent().getIntExtra("type",8);
			if(type == 6){
				getHouseAuthDetailById(id);
			}else{
				getHouseDetailById(id);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null){
			// Here a missing type defaults to 0, which starts neither request. Type 4 is a house id as in onCreate.
			int type =intent.getIntExtra("type", 0);
			if(type == 8 || type == 4){
				String hoseId = intent.getStringExtra("id");
				getHouseDetailById(hoseId);
			}else if(type == 6){
				String authId = intent.getStringExtra("id");
				getHouseAuthDetailById(authId);
			}
		}
		super.onNewIntent(intent);
	}


	/**
	 * Fetches the house by id and marks it ownerStatus 1. On success the wait dialog stays open,
	 * because fillView's status-1 branch calls getAuthorizaInfo, which reuses the showing dialog
	 * and closes it when that second request finishes. Errors and a nonzero result close it here.
	 */
	private void getHouseDetailById(final String houseId) {
		waitDialog.show("正在获取数据");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("houseId", ""+houseId);
		sysApplication.getHttpClient().post(urlCommand.POST_GET_HOUSE_BY_ID,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							int result = jsonObject.getInt("result");
							if (result == 0) {
								Gson gson = new Gson();
								house = gson.fromJson(
										jsonObject.getString("data"),
										new TypeToken<House>() {
										}.getType());
								house.setOwnerStatus(1);
								fillView();
							} else {
								waitDialog.dismiss();
								CustomToast.showToast(context, "系统出错");
							}
						} catch (Exception e) {
							waitDialog.dismiss();
							CustomToast.showToast(context, "系统出错");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						CustomToast.showToast(context, "网络异常");
						waitDialog.dismiss();

					}

					@Override
					protected void sendFinishMessage() {
						super.sendFinishMessage();
						
					}
					
				});
	}

	/**
	 * Same flow as getHouseDetailById, but keyed by authorization id and stamped ownerStatus 2;
	 * for that status fillView closes the wait dialog itself, since no follow-up request is made.
	 */
	private void getHouseAuthDetailById(final String houseAuthId) {
		waitDialog.show("正在获取数据");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("houseAuthId", ""+houseAuthId);
		sysApplication.getHttpClient().post(urlCommand.POST_GET_AUTH_HOUSE_BY_ID,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							int result = jsonObject.getInt("result");
							if (result == 0) {
								Gson gson = new Gson();
								house = gson.fromJson(
										jsonObject.getString("data"),
										new TypeToken<House>() {
										}.getType());
								house.setOwnerStatus(2);
								fillView();
							} else {
								waitDialog.dismiss();
								CustomToast.showToast(context, "系统出错");
							}
						} catch (Exception e) {
							waitDialog.dismiss();
							CustomToast.showToast(context, "系统出错");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						CustomToast.showToast(context, "网络异常");
						waitDialog.dismiss();

					}

					@Override
					protected void sendFinishMessage() {
						super.sendFinishMessage();

					}

				});
	}


	private void initView() {
		scrollview = (ScrollView) findViewById(R.id.scrollview);
		scrollview.smoothScrollTo(0,0);
		
		tvBuildName = (TextView) findViewById(R.id.tv_build_name);
		tvHouseName = (TextView) findViewById(R.id.tv_house_name);
		tvPersonName = (TextView) findViewById(R.id.tv_person_name);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvState = (TextView) findViewById(R.id.tv_state);
		
		cbBellSwitch = (CheckBox)findViewById(R.id.cb_bell_switch);
		
		layoutAuth = (LinearLayout) findViewById(R.id.layout_auth);
		listviewAuthoriza = (ListViewForScrollView) findViewById(R.id.listview_authoriza);
	}

	/**
	 * Needs house to be set. Status 1 shows the house record's name and phone and loads the
	 * authorization list. Any other status shows the authName/authPhone fields and hides the wait
	 * dialog, because nothing else is pending.
	 */
	private void fillView() {
		tv_title.setText(house.getCommunityName());
		if(house.getOwnerStatus() == 1){
			tvState.setText("物业审核通过");
			layoutAuth.setVisibility(View.VISIBLE);
			//拉列表授权人列表
			getAuthorizaInfo();
			tvPersonName.setText("姓名 ："+house.getName());
			tvPhone.setText("手机 ："+house.getPhone());
		}else{
			tvState.setText("业主审核通过");
			tvPersonName.setText("姓名 ："+house.getAuthName());
			tvPhone.setText("手机 ："+house.getAuthPhone());
			waitDialog.dismiss();
		}
		tvBuildName.setText("单元 ："+house.getBuildingName());
		tvHouseName.setText("房号 ："+house.getHouseCode());
		
		// The switch defaults to checked when no value is stored. It is set before this call
		// attaches its listener, so on the first fill restoring it neither writes back nor starts
		// the service.
		boolean flag = preferences.getBoolean("bell_site_"+house.getHouseId(), true);
		cbBellSwitch.setChecked(flag);
		cbBellSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the new value is already stored when the service
				// is started with action_update_house_list and tag 18.
				preferences.edit().putBoolean("bell_site_"+house.getHouseId(), isChecked).commit();
				Intent intent = new Intent(context,DoorBellService.class);
				intent.setAction("action_update_house_list");
				intent.putExtra("tag", 18);
				startService(intent);
				
			}
		});
	}
	
	/**
	 * Loads the authorization list for the current house. The dialog is shown only if it is not
	 * already up, which keeps the single dialog opened by a preceding fetch; sendFinishMessage
	 * closes it on every outcome. Each load builds a fresh adapter around the same two list
	 * objects.
	 */
	private void getAuthorizaInfo() {
		if(!waitDialog.isShowing()){
			waitDialog.show("正在加载数据");
		}
		
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("houseId", ""+house.getHouseId());
		sysApplication.getHttpClient().post(urlCommand.POST_GET_AUTHORIZA_LIST,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							int result = jsonObject.getInt("result");
							if (result == 0) {
								Gson gson = new Gson();
								List<Authoriza> data = gson.fromJson(
										jsonObject.getString("data"),
										new TypeToken<List<Authoriza>>() {
										}.getType());
								setAuthList(data);
								sort(authList);
								adapter = new AuthorizaAdapter(HouseApprovedActivity.this, authList, authorizingList); 
								listviewAuthoriza.setAdapter(adapter);
							}
						} catch (Exception e) {
							CustomToast.showToast(context, "系统出错");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						CustomToast.showToast(context, "网络异常");
					}

					@Override
					protected void sendFinishMessage() {
						super.sendFinishMessage();
						waitDialog.dismiss();
					}

				});
	}
	
	/**
	 * Entries whose authStatus is neither 1 nor 3 are dropped. The lists are cleared in place
	 * because the adapter holds these same instances.
	 */
	protected void setAuthList(List<Authoriza> data) {
		//重新加载时先清空旧数据
		authList.clear();
		authorizingList.clear();
		for(Authoriza a :data){
			//已经授权的
			if(a.getAuthStatus() == 1){
				authList.add(a);
			}
			//等待授权的
			if(a.getAuthStatus() == 3){
				authorizingList.add(a);
			}
		}
	}
	
	/***
	 * 删除授权人
	 * @param auth
	 */
	public void showDeleteDialog(final Authoriza auth) {
		
		// Confirming dismisses the dialog before starting the delete request; cancelling only
		// dismisses it.
		customDialog = new CustomDialog(context);
		customDialog.setTitle("温馨提示");
		customDialog.setMessage("确认要删除该授权人?");
		customDialog.setPositiveButton("删除", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				deleteAuthoriza(auth);
			}
		});
		customDialog.setNegativeButton("取消", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}
	
	/**
	 * Removes the entry from authList only on result 0; the remaining entries keep the authLevel
	 * values they already had.
	 */
	private void deleteAuthoriza(final Authoriza auth){
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("id", ""+auth.getId());
		params.put("houseId", ""+house.getHouseId());
		sysApplication.getHttpClient().post(urlCommand.POST_DELETE_AUTHORIZA,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							int result = jsonObject.getInt("result");
							if (result == 0) {
								authList.remove(auth);
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							CustomToast.showToast(context, "系统出错");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						CustomToast.showToast(context, "网络异常");
					}

					@Override
					protected void sendFinishMessage() {
						super.sendFinishMessage();
						waitDialog.dismiss();
					}

				});
	}
	
	/**
	 * Compares list position with the approved count. With 3 approved entries, index 2 is the
	 * bottom and the call returns without a request. An entry not in authList is ignored.
	 */
	public void downSort(final Authoriza authoriza) {
		int index = authList.indexOf(authoriza);
		if(index != -1){
			//当前已经是最底层，不用在降级
			if(index == getAuthLevel() - 1){
				return;
			}
			movingAuth(authoriza,2);
		}
		
	}

	/**
	 * Unlike downSort, this checks the stored authLevel rather than the list position; level 1 is
	 * the top.
	 */
	public void upSort(final Authoriza authoriza) {
		//当前已经是最高层
		if(authoriza.getAuthLevel() == 1){
			return;
		}
		movingAuth(authoriza,1);
	}
	
	/**
	 * type 1 moves up and type 2 moves down; orderNum carries the level held before the move. The
	 * local lists change only after the server answers result 0.
	 */
	public void movingAuth(final Authoriza authoriza,final int type) {
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("id", ""+authoriza.getId());
		params.put("houseId", ""+house.getHouseId());
		params.put("orderNum", ""+authoriza.getAuthLevel());
		params.put("type", ""+type);
		sysApplication.getHttpClient().post(urlCommand.POST_SORT_AUTHORIZA,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							int result = jsonObject.getInt("result");
							if (result == 0) {
								
								sortAuthInList(authoriza,type);
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							CustomToast.showToast(context, "系统出错");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						CustomToast.showToast(context, "网络异常");
					}

					@Override
					protected void sendFinishMessage() {
						super.sendFinishMessage();
						waitDialog.dismiss();
					}

				});
	}
	
	/**
	 * Swaps levels with the neighbour one step away. Moving level 3 up finds the entry at level 2:
	 * that entry becomes 3, the moved one becomes 2, and the re-sort restores list order. If no
	 * entry has the neighbouring level, no level changes and only the sort runs.
	 */
	private void sortAuthInList(Authoriza authoriza, final int type) {
		int currentAuthLevel = authoriza.getAuthLevel();
		for(Authoriza a :authList){
			if(type == 1){//升级
				if(a.getAuthLevel() == currentAuthLevel-1){
					authoriza.setAuthLevel(currentAuthLevel-1);
					a.setAuthLevel(currentAuthLevel);
					break;
				}
			}else if(type == 2){//降级
				if(a.getAuthLevel() == currentAuthLevel+1){
					authoriza.setAuthLevel(currentAuthLevel+1);
					a.setAuthLevel(currentAuthLevel);
					break;
				}
			}
		}
		sort(authList);
	}
	
	/**
	 * Ascending by authLevel; Collections.sort is stable, so entries with equal levels keep their
	 * current relative order.
	 */
	private void sort(List<Authoriza> list){
		Collections.sort(list, new Comparator<Authoriza>(){

			@Override
			public int compare(Authoriza lhs, Authoriza rhs) {
				return lhs.getAuthLevel() == rhs.getAuthLevel() ? 0 : (lhs.getAuthLevel() > rhs.getAuthLevel() ? 1:-1);
			}
		});
	}

	
	/**
	 * isPass 1 approves and 2 rejects. Before an approval, approved entries are counted; at
	 * AUTH_COUNT_LIMIT a toast is shown and no request is sent, so 4 approved entries block a
	 * fifth. On success, isPass 2 only drops the pending entry. Any other value appends the entry
	 * as approved at the bottom level, so with 2 approved it gets level 3.
	 */
	public void houseApplyDo(final Authoriza authoriza,final int isPass) {
		//每个房子最多允许授权4人
		if(isPass==1){
			int count = 0;//已授权的数量
			for(Authoriza a :authList){
				if(a.getAuthStatus() == 1){
					count++;
				}
			}
			if(count >= AUTH_COUNT_LIMIT){
				CustomToast.showToast(context, "每个房子最多允许授权"+AUTH_COUNT_LIMIT+"人,请删除授权人后再添加!");
				return;
			}
		}
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("houseAuthId", ""+authoriza.getId());
		params.put("isPass", ""+isPass);
		sysApplication.getHttpClient().post(urlCommand.POST_DEAL_AUTHORIZA,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							int result = jsonObject.getInt("result");
							if (result == 0) {
								if(isPass == 2){
									authorizingList.remove(authoriza);
								}else{
									authoriza.setAuthStatus(1);
									authoriza.setAuthLevel(getAuthLevel()+1);
									authList.add(authoriza);
									authorizingList.remove(authoriza);
								}
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							CustomToast.showToast(context, "系统出错");
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						CustomToast.showToast(context, "网络异常");
					}

					@Override
					protected void sendFinishMessage() {
						super.sendFinishMessage();
						waitDialog.dismiss();
					}

				});
	}
	
	/**
	 * Counts approved entries in authList. The count is the bottom level number that houseApplyDo
	 * builds on for new approvals, and downSort uses it to find the last list position.
	 */
	protected int getAuthLevel() {
		int level = 0;
		for(Authoriza a :authList){
			if(a.getAuthStatus() == 1){
				level++;
			}
		}
		return level;
	}
	
	
}
