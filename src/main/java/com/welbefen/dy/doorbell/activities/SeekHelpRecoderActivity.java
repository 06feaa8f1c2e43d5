/*
 * Shows a user's help-request records from the server in two pull-to-refresh lists on a two-page
 * ViewPager, switched by swiping or by two tab buttons. Both lists post token, account id, type,
 * page and page size to the same endpoint, parse the JSON reply with Gson, drop already-shown
 * records through deleteRepeat, and bind the result to a SeekForAdapter made on the first
 * successful load. A pull-down asks for page 1 and puts new records in front; loading more asks
 * for the page after the last one that loaded and appends. The first tab loads in onCreate, the
 * second on its first selection.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.adapters.SeekForAdapter;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshBase;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;
import com.welbefen.dy.doorbell.modle.Recorder;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 求助记录界面  
 */
public class SeekHelpRecoderActivity extends BaseActivity  implements View.OnClickListener {
	private String TAG = "SeekHelpRecoderActivity";
	private Context context = this;
	/**
	 * A reply with fewer records than this marks its list as having no more data.
	 */
	private final int PAGE_SIZE = 10;
	//标签
	private Button btnHelp;
	private Button btnGuard;
	
	private ViewPager viewpager;
	/**
	 * The pager adapter reads its pages from here: index 0 is the emergency page, index 1 the
	 * person-guard page.
	 */
	private List<View> vessel;//ViewPager对应的容器
	private View[] views;//ViewPager对应的界面
	private SeekForAdapter listEmergencyAdapter;//紧急救助Adapter
	private SeekForAdapter listPersonGuardAdapter;//人身保护Adapter
	/**
	 * Sent as the "type" parameter to pick which kind of record the server returns.
	 */
	private final String TYPE_FRO_HELP = "1";
	private final String TYPE_FRO_PERSON_GUARD = "2";
	/**
	 * These tab indexes are also the pager positions and the indexes into pullToViews and
	 * listView.
	 */
	private int SEEK_FOR_HELP = 0;//紧急救助
	private int PERSON_GUARD = 1;//人身保护
	private int currentPosition = 0;//默认显示紧急求助
	
	
	//紧急求助数据
	private List<Recorder> listEmergency = new ArrayList<Recorder>();
	//人身保护数据
	private List<Recorder> listPersonGuard = new ArrayList<Recorder>();
	
	private PullToRefreshListView pullToViews[];
	/**
	 * The CurrPage fields hold the page being requested; the LoadedPage fields hold the last page
	 * that returned data. A failed request leaves LoadedPage unchanged, so the next load-more asks
	 * for the same page again.
	 */
	private int emergencyCurrPage = 1;//紧急救助记录的页码
	private int personGuardCurrPage = 1;//人身保护记录的页码
	private int emergencyLoadedPage = 0;//紧急救助已成功加载的页码
	private int personGuardLoadedPage = 0;//人身保护已成功加载的页码
	/**
	 * Stays true while there is no network, so a later switch to the second tab tries the first
	 * load again.
	 */
	private boolean isFirstSwitch = true;
	private ListView listView[];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seek_help_recoder);
		try {
			initTopButton(R.string.activity_seek_help_record_title, R.drawable.left_back, 0);
			initView();
			// Runs after initView because the query indexes pullToViews, which initView fills.
			queryEmergencyHelpRecord(false);
		} catch (Exception e) {
			Logger.E(TAG, TAG + "<<onCreate<<异常信息："+e.getMessage());
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView(){
		// Every array has two slots, one per tab. They must exist before initViewpagerView, which
		// loops over pullToViews.length.
		vessel = new ArrayList<View>();
		views = new View[2];
		listEmergency = new ArrayList<Recorder>();
		listPersonGuard = new ArrayList<Recorder>();
		pullToViews = new PullToRefreshListView[2];
		listView = new ListView[2];
		btnHelp = (Button) findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(this);
		btnGuard = (Button) findViewById(R.id.btn_guard);
		btnGuard.setOnClickListener(this);
		viewpager = (ViewPager) findViewById(R.id.viewpagerLayout);
		initViewpagerView();
	}
	
	/**
	 * 初始化viewpager数据
	 */
	private void initViewpagerView(){
		for (int i = 0; i < pullToViews.length; i++) {
			// Each page is its own inflated layout, kept in views and vessel so the pager reuses
			// the same view.
			views[i] = getLayoutInflater().inflate(R.layout.expandlistiview_item, null);
			vessel.add(views[i]);
			pullToViews[i] = (PullToRefreshListView) views[i].findViewById(R.id.scenery_expandlistview);
			// Pull-up is off and scroll loading on, so more records come from reaching the list's
			// end rather than a pull-up gesture.
			pullToViews[i].setPullLoadEnabled(false);
			pullToViews[i].setScrollLoadEnabled(true);
			addPullToViewsListener(pullToViews[i], i);
			listView[i] = pullToViews[i].getRefreshableView();
			listView[i].setDivider(null);
			listView[i].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}
		viewpager.setAdapter(new MyPagerAdapter());
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) { }
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			@Override
			public void onPageSelected(int position) {
				// Swiping goes through switchLabel too, so tab colours, underline and the second
				// tab's first load match button clicks.
				switchLabel(position);
			}
		});
		viewpager.setCurrentItem(currentPosition);
	}
	
	/**
	 * 监听pulltoRefrshLisiview的监听
	 */
	private void addPullToViewsListener(PullToRefreshListView pullToView, int position){
		// Position 0 gets the emergency handlers; any other position gets the person-guard ones.
		if (position == 0) {
			pullToView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					// A pull-down resets to page 1 and passes true, so records not already shown
					// are inserted at the front.
					emergencyCurrPage = 1;
					queryEmergencyHelpRecord(true);
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Example: after pages 1 and 2 loaded, emergencyLoadedPage is 2, so this
					// requests page 3 and appends.
					emergencyCurrPage = emergencyLoadedPage + 1;
					queryEmergencyHelpRecord(false);
				}
			});
		} else {
			pullToView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					personGuardCurrPage = 1;
					querPersonGuardRecord(true);
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					personGuardCurrPage = personGuardLoadedPage + 1;
					querPersonGuardRecord(false);
				}
			});
		}
	}

	/**
	 * 标签监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_help:
			switchLabel(SEEK_FOR_HELP);
			break;
		case R.id.btn_guard:
			switchLabel(PERSON_GUARD);
			break;
		}
	} 
	/**
	 * 切换标签
	 */
	private void switchLabel(int label){
		// Only 0 selects the emergency tab; any other value is treated as the person-guard tab.
		if(label == SEEK_FOR_HELP){//紧急求助
			findViewById(R.id.line_guard).setVisibility(View.INVISIBLE);
			findViewById(R.id.line_help).setVisibility(View.VISIBLE);
			btnHelp.setTextColor(getResources().getColor(R.color.font_pink));
			btnGuard.setTextColor(getResources().getColor(R.color.font_gray));
		} else{//人身保护
			findViewById(R.id.line_guard).setVisibility(View.VISIBLE);
			findViewById(R.id.line_help).setVisibility(View.INVISIBLE);
			btnGuard.setTextColor(getResources().getColor(R.color.font_pink));
			btnHelp.setTextColor(getResources().getColor(R.color.font_gray));
			//如果是第一次切换标签，则查询人身保护记录
			if(isFirstSwitch){
				// On the first selection the wait dialog is shown and page 1 of person-guard
				// records is requested. The flag is cleared only when the connection type is not
				// 0.
				waitDialog.show();
				querPersonGuardRecord(false);
				isFirstSwitch = NetStateUtil.getNetType(SeekHelpRecoderActivity.this).getConnType() == 0;
			}
		}
		viewpager.setCurrentItem(label);
	}
	
	/**
	 * 查询紧急求助记录
	 */
	private void queryEmergencyHelpRecord(final boolean isReflash){
		// Connection type 0 counts as no network. Both refresh indicators are ended so the list
		// does not keep spinning.
		if(NetStateUtil.getNetType(SeekHelpRecoderActivity.this).getConnType() == 0){
			CustomToast.showToast(SeekHelpRecoderActivity.this, "请先开启网络!");
			pullToViews[0].onPullDownRefreshComplete();
			pullToViews[0].onPullUpRefreshComplete();
		} else {
			RequestParams params = new RequestParams();
			params.put("access_token", sysApplication.getAccount().getToken());
			params.put("dyId", sysApplication.getAccount().getAccount());
			params.put("type", TYPE_FRO_HELP);
			// Page number and page size are sent as strings.
			params.put("page", emergencyCurrPage + "");
			params.put("pageSize", PAGE_SIZE+"");
			AsyncHttpClient asyncHttpClient = sysApplication.getHttpClient();
			asyncHttpClient.post(urlCommand.POST_MY_SEEK_FOR_HELP, params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					try {
						JSONObject object = new JSONObject(content);
						Logger.D(TAG, "<<queryEmergencyHelpRecord<<onSuccess<<content<<\n" + content);
						// Only result 0 is processed; any other value leaves the list as it was
						// and shows no dialog.
						if(object.getInt("result") == 0){
							Gson gson = new Gson();
							// The "data" field is read as a string and turned into Recorder
							// objects; a null list brings up the retry dialog.
							List<Recorder> data = gson.fromJson(object.getString("data"),
																new TypeToken<List<Recorder>>(){ }.getType());
							if(data != null){
								// The page is recorded as loaded before duplicates are removed, so
								// a page that repeats only shown records still moves paging
								// forward.
								emergencyLoadedPage = emergencyCurrPage;
								// Example: 10 records keep loading enabled; 7 records turn it off.
								if(data.size() < PAGE_SIZE){
									pullToViews[0].setHasMoreData(false);
								}else{
									pullToViews[0].setHasMoreData(true);
								}
								data = deleteRepeat(data, listEmergency);
								//紧急求助数据加载
								if(isReflash)
									listEmergency.addAll(0, data);
								else
									listEmergency.addAll(data);
								// The adapter is made once and bound to the list; later loads only
								// notify it with the grown list.
								if(listEmergencyAdapter == null){
									listEmergencyAdapter = new SeekForAdapter(context, listEmergency);
									listView[0].setAdapter(listEmergencyAdapter);
								} else {
									listEmergencyAdapter.notifyDataSetChanged(listEmergency);
								}
								pullToViews[0].setLastUpdatedLabel(DateTimeUtils.getDatetime(System.currentTimeMillis()));
							} else {
								showdialog(SEEK_FOR_HELP);
							}
						} 
					} catch (JSONException e) {
						Logger.E(TAG, "<<queryEmergencyHelpRecord<<onSuccess<<JSONException<<" + e.getMessage());
					}
				}

				@Override
				protected void sendFinishMessage() {
					super.sendFinishMessage();
					if (waitDialog.isShowing())
						waitDialog.dismiss();
					pullToViews[0].onPullDownRefreshComplete();
					pullToViews[0].onPullUpRefreshComplete();
				}
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					Logger.E(TAG, "queryEmergencyHelpRecord<<onFailure<" + error.getMessage());
					showdialog(SEEK_FOR_HELP);
				}
			});
		}
	}
	
	/**
	 * 删除数据重复的数据
	 */
	protected synchronized List<Recorder> deleteRepeat(List<Recorder> datas,
			List<Recorder> soures) {
		// Keeps each incoming record whose request start date is nonzero and whose id is not
		// already shown. Example: shown ids 5 and 6, incoming ids 6 and 7 plus one with start date
		// 0, gives only id 7. Repeats inside the incoming list itself are not removed. The id
		// lookup is a linear scan, so cost grows with both list sizes.
		List<Recorder> result = new ArrayList<Recorder>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for(Recorder tp : soures){
			ids.add(tp.getId());
		}
		for (Recorder tp : datas) {
			if(tp.getRequestStartDate() != 0){
				if (!ids.contains(tp.getId())) {
					result.add(tp);
				}
			}
		}
		return result;
	}
	
	/**
	 * 弹出网络请求失败的提示框 
	 */
	public void showdialog(final int flag) {
		// Skipped while the activity is finishing, so no dialog is shown on a closing screen.
		if (!isFinishing()) {
			// A new dialog goes into the shared customDialog field each time. Its confirm button
			// reruns the matching query in append mode with the current page number.
			customDialog = new CustomDialog(context);
			customDialog.setTitle("温馨提示");
			customDialog.setMessage("求助记录获取失败，是否重新获取！");
			customDialog.setPositiveButton("确定",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (flag == SEEK_FOR_HELP) {//获取紧急求助记录
								queryEmergencyHelpRecord(false);
							} else {//获取人员保护求助记录
								querPersonGuardRecord(false);
							}
							customDialog.dismiss();
						}
					});
			customDialog.show();
		}
	}
	
	/**
	 * 查询人身保护求助
	 */
	private void querPersonGuardRecord(final boolean isReflash){
		// Unlike the emergency query, this also closes the wait dialog, because switchLabel shows
		// it before calling here.
		if(NetStateUtil.getNetType(SeekHelpRecoderActivity.this).getConnType() == 0){
			CustomToast.showToast(SeekHelpRecoderActivity.this, "请先开启网络!");
			if (waitDialog.isShowing())
				waitDialog.dismiss();
			pullToViews[1].onPullDownRefreshComplete();
			pullToViews[1].onPullUpRefreshComplete();
		} else {
			RequestParams params = new RequestParams();
			params.put("access_token", sysApplication.getAccount().getToken());
			params.put("dyId", sysApplication.getAccount().getAccount());
			params.put("type", TYPE_FRO_PERSON_GUARD);
			params.put("page", personGuardCurrPage + "");
			params.put("pageSize", PAGE_SIZE+"");
			AsyncHttpClient asyncHttpClient = sysApplication.getHttpClient();
			asyncHttpClient.post(urlCommand.POST_MY_SEEK_FOR_HELP, params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);
					Logger.D(TAG, TAG + "<<querPersonGuardRecord<<onSuccess<<content<<\n" + content);
					try {
						JSONObject object = new JSONObject(content);
						if(object.getInt("result") == 0){
							Gson gson = new Gson();
							List<Recorder> data = gson.fromJson(object.getString("data"),
									new TypeToken<List<Recorder>>(){ }.getType());
							if(data != null){
								// Mirrors the emergency query, using index 1 and the person-guard
								// list, page fields and adapter.
								personGuardLoadedPage = personGuardCurrPage;
								if(data.size() < PAGE_SIZE){
									pullToViews[1].setHasMoreData(false);
								}else{
									pullToViews[1].setHasMoreData(true);
								}
								// The person-guard list is the source of known ids here, so each
								// tab filters only against its own records.
								data = deleteRepeat(data, listPersonGuard);
								//人身保护数据加载
								if(isReflash)
									listPersonGuard.addAll(0, data);
								else
									listPersonGuard.addAll(data);
								if(listPersonGuardAdapter == null){
									listPersonGuardAdapter = new SeekForAdapter(context, listPersonGuard);
									listView[1].setAdapter(listPersonGuardAdapter);
								} else {
									listPersonGuardAdapter.notifyDataSetChanged(listPersonGuard);
								}
								pullToViews[1].setLastUpdatedLabel(DateTimeUtils.getDatetime(System.currentTimeMillis()));
							} else {
								// Passing PERSON_GUARD makes the dialog's retry call this query
								// rather than the emergency one.
								showdialog(PERSON_GUARD);
							}
						} 
					} catch (JSONException e) {
						Logger.E(TAG, "querPersonGuardRecord<<onSuccess<<JSONException<<" + e.getMessage());
						e.printStackTrace();
					}
				}
				@Override
				protected void sendFinishMessage() {
					super.sendFinishMessage();
					if (waitDialog.isShowing())
						waitDialog.dismiss();
					pullToViews[1].onPullDownRefreshComplete();
					pullToViews[1].onPullUpRefreshComplete();
				}
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					Logger.E(TAG, "querPersonGuardRecord<<onFailure<<" + error.getMessage());
					showdialog(PERSON_GUARD);
				}
			});
		}
	}
	
	/**
	 * Serves the two pre-inflated pages from vessel. instantiateItem adds the stored view and
	 * returns it as the page key, so isViewFromObject compares by identity. destroyItem removes
	 * the view from the pager but keeps it in vessel for reuse.
	 */
	class MyPagerAdapter extends PagerAdapter{
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(vessel.get(position));
		}

		@Override
		public void finishUpdate(View container) { }

		@Override
		public int getCount() {
			// Always 2 after initViewpagerView, one page per tab.
			return vessel.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(vessel.get(position), 0);
			return vessel.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) { }

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state of its own.
			return null;
		}

		@Override
		public void startUpdate(View container) { }
	}
}
