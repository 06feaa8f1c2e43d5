/*
 * Shows one of the user's house applications and lets the user withdraw it while it is under
 * review, or edit and resubmit it after refusal. The House record either arrives serialized in the
 * launch intent or is fetched by id. It is handled as an owner application (ownerStatus 1) or an
 * access-authorization request (ownerStatus 2), and initStateView then sets the labels and decides
 * which controls respond. A refused record also loads the community's buildings; currentPos, an
 * index into that list, links the unit picker, the input checks and the submitted buildingId.
 * Resubmission runs checkInput, then a server occupancy check, then modifyHouse; each network step
 * shows waitDialog and closes it in sendFinishMessage.
 */
package com.welbefen.dy.doorbell.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.jpushreceiver.MyReceiver;
import com.welbefen.dy.doorbell.modle.Building;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业主添加的房屋详情
 */
public class HouseDetailActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Shows the chosen building's name, or 请选择 when the house has buildingId 0; checkInput treats
	 * blank text here as no unit chosen.
	 */
	private TextView tvUnit;
	/**
	 * Index into buildings of the selected building; -1 means none. It is set by matching
	 * house.getBuildingId() after the list loads, or by the picker, and must be in range before
	 * buildings.get(currentPos) is read.
	 */
	protected int currentPos = -1;
	private EditText edRoomNum;
	private EditText edName;
	private TextView edMobile;
	private LinearLayout layoutHouseTip;
	private TextView tvHouseTip;
	private ImageButton btnDelete;
	private LinearLayout btnUnitSelect;
	private TextView tvState;
	protected static final String TAG = "HouseDetailActivity";
	/**
	 * The record on screen; it is replaced whenever a detail request succeeds, and its ownerStatus
	 * (1 or 2) picks which name, phone, id and wording are used.
	 */
	private House house;
	/**
	 * Buildings of the house's community, at most 100 from one request; null until getBuildingList
	 * succeeds, and the picker's option order matches this list.
	 */
	private List<Building> buildings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_detail);
		initTopButton(R.string.nullstr, R.drawable.left_back, R.string.nullstr);
		initDetailLayout();
		// A House passed in the intent is shown directly with its own ownerStatus; otherwise only
		// an id arrives and the record is fetched.
		house = (House) getIntent().getSerializableExtra("house");
		if (house != null) {
			tv_title.setText(house.getCommunityName());
			if (house.getBuildingId() == 0) {
				tvUnit.setText("请选择");
			} else {
				tvUnit.setText(house.getBuildingName());
			}
			edRoomNum.setText(house.getHouseCode());
			initStateView(house.getStatus());
		} else {
			String id = getIntent().getStringExtra("id");
			// Type 7 fetches an authorization record; any other value, including the default 9
			// when the extra is missing, fetches an owner application.
			if (getIntent().getIntExtra("type", 9) == 7) {
				getHouseAuthDetailById(id);
			} else {
				getHouseDetailById(id);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null){
			// Unlike onCreate, the default here is 0, so an intent whose type is neither 7 nor 9
			// leaves the current record on screen.
			int type = intent.getIntExtra("type", 0);
			if (type == 9){
				String id = intent.getStringExtra("id");
				getHouseDetailById(id);
			}else if (type == 7){
				String id = intent.getStringExtra("id");
				getHouseAuthDetailById(id);
			}
		}
		super.onNewIntent(intent);
	}
	
	/**
	 * Loads an owner application by id and redraws the screen from it. A non-zero result changes
	 * nothing and shows no message.
	 */
	private void getHouseDetailById(String houseId) {
		waitDialog.show("正在获取数据");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount()
				.getToken());
		params.put("houseId", "" + houseId);
		sysApplication.getHttpClient().post(
				urlCommand.POST_GET_HOUSE_BY_ID, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final int statusCode, final String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							Logger.I(TAG, TAG
									+ "<<getHouseDetailById<<onsuccess<<content<<"
									+ content);
							int result_code = jsonObject
									.getInt("result");
							if (result_code == 0) {
								Gson gson = new Gson();
								house = gson.fromJson(
										jsonObject.getString("data"),
										new TypeToken<House>() {
										}.getType());
								// Overrides whatever ownerStatus the JSON carried, so
								// initStateView and the later requests treat this record as an
								// owner application.
								house.setOwnerStatus(1);
								tv_title.setText(house.getCommunityName());
								if (house.getBuildingId() == 0) {
									tvUnit.setText("请选择");
								} else {
									tvUnit.setText(house.getBuildingName());
								}
								edRoomNum.setText(house.getHouseCode());
								initStateView(house.getStatus());
							}
						} catch (Exception e) {
							waitDialog.dismiss();
							CustomToast.showToast(HouseDetailActivity.this,
									"系统出错");
						}
					}

					@Override
					public void onFailure(final Throwable error, final String content) {
						super.onFailure(error, content);
						CustomToast.showToast(HouseDetailActivity.this, "网络异常");
						waitDialog.dismiss();
					}

					// Runs when the request ends, on success or failure, so the progress dialog
					// closes in both cases.
					protected void sendFinishMessage() {
						super.sendFinishMessage();
						waitDialog.dismiss();
					}
				});
	}

	/**
	 * Same flow as getHouseDetailById but keyed by houseAuthId, marking the result ownerStatus 2
	 * so the authorizer's name and phone are shown.
	 */
	private void getHouseAuthDetailById(String id) {
		waitDialog.show("正在获取数据");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount()
				.getToken());
		params.put("houseAuthId", ""+id);
		sysApplication.getHttpClient().post(
				urlCommand.POST_GET_AUTH_HOUSE_BY_ID, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final int statusCode, final String content) {
						super.onSuccess(statusCode, content);
						try {
							Logger.I(TAG, TAG
									+ "<<getHouseAuthDetailById<<onsuccess<<content<<"
									+ content);
							JSONObject jsonObject = new JSONObject(content);
							int result_code = jsonObject
									.getInt("result");
							if (result_code == 0) {
								Gson gson = new Gson();
								house = gson.fromJson(
										jsonObject.getString("data"),
										new TypeToken<House>() {
										}.getType());
								house.setOwnerStatus(2);
								tv_title.setText(house.getCommunityName());
								if (house.getBuildingId() == 0) {
									tvUnit.setText("请选择");
								} else {
									tvUnit.setText(house.getBuildingName());
								}
								edRoomNum.setText(house.getHouseCode());
								initStateView(house.getStatus());
							}
						} catch (Exception e) {
							waitDialog.dismiss();
							CustomToast.showToast(HouseDetailActivity.this,
									"系统出错");
						}
					}

					@Override
					public void onFailure(final Throwable error, final String content) {
						super.onFailure(error, content);
						CustomToast.showToast(HouseDetailActivity.this, "网络异常");
						waitDialog.dismiss();
					}

					protected void sendFinishMessage() {
						super.sendFinishMessage();
						waitDialog.dismiss();
					}
				});
	}

	/**
	 * Only the refused and under-review states wire up controls; for any other status this method
	 * leaves buttons and fields untouched.
	 */
	private void initStateView(int status) {
		//拒绝状态可修改后重新申请，审核状态可取消申请
		if (status == House.STATE_REFUSE) {
			btn_right.setText("重新申请");
			tvState.setBackgroundResource(R.drawable.house_refused_bg);
			// ownerStatus 1 shows the applicant's own name and phone; otherwise the auth name and
			// phone fields are used.
			if (house.getOwnerStatus() == 1) {
				tvState.setText("物业拒绝");
				edName.setText(house.getName());
				edMobile.setText(house.getPhone());
				tvHouseTip.setText(R.string.house_refuse_tip_content);
			} else {
				tvState.setText("业主拒绝");
				edName.setText(house.getAuthName());
				edMobile.setText(house.getAuthPhone());
				tvHouseTip.setText(R.string.house_refuse_tip_content_1);
			}
			layoutHouseTip.setVisibility(View.VISIBLE);
			// Only a refused record can be edited, so only here do the unit picker, the submit
			// button and the tip's close button get this activity as listener.
			btnUnitSelect.setOnClickListener(this);
			btn_right.setOnClickListener(this);
			btnDelete.setOnClickListener(this);
			// Loads the buildings so currentPos can point at the house's current building before
			// the user resubmits.
			getBuildingList();
		} else if (status == House.STATE_AUDIT) {
			btn_right.setText("取消申请");
			tvState.setBackgroundResource(R.drawable.house_auditting_bg);
			if (house.getOwnerStatus() == 1) {
				tvState.setText("待物业审核");
				edName.setText(house.getName());
				edMobile.setText(house.getPhone());
			} else {
				tvState.setText("待业主审核");
				edName.setText(house.getAuthName());
				edMobile.setText(house.getAuthPhone());
			}
			// Under review the record is read-only: the fields are disabled and the unit picker's
			// listener is removed, leaving only the cancel action.
			edName.setEnabled(false);
			edRoomNum.setEnabled(false);
			edMobile.setEnabled(false);
			edRoomNum.setEnabled(false);
			btnUnitSelect.setOnClickListener(null);
			btn_right.setOnClickListener(this);
		}
	}

	/**
	 * Requests the first page, up to 100 buildings, of the house's community and keeps the list in
	 * buildings. Only JSONException is caught here.
	 */
	private void getBuildingList() {
		waitDialog.show("正在获取单元楼数据");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount()
				.getToken());
		params.put("communityId", "" + house.getCommunityId());
		params.put("page", "0");
		params.put("pageSize", "100");
		sysApplication.getHttpClient().post(
				urlCommand.POST_GUARD_BUILDING_DELETE, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final int statusCode, final String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							int result_code = jsonObject
									.getInt("result");
							if (result_code == 0) {
								Gson gson = new Gson();
								buildings = gson.fromJson(
										jsonObject.getString("data"),
										new TypeToken<List<Building>>() {
										}.getType());
								// Preselects the house's current building; if no id matches,
								// currentPos keeps its previous value, which is -1 on first load.
								for (int i = 0; i < buildings.size(); i++) {
									Building building = buildings.get(i);
									if (building.getId() == house
											.getBuildingId()) {
										currentPos = i;
										break;
									}
								}
							}
						} catch (JSONException e) {
							CustomToast.showToast(HouseDetailActivity.this,
									"系统出错");
						}
					}

					@Override
					public void onFailure(final Throwable error, final String content) {
						super.onFailure(error, content);
						CustomToast.showToast(HouseDetailActivity.this, "网络异常");
					}

					// onFailure only shows a toast; the dialog is closed here for both outcomes.
					protected void sendFinishMessage() {
						super.sendFinishMessage();
						waitDialog.dismiss();
					}
				});
	}

	/**
	 * Binds the views; it must run before any method writes to them, as onCreate does before
	 * reading the intent.
	 */
	private void initDetailLayout() {
		tvUnit = (TextView) findViewById(R.id.tv_unit);
		edRoomNum = (EditText) findViewById(R.id.ed_roomnum);
		edName = (EditText) findViewById(R.id.ed_house_name);
		edMobile = (TextView) findViewById(R.id.ed_mobile);
		layoutHouseTip = (LinearLayout) findViewById(R.id.layout_house_tip);
		tvHouseTip = (TextView) findViewById(R.id.tv_house_tip);
		btnDelete = (ImageButton) findViewById(R.id.btn_delete);
		btnUnitSelect = (LinearLayout) findViewById(R.id.layout_unit_select);
		tvState = (TextView) findViewById(R.id.tv_state);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_delete:
			layoutHouseTip.setVisibility(View.GONE);
			break;
		case R.id.layout_unit_select:
			// With no buildings loaded yet, a tap only starts loading them; the picker opens on a
			// later tap.
			if (buildings == null || buildings.size() == 0) {
				getBuildingList();
			} else {
				String[] optionStr = getSingleOption();
				if (optionStr != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// A currentPos of -1 opens the list with nothing checked. Options come from
					// getSingleOption, so the dialog index maps straight onto buildings: which 2
					// selects buildings.get(2).
					builder.setSingleChoiceItems(optionStr, currentPos,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									currentPos = which;
									tvUnit.setText(optionStr[which]);
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			break;
		case R.id.rightBtn:
			// house is null while a fetch is pending, so the button does nothing until a record is
			// shown.
			if (house != null) {
				submit();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the picker labels in list order so that option i names buildings.get(i); it is called
	 * only when buildings is non-empty.
	 */
	private String[] getSingleOption() {
		String[] data = new String[buildings.size()];
		for (int i = 0; i < buildings.size(); i++) {
			data[i] = buildings.get(i).getName();
		}
		return data;
	}

	/**
	 * Dispatches the right button by status: under review asks to cancel, refused starts
	 * validation and resubmission, and other statuses do nothing.
	 */
	private void submit() {
		int status = house.getStatus();
		if (status == House.STATE_AUDIT){
			showCancelDialog();
		}else if (status == House.STATE_REFUSE){
			checkHouse();
		}
	}

	/**
	 * Validates the input, then asks the server whether the chosen building and room already have
	 * an owner before anything is saved.
	 */
	private void checkHouse() {
		if (checkInput()) {
			waitDialog.show("正在检测数据");
			RequestParams params = new RequestParams();
			params.put("access_token", sysApplication.getAccount()
					.getToken());
			params.put("buildingId",
					currentPos == -1 ? ("" + house.getBuildingId())
							: ("" + buildings.get(currentPos).getId()));
			params.put("communityId", "" + house.getCommunityId());
			params.put("houseCode", edRoomNum.getText().toString());
			params.put("dyId", "" + sysApplication.getAccount().getAccount());
			sysApplication.getHttpClient().post(
					urlCommand.POST_GUARD_HOUSE_CHECK, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(final int statusCode, final String content) {
							super.onSuccess(statusCode, content);
							Logger.D(TAG, content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								int result_code = jsonObject
										.getInt("result");
								if (result_code == 0) {
									Gson gson = new Gson();
									HouseState houseState = gson.fromJson(
											jsonObject.getString("data"),
											new TypeToken<HouseState>() {
											}.getType());
									// Status 1 offers an authorization request instead, 2 refuses
									// a duplicate, and 3 saves directly; any other value does
									// nothing.
									if (houseState.status == HouseState.HOUSE_STATE_HAS_OWNER) {
										showAuthChoiceDialog();
									} else if (houseState.status == HouseState.HOUSE_STATE_MYSELF_OWNER) {
										CustomToast.showToast(HouseDetailActivity.this, "您已经是该房子的业主，不能重复添加!");
									}else if (houseState.status == HouseState.HOUSE_STATE_NO_OWNER){
										modifyHouse();
									}
								} else {
									// A non-zero result shows the server's own message.
									CustomToast.showToast(
											HouseDetailActivity.this, jsonObject.getString("message"));
								}
							} catch (JSONException e) {
								CustomToast.showToast(HouseDetailActivity.this,
										"系统出错");
								Logger.E(TAG, "checkHouse<<JSONException<<"
										+ e.getMessage());
							}
						}

						@Override
						public void onFailure(final Throwable error, final String content) {
							super.onFailure(error, content);
							CustomToast.showToast(HouseDetailActivity.this,
									"网络异常");
							Logger.E(TAG,
									"checkHouse<<onFailure<<"
											+ error.getMessage());
						}

						// Here the dialog closes before the superclass call; either order closes
						// it once the request ends.
						protected void sendFinishMessage() {
							waitDialog.dismiss();
							super.sendFinishMessage();
						};
					});
		}
	}

	/**
	 * Shown when the room already has an owner. 申请授权 resubmits through modifyHouse with the
	 * record's current ownerStatus, and 投诉 only shows a hint.
	 */
	protected void showAuthChoiceDialog() {
		customDialog = new CustomDialog(this);
		customDialog.setTitle("提示");
		customDialog.setMessage("该房子已有业主，您可以向业主申请开门授权或者向物业部门投诉");
		customDialog.setPositiveButton("申请授权", new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				modifyHouse();
			}
		});
		customDialog.setNegativeButton("投诉", new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				CustomToast.showToast(HouseDetailActivity.this, "请尽快到物业部门进行信息核对");
			}
		});
		customDialog.show();
	}

	private void showCancelDialog() {
		customDialog = new CustomDialog(this);
		customDialog.setTitle("取消申请");
		// The wording names the community and room code and differs between owner applications and
		// authorization requests.
		if (house.getOwnerStatus() == 1){
			customDialog.setMessage("您确认要取消“" + house.getCommunityName()
					+ house.getHouseCode() + "房”的业主申请？取消后将不再显示该条记录");
		}else{
			customDialog.setMessage("您确认要取消“" + house.getCommunityName()
					+ house.getHouseCode() + "房”的开门授权申请？取消后将不再显示该条记录");
		}
		customDialog.setPositiveButton("确认", new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				// Cancellation is sent only after the user confirms; 暂不取消 just closes the dialog.
				cancleHouse();
			}
		});
		customDialog.setNegativeButton("暂不取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
	}
	/**
	 * Resubmits the edited record with status STATE_AUDIT. It requires currentPos to be a valid
	 * index into buildings, which checkInput ensures before checkHouse reaches here.
	 */
	private void modifyHouse() {
		waitDialog.show("正在提交数据");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount()
				.getToken());
		// The record id depends on the kind: owner applications send houseId, authorization
		// requests send authId.
		if (house.getOwnerStatus() == 1){
			params.put("id", "" + house.getHouseId());
		}else{
			params.put("id", ""+house.getAuthId());
		}
		params.put("buildingId", "" + buildings.get(currentPos).getId());
		params.put("communityId", "" + house.getCommunityId());
		params.put("name", edName.getText().toString().trim());
		params.put("houseCode", edRoomNum.getText().toString());
		params.put("status", "" + House.STATE_AUDIT);
		params.put("dyId", "" + sysApplication.getAccount().getAccount());
		// The phone comes from the signed-in account, not from the mobile field shown on screen.
		params.put("phone", sysApplication.getAccount().getPhone());
		params.put("ownerStatus", ""+house.getOwnerStatus());
		params.put("houseId", ""+house.getHouseId());
		Logger.D(TAG, "modifyHouse<<houseId<<" + house.getHouseId());
		sysApplication.getHttpClient().post(urlCommand.POST_GUARD_HOUSE_EDIT,
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final int statusCode, final String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							Logger.D(TAG, "modifyHouse<<<onSuccess<<content"
									+ content);

							int result_code = jsonObject
									.getInt("result");
							if (result_code == 0) {
								CustomToast
										.showToast(HouseDetailActivity.this,
												"申请已提交!");
								if (house.getOwnerStatus() != 1){
									//授权申请重新提交后，删除对应的推送消息
									MyReceiver.deleteMsgById(HouseDetailActivity.this, house.getAuthId());
								}
								// The screen closes only on result 0; any other result keeps the
								// edits on screen for another try.
								finish();
							} else {
								CustomToast.showToast(HouseDetailActivity.this,
										"提交失败，请重试");
							}
						} catch (JSONException e) {
							CustomToast.showToast(HouseDetailActivity.this,
									"系统出错");
						}
					}

					@Override
					public void onFailure(final Throwable error, final String content) {
						super.onFailure(error, content);
						CustomToast.showToast(HouseDetailActivity.this, "网络异常");
					}

					protected void sendFinishMessage() {
						waitDialog.dismiss();
						super.sendFinishMessage();
					}
				});
	}

	/**
	 * Withdraws the application: type 1 is an owner application keyed by houseId, and type 2 is an
	 * authorization request that also sends authId. Success closes the screen.
	 */
	protected void cancleHouse() {
		waitDialog.show("正在取消申请");
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount()
				.getToken());
		params.put("houseId", ""+house.getHouseId());
		if (house.getOwnerStatus() == 1){
			params.put("type", "1");
		}else{
			params.put("type", "2");
			params.put("authId", ""+house.getAuthId());
		}
		Logger.D(TAG, "cancleHouse<<<houseId:" + house.getHouseId());
		sysApplication.getHttpClient().post(
				urlCommand.POST_GUARD_HOUSE_CANCLE, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(final int statusCode, final String content) {
						super.onSuccess(statusCode, content);
						try {
							Logger.D(TAG, "cancleHouse<<<onSuccess<<<content" + content);
							JSONObject jsonObject = new JSONObject(content);
							int result_code = jsonObject
									.getInt("result");
							if (result_code == 0) {
								finish();
							} else {
								CustomToast.showToast(HouseDetailActivity.this,
										jsonObject.getString("message"));
							}
						} catch (JSONException e) {
							Logger.E(TAG, "deleteHouse<<JSONException<<"
									+ e.getMessage());
							CustomToast.showToast(HouseDetailActivity.this,
									"系统出错");
						}
					}

					@Override
					public void onFailure(final Throwable error, final String content) {
						super.onFailure(error, content);
						Logger.E(
								TAG,
								"deleteHouse<<onFailure<<"
										+ error.getMessage());
						CustomToast.showToast(HouseDetailActivity.this,
								"网络异常");
					}

					protected void sendFinishMessage() {
						super.sendFinishMessage();
						waitDialog.dismiss();
					}
				});
	}

	/**
	 * The checks run in order and stop at the first failure, which shows a toast or an inline
	 * error on the field; the method returns true only when all pass. The unit check also guards
	 * the buildings.get(currentPos) calls in checkRoomNum and modifyHouse.
	 */
	private boolean checkInput() {
		if (buildings == null || currentPos < 0 || currentPos >= buildings.size()
				|| tvUnit.getText().toString().trim().equals("")) {
			CustomToast.showToast(HouseDetailActivity.this,
					"请选择单元楼");
		} else if (edRoomNum.getText().toString().trim().equals("")) {
			edRoomNum.setError("请填写房号");
			edRoomNum.requestFocus();
		} else if (edRoomNum.getText().toString().trim().length() < 3) {
			edRoomNum.setError("房号至少填写3位数字");
			edRoomNum.requestFocus();
		} else if (!checkRoomNum(edRoomNum.getText().toString().trim())) {
			edRoomNum.setError("房号不存在");
			edRoomNum.requestFocus();
		} else if (edName.getText().toString().trim().equals("")) {
			edName.setError("请填写业主姓名");
			edName.requestFocus();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Reads the first two digits as the floor and the next two as the room on that floor, both
	 * bounded by the building's floor and num. Three digits get a leading zero, so 305 becomes
	 * 0305, floor 3 room 5; 1203 is floor 12 room 3, and any digits past the fourth are ignored.
	 */
	private boolean checkRoomNum(String roomnum) {
		if (roomnum.length() < 4) {
			roomnum = "0" + roomnum;
		}
		int tempF = Integer.parseInt(roomnum.substring(0, 2));
		int tempN = Integer.parseInt(roomnum.substring(2, 4));
		// Floor 00 or room 00 is rejected, so 1200 fails here.
		if (tempF == 0 || tempN == 0)
			return false;
		Building building = buildings.get(currentPos);
		int floor = building.getFloor();
		int num = building.getNum();
		if (tempF > floor || tempN > num)
			return false;
		return true;
	}

	/**
	 * Shape of the check response's data, filled in by Gson; the constants are the values
	 * checkHouse branches on.
	 */
	public class HouseState {
		public int status;
		public static final int HOUSE_STATE_HAS_OWNER = 1;
		public static final int HOUSE_STATE_MYSELF_OWNER = 2;
		public static final int HOUSE_STATE_NO_OWNER = 3;
	}

}
