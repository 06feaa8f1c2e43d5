/*
 * Runs a three-tab message screen: tab 0 lists notices, tab 1 lists visitor records and tab 2
 * lists talk communities. Each tab is a pull-to-refresh list in a ViewPager, and the tab number
 * indexes the views, list and adapter arrays. Notices are read from the local database in windows
 * counted back from the newest stored row, then synced by a server call whose newly inserted rows
 * are put at the front; visitors are paged straight from the server with repeated ids dropped;
 * communities arrive as one whole list. Unread state lives in the shared SysApplication.newMsgMap
 * under keys 1, 3 and 5, which drive the dots red1 to red3 and are cleared as tabs or communities
 * are opened. onCreate must build the pages before any loader runs, because every loader reaches
 * into views[] and mPullListView.
 */
package com.welbefen.dy.doorbell.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.adapters.NoticeAdapter;
import com.welbefen.dy.doorbell.activities.adapters.TalkCommunityAdapter;
import com.welbefen.dy.doorbell.activities.adapters.VisitorAdapter;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshBase;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.dao.impl.NoticeDaoImpl;
import com.welbefen.dy.doorbell.modle.Notice;
import com.welbefen.dy.doorbell.modle.TalkCommunity;
import com.welbefen.dy.doorbell.modle.Visitor;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.welbefen.dy.doorbell.util.TextUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName:MessageCenterActivity.java
 * @Description:消息中心
 */
public class MessageCenterActivity extends BaseActivity {
	private final String TAG = "MessageCenterActivity";
	private ViewPager vp;
	/**
	 * The three inflated pages, in tab order; MyPagerAdapter serves pages from this list, so a
	 * page's index here is the index the tab buttons and setTabBackage use.
	 */
	private List<View> vessel = new ArrayList<View>();
	private MyPagerAdapter myAdapter;
	private Button btnNotice, btnVisitor, btnTalk;

	/**
	 * Unread dots for tabs 0, 1 and 2, shown while newMsgMap holds an entry under key 1, 3 and 5
	 * respectively.
	 */
	private ImageView red1, red2, red3;
	/**
	 * Sent as the server page size for notices and visitors; a reply with fewer rows than this
	 * marks that list as having no more data.
	 */
	private int pageSize = 20;
	/**
	 * Index of the local notice window last read by pull-up, and also the page sent by
	 * getNoticeList, so any change to it moves both.
	 */
	private int noticePage = 1; // 通知列表 页码
	/**
	 * Server page for visitor records: reset to 1 by a refresh and raised by one on each
	 * load-more.
	 */
	private int vistorPage = 1; // 访客列表 页码
	/**
	 * Both arrays are indexed by tab number and are filled by initViewPage.
	 */
	private PullToRefreshListView[] mPullListView;
	private ListView[] scenery_listview;
	public NoticeAdapter noticeAdapter;
	public VisitorAdapter visitorAdapter;
	public TalkCommunityAdapter communityAdapter;
	/**
	 * Backing list of noticeAdapter; after getNotice assigns it, later updates change it in place
	 * so the adapter sees them after notifyDataSetChanged.
	 */
	private List<Notice> notices = new ArrayList<Notice>();

	protected List<Visitor> visitors = new ArrayList<Visitor>();

	protected List<TalkCommunity> communities = new ArrayList<TalkCommunity>();

	private View viewNotice, viewVisitor, viewHelpInfo, views[];

	/**
	 * Number of notices stored for the account, read in getNotice; pull-up windows are measured
	 * back from it. Static, so the value is shared by every instance of this screen.
	 */
	private static int count = 0;
	/**
	 * Start offset of the last local notice window read. Example with count 45 and distance 20:
	 * getNotice reads offset 25 for 20 rows, the first pull-up reads offset 5 for 20, the next
	 * reads offset 0 for 5 and marks the end.
	 */
	private static int temp = 0;
	private int distance = 20; // 每次查询的数量
	private NoticeDaoImpl noticeDaoImpl;
	/**
	 * Set in onResume: true only when the account has at least one house.
	 */
	private boolean isOpen;
	/**
	 * Taken from the launching intent's "type" extra with default 1; 1 opens the notices tab and 5
	 * the visitors tab, and any other value loads nothing in onCreate.
	 */
	private int msgType;
	private int currentPage = 0; // 当期默认加载的tab页
	/**
	 * Index of the selected tab, updated in onPageSelected; MessageReceiver checks it to decide
	 * whether to reload the visible list.
	 */
	public int tempPos;

	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String KEY_TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView and initViewPage look up views in it.
		setContentView(R.layout.activity_message_list);

		initTopButton(R.string.activity_message_center, R.drawable.left_back, 0);
		msgType = getIntent().getIntExtra("type", 1);
		// initViewPage must run before getNotice or getRecordsList below, since both read views[]
		// and mPullListView, which it creates.
		initView();
		initViewPage();
		Logger.D(TAG, TAG + "<<onCreate<<JpushMsgType:\t" + msgType);
		if (msgType == 1) {
			currentPage = 0;
			getNotice();
		} else if (msgType == 5) {
			currentPage = 1;
			getRecordsList(true);
		}
		// Done after the loaders are called; selecting a page dispatches onPageSelected, which
		// updates the tab colors and tempPos.
		vp.setCurrentItem(currentPage);
		// 注册广播接收器
		registerMessageReceiver();
	}

	/**
	 * Created in registerMessageReceiver; unregisterReceiver in onDestroy throws
	 * IllegalArgumentException if this was never registered, so the two calls must stay paired.
	 */
	private MessageReceiver mMessageReceiver;

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority only orders delivery among receivers of ordered broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		// Must match the action the sender broadcasts; onReceive checks the same string again.
		filter.addAction("receive_new_msg");
		registerReceiver(mMessageReceiver, filter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A local that shadows the msgType field, so the field keeps the value from onCreate.
		int msgType = intent.getIntExtra("type", 1);
		// Type 1 asks the server for page 1 only, without rereading the local database, using the
		// same save and restore of noticePage as the pull-down handler.
		if (msgType == 1) {
			currentPage = 0;
			int page = noticePage;
			noticePage = 1;
			getNoticeList();
			noticePage = page;
		} else if (msgType == 5) {
			currentPage = 1;
			getRecordsList(true);
		}
		vp.setCurrentItem(currentPage);
		// setIntent is not called, so getIntent() still returns the intent that first created the
		// screen.
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sysApplication.getAccount().getHouseList() != null
				&& sysApplication.getAccount().getHouseList().size() > 0) {
			isOpen = true;
		} else {
			isOpen = false;
		}
		if (SysApplication.newMsgMap.get(1) != null) {
			red1.setVisibility(View.VISIBLE);
		} else {
			red1.setVisibility(View.GONE);
		}
		if (SysApplication.newMsgMap.get(3) != null) {
			red2.setVisibility(View.VISIBLE);
		} else {
			red2.setVisibility(View.GONE);
		}

		// Key 5 holds the community ids with unread talk, stored as strings; the entry is removed
		// once the last id is cleared.
		List<String> items = SysApplication.newMsgMap
				.get(5);
		if (items != null) {
			red3.setVisibility(View.VISIBLE);
		} else {
			red3.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mMessageReceiver);
	}

	/**
	 * 获取消息中心 （小区通知）
	 */
	private void getNotice() {
		final LinearLayout layout = (LinearLayout) views[0]
				.findViewById(R.id.unopen_layout);

		if (sysApplication.getAccount().getHouseList() == null
				|| sysApplication.getAccount().getHouseList().size() == 0) {
			((TextView) layout.findViewById(R.id.unopen_content))
					.setText("开通安居门卫后才能收到您所在的小区通知");
			Button gotoOpen = ((Button) layout.findViewById(R.id.goto_open));
			String title = getResources()
					.getString(R.string.msg_center_open);
			SpannableString integralSp = TextUtil.getTextSlideLine(title);
			gotoOpen.setText(integralSp);
			gotoOpen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MessageCenterActivity.this,
							SelectCommunityActivity.class);
					startActivity(intent);
				}
			});

			layout.setVisibility(View.VISIBLE);
			mPullListView[0].setVisibility(View.GONE);
			// Dismissed on this early return as well, since onPageSelected shows the dialog before
			// calling here.
			waitDialog.dismiss();
			return;
		}
		layout.setVisibility(View.GONE);
		mPullListView[0].setVisibility(View.VISIBLE);
		// Kept in a field because the pull-up handler reads its windows through it.
		noticeDaoImpl = NoticeDaoImpl.getInstance(MessageCenterActivity.this);
		count = noticeDaoImpl.getCount(sysApplication.getAccount()
				.getAccount());

		temp = count;
		// With 15 stored rows, the whole range from offset 0 is read and temp stays 15; with 45,
		// only the last 20 rows, from offset 25, are read.
		if (count <= distance) {
			notices = noticeDaoImpl.select(sysApplication.getAccount()
					.getAccount(), 0, count);
		} else {
			temp = temp - distance;
			notices = noticeDaoImpl.select(sysApplication.getAccount()
					.getAccount(), temp, distance);
		}

		// Orders the window newest first before it is bound.
		sort(notices);
		noticeAdapter = new NoticeAdapter(MessageCenterActivity.this, notices);
		scenery_listview[0].setAdapter(noticeAdapter);
		// Checked against pageSize, which equals distance, so a full window of 20 leaves load-more
		// enabled and a short one disables it.
		if (notices.size() < pageSize) {
			mPullListView[0].setHasMoreData(false);
		} else {
			mPullListView[0].setHasMoreData(true);
		}

		// The server sync runs after the local rows are on screen, so its inserted rows are added
		// in front of them.
		getNoticeList();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		btnNotice = (Button) findViewById(R.id.btn_notice);
		btnVisitor = (Button) findViewById(R.id.btn_visitor);
		btnTalk = (Button) findViewById(R.id.btn_contact_property);
		red1 = (ImageView) findViewById(R.id.red1);
		red2 = (ImageView) findViewById(R.id.red2);
		red3 = (ImageView) findViewById(R.id.red3);
		viewNotice = findViewById(R.id.line_notice);
		viewVisitor = findViewById(R.id.line_visitor);
		viewHelpInfo = findViewById(R.id.line_help_info);

		// tempPos is still 0 here, so the notices tab is highlighted and key 1 is cleared as soon
		// as the screen opens.
		setTabBackage(tempPos);
		// Each tab button only changes the page; styling and lazy loading happen in
		// MyOnPageChangeListener.
		btnNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				vp.setCurrentItem(0);
			}
		});
		btnVisitor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				vp.setCurrentItem(1);
			}
		});
		btnTalk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				vp.setCurrentItem(2);
			}
		});

	}

	/**
	 * 初始化ViewPage
	 */
	@SuppressLint("InflateParams")
	private void initViewPage() {
		vp = (ViewPager) findViewById(R.id.viewpagerLayout);
		views = new View[3];
		mPullListView = new PullToRefreshListView[3];
		scenery_listview = new ListView[3];
		for (int i = 0; i < mPullListView.length; i++) {
			// The three pages use the same layout, each holding its own list and its own unopen
			// panel, so lookups must go through views[i] and not the activity.
			views[i] = getLayoutInflater()
					.inflate(R.layout.listview_item, null);
			mPullListView[i] = (PullToRefreshListView) views[i]
					.findViewById(R.id.scenery_listview);
			mPullListView[i].setPullLoadEnabled(false);
			mPullListView[i].setScrollLoadEnabled(true);
			scenery_listview[i] = mPullListView[i].getRefreshableView();
			// Zero divider height removes the row separators, and a zero cache color hint makes
			// the list's scroll cache transparent.
			scenery_listview[i].setDividerHeight(0);
			scenery_listview[i].setCacheColorHint(0);
			// The add order fixes the tab index of each page.
			vessel.add(views[i]);
			if (i == 0) {
				mPullListView[0]
						.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
							@Override
							public void onPullDownToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// noticePage drives both the page sent to the server and the local
								// window used in pull-up, so it is set to 1 only for this request
								// and then restored, keeping the local paging.
								int page = noticePage;
								noticePage = 1;
								getNoticeList();
								noticePage = page;
							}

							@Override
							public void onPullUpToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// Pull-up reads only the local database, one window older than the
								// rows shown. With count 30, page 2 gives temp -10, so the partial
								// window from offset 0 with 10 rows is read and load-more is
								// turned off.
								noticePage++;
								List<Notice> list;
								temp = count - distance * noticePage;
								if (temp <= 0) {
									// When temp + distance is not above zero, there are no older
									// rows left, and only hasMoreData is cleared.
									if (temp + distance > 0) {
										list = noticeDaoImpl.select(
												sysApplication.getAccount()
														.getAccount(), 0, temp
														+ distance);
										// The older rows are appended and then the whole list is
										// re-sorted, so display order never depends on insert
										// order.
										notices.addAll(list);
										sort(notices);
										// Covers a pull-up that comes before any adapter has been
										// bound.
										if (noticeAdapter == null) {
											noticeAdapter = new NoticeAdapter(
													MessageCenterActivity.this,
													notices);
											scenery_listview[0]
													.setAdapter(noticeAdapter);
										} else {
											noticeAdapter.notifyDataSetChanged();
										}
									}

									mPullListView[0].setHasMoreData(false);
								} else {
									list = noticeDaoImpl.select(
											sysApplication.getAccount()
													.getAccount(), temp,
											distance);
									notices.addAll(list);
									sort(notices);
									if (noticeAdapter == null) {
										noticeAdapter = new NoticeAdapter(
												MessageCenterActivity.this,
												notices);
										scenery_listview[0]
												.setAdapter(noticeAdapter);
									} else {
										noticeAdapter.notifyDataSetChanged();
									}
									mPullListView[0].setHasMoreData(true);
								}

								// Both states are completed because this listener does not know
								// which gesture started the refresh.
								mPullListView[0].onPullDownRefreshComplete();
								mPullListView[0].onPullUpRefreshComplete();
								mPullListView[0]
										.setLastUpdatedLabel(DateTimeUtils
												.getDatetime(System
														.currentTimeMillis()));
							}
						});
			} else if (i == 1) {
				mPullListView[i]
						.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
							@Override
							public void onPullDownToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// A refresh requests page 1 and puts only unseen visitors at the
								// front, so rows already loaded stay and keep their order.
								vistorPage = 1;
								getRecordsList(true);
							}

							@Override
							public void onPullUpToRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// Load-more asks for the next server page and appends what comes
								// back.
								vistorPage++;
								getRecordsList(false);
							}
						});
			} else if(i == 2) {
				// The community list comes whole and hasMoreData is set false after each load, so
				// pull-up has nothing to do.
				mPullListView[i].setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getCommunityList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});
				scenery_listview[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Marks the row read locally so the list redraws without it showing as
						// unread.
						if(communities.get(position).getIsRead() == 0){
							communities.get(position).setIsRead(1);
							communityAdapter.notifyDataSetChanged();
						}
						List<String> items = SysApplication.newMsgMap
								.get(5);
						if (items != null) {
							// The ids are stored as strings, so the id is turned into a string for
							// contains, and remove(Object) removes the matching element instead of
							// treating the value as an index.
							if (items
									.contains(communities.get(position).getCommunityId() + "")) {
								items.remove(communities.get(position).getCommunityId() + "");
							}
							// Once no unread community is left, the dot is hidden and key 5 is
							// dropped, which keeps onResume and onReceive from showing it again.
							if(items.size() == 0) {
								red3.setVisibility(View.GONE);
								 SysApplication.newMsgMap
								  .remove(Integer.valueOf(5));
							}
						}
						Intent intent = new Intent(MessageCenterActivity.this, TalkActivity.class);
						// The community id is passed as a string extra, in the same form as the
						// unread ids.
						intent.putExtra("communityId", communities.get(position).getCommunityId() + "");
						intent.putExtra("communityName", communities.get(position).getName());
						startActivity(intent);
						
						
					}
				});
			}
		}
		// The adapter is set only after all three pages are in vessel, since getCount reads its
		// size.
		myAdapter = new MyPagerAdapter();
		vp.setAdapter(myAdapter);
		vp.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * 设置TAB的背景
	 * 
	 * @param i
	 */
	public void setTabBackage(int i) {
		switch (i) {
		case 0:
			btnNotice.setTextColor(getResources()
					.getColor(R.color.font_pink));
			btnVisitor.setTextColor(getResources().getColor(
					R.color.font_gray));
			btnTalk.setTextColor(getResources()
					.getColor(R.color.font_gray));
			viewNotice.setBackgroundColor(getResources().getColor(
					R.color.font_pink));
			viewVisitor.setBackgroundColor(Color.TRANSPARENT);
			viewHelpInfo.setBackgroundColor(Color.TRANSPARENT);

			red1.setVisibility(View.GONE);
			if (SysApplication.newMsgMap.get(1) != null) {
				SysApplication.newMsgMap.remove(Integer.valueOf(1));
			}
			break;
		case 1:
			btnNotice.setTextColor(getResources().getColor(
					R.color.font_gray));
			btnVisitor.setTextColor(getResources().getColor(
					R.color.font_pink));
			btnTalk.setTextColor(getResources()
					.getColor(R.color.font_gray));
			viewVisitor.setBackgroundColor(getResources().getColor(
					R.color.font_pink));
			viewNotice.setBackgroundColor(Color.TRANSPARENT);
			viewHelpInfo.setBackgroundColor(Color.TRANSPARENT);
			red2.setVisibility(View.GONE);
			if (SysApplication.newMsgMap.get(3) != null) {
				SysApplication.newMsgMap.remove(Integer.valueOf(3));
			}
			break;
		case 2:
			btnNotice.setTextColor(getResources().getColor(
					R.color.font_gray));
			btnVisitor.setTextColor(getResources().getColor(
					R.color.font_gray));
			btnTalk.setTextColor(getResources()
					.getColor(R.color.font_pink));
			viewVisitor.setBackgroundColor(Color.TRANSPARENT);
			viewNotice.setBackgroundColor(Color.TRANSPARENT);
			viewHelpInfo.setBackgroundColor(getResources().getColor(
					R.color.font_pink));
			break;
		}
	}
	
	

	/**
	 * Serves the three fixed pages from vessel; each page object is the view itself, so
	 * isViewFromObject is a plain identity check.
	 */
	class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return vessel.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * Removes the view from the pager but keeps it in vessel, so it is re-added later with its
		 * list and adapter intact.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(vessel.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(vessel.get(arg1), 0);
			return vessel.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, since the pages are rebuilt in onCreate anyway.
			return null;
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Tab colors and tempPos are updated first, even offline. A tab's data is then loaded only
		 * while its adapter is null, and adapters are only created after a successful reply, so a
		 * tab whose first load failed tries again the next time it is selected.
		 */
		@Override
		public void onPageSelected(int arg0) {
			setTabBackage(arg0);
			tempPos = arg0;
			if (NetStateUtil.getNetType(MessageCenterActivity.this)
					.getConnType() == 0) {
				CustomToast.showToast(MessageCenterActivity.this, "请先开启网络!");
				return;
			}
			if (arg0 == 0) {
				if (noticeAdapter == null) {
					waitDialog.show();
					getNotice();
				}
			} else if (arg0 == 1) {
				if (visitorAdapter == null) {
					waitDialog.show();
					// Uses load-more mode, which on an empty visitor list gives the same result as
					// a refresh.
					getRecordsList(false);
				}
			}else if(arg0 == 2){
				if (communityAdapter == null) {
					waitDialog.show();
					getCommunityList();
				}
			}
		}
	}

	/**
	 * 获取访客通知
	 * 
	 * @param isRlash
	 *            是否刷新 true 刷新 false 加载更多
	 */
	public void getRecordsList(final boolean isRlash) {
		if (NetStateUtil.getNetType(MessageCenterActivity.this).getConnType() == 0) {
			CustomToast.showToast(this, "请先开启网络!");
			return;
		}
		final LinearLayout layout = (LinearLayout) views[1]
				.findViewById(R.id.unopen_layout);
		if (sysApplication.getAccount().getHouseList() == null
				|| sysApplication.getAccount().getHouseList().size() == 0) {
			((TextView) layout.findViewById(R.id.unopen_content))
					.setText("开通安居门卫后才能收到访客来电");
			Button gotoOpen = ((Button) layout.findViewById(R.id.goto_open));
			String title = getResources()
					.getString(R.string.msg_center_open);
			SpannableString integralSp = TextUtil.getTextSlideLine(title);
			gotoOpen.setText(integralSp);
			gotoOpen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MessageCenterActivity.this,
							SelectCommunityActivity.class);
					startActivity(intent);
				}
			});

			layout.setVisibility(View.VISIBLE);
			mPullListView[1].setVisibility(View.GONE);
			waitDialog.dismiss();
			return;
		}
		layout.setVisibility(View.GONE);
		mPullListView[1].setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("dyId", sysApplication.getAccount().getAccount() + "");
		params.put("pageSize", pageSize + "");
		// vistorPage was already reset or increased by the caller, so it is sent as is.
		params.put("page", vistorPage + "");
		sysApplication.getHttpClient().post(
				urlCommand.POST_GUARD_VISITOR_LIST, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject object = new JSONObject(content);
							// A result other than 0 leaves the list unchanged but still updates
							// the refresh label.
							if (object.getInt("result") == 0) {
								Gson gson = new Gson();
								List<Visitor> data = gson.fromJson(
										object.getString("data"),
										new TypeToken<List<Visitor>>() {
										}.getType());
								// On a null list it returns before the label update;
								// sendFinishMessage still resets the dialog and pull states.
								if (data == null) {
									return;
								}
								// The page size is checked before duplicates are removed: 20 rows
								// returned keep load-more on even if all are duplicates, while 7
								// rows turn it off.
								if (data.size() < pageSize) {
									mPullListView[1].setHasMoreData(false);
								} else {
									mPullListView[1].setHasMoreData(true);
								}
								// Repeated ids are removed first so that a refresh after new
								// arrivals does not show rows twice.
								data = deleteRepeat(data, visitors);
								if (isRlash) { // 刷新
									visitors.addAll(0, data);
								} else { // 加载更多
									visitors.addAll(data);
								}
								if (visitorAdapter == null) {
									visitorAdapter = new VisitorAdapter(
											MessageCenterActivity.this,
											visitors);
									scenery_listview[1]
											.setAdapter(visitorAdapter);
								} else {
									// Calls the adapter's overload that takes the list, passing
									// the same visitors object it already holds.
									visitorAdapter.notifyDataSetChanged(visitors);
								}
							}
							mPullListView[1]
									.setLastUpdatedLabel(DateTimeUtils
											.getDatetime(System
													.currentTimeMillis()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Overridden so the wait dialog and both pull indicators are reset once the
					// request ends, including when the reply could not be parsed.
					@Override
					protected void sendFinishMessage() {
						waitDialog.dismiss();
						super.sendFinishMessage();
						mPullListView[1].onPullDownRefreshComplete();
						mPullListView[1].onPullUpRefreshComplete();
					}
				});
	}

	/**
	 * 删除已经加载的重复数据
	 * 
	 * @param datas
	 *            新获取的数据
	 * @param soures
	 *            已加载的数据
	 * @return 不在已加载数据中的新数据
	 */
	protected synchronized List<Visitor> deleteRepeat(List<Visitor> datas,
			List<Visitor> soures) {
		List<Visitor> result = new ArrayList<Visitor>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Visitor tp : soures) {
			ids.add(tp.getId());
		}
		for (Visitor tp : datas) {
			if (!ids.contains(tp.getId())) {
				result.add(tp);
			}
		}
		return result;
	}

	/**
	 * 获取通知数据
	 */
	public void getNoticeList() {
		if (NetStateUtil.getNetType(MessageCenterActivity.this).getConnType() == 0) {
			CustomToast.showToast(this, "请先开启网络!");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("access_token", sysApplication.getAccount().getToken());
		params.put("dyId", sysApplication.getAccount().getAccount() + "");
		params.put("pageSize", pageSize + "");
		params.put("page", noticePage + "");
		sysApplication.getHttpClient().post(
				urlCommand.POST_GUARD_NOTICE_LIST, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject object = new JSONObject(content);
							if (object.getInt("result") == 0) {
								Gson gson = new Gson();
								List<Notice> data = gson.fromJson(object
										.getString("data"),
										new TypeToken<List<Notice>>() {
										}.getType());

								// Each notice is tagged with the current account before insert, so
								// getNotice's count and select, which filter by account, will
								// include it.
								for (Notice n : data) {
									n.setReceiver(sysApplication.getAccount()
											.getAccount());
								}
								noticeDaoImpl = NoticeDaoImpl
										.getInstance(MessageCenterActivity.this);
								// Only the rows returned as inserted are added to the list, so
								// notices already stored are not shown twice.
								List<Notice> insertList = noticeDaoImpl
										.inserByList(data);
								if (insertList.size() > 0) {
									// The rows just inserted are already shown; count keeps the
									// number read at the start, so the pull-up windows, which
									// start from count, stay below what is shown.
									notices.addAll(0, insertList);
									sort(notices);
								}
								
								
								// Covers replies that arrive before getNotice has bound an
								// adapter, for example after onNewIntent.
								if (noticeAdapter == null) {
									noticeAdapter = new NoticeAdapter(
											MessageCenterActivity.this,
											notices);
									scenery_listview[0]
											.setAdapter(noticeAdapter);
								} else {
									noticeAdapter.notifyDataSetChanged();
								}
							}
							mPullListView[0]
									.setLastUpdatedLabel(DateTimeUtils
											.getDatetime(System
													.currentTimeMillis()));
						} catch (Exception ex) {
							Logger.E(TAG, TAG
									+ "<<getNoticList<<onSuccess<<Exception<<",
									ex);
						}
					}

					@Override
					protected void sendFinishMessage() {
						waitDialog.dismiss();
						super.sendFinishMessage();
						mPullListView[0].onPullDownRefreshComplete();
						mPullListView[0].onPullUpRefreshComplete();
					}
				});
	}
	
	/**
	 * Loads the full list of talk communities and replaces communities in place, keeping the same
	 * list object the adapter holds. When the account has no house it shows the unopen panel
	 * instead, and when offline it only shows a message.
	 */
	public void getCommunityList(){
		if (NetStateUtil.getNetType(MessageCenterActivity.this).getConnType() == 0) {
			CustomToast.showToast(this, "请先开启网络!");
			return;
		}
		final LinearLayout layout = (LinearLayout) views[2]
				.findViewById(R.id.unopen_layout);

		if (sysApplication.getAccount().getHouseList() == null
				|| sysApplication.getAccount().getHouseList().size() == 0) {
			((TextView) layout.findViewById(R.id.unopen_content))
					.setText("开通安居门卫后才能跟您所在的物业联系");
			Button gotoOpen = ((Button) layout.findViewById(R.id.goto_open));
			String title = getResources()
					.getString(R.string.msg_center_open);
			SpannableString integralSp = TextUtil.getTextSlideLine(title);
			gotoOpen.setText(integralSp);
			gotoOpen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MessageCenterActivity.this,
							SelectCommunityActivity.class);
					startActivity(intent);
				}
			});

			layout.setVisibility(View.VISIBLE);
			mPullListView[2].setVisibility(View.GONE);
			waitDialog.dismiss();
			return;
		}
		layout.setVisibility(View.GONE);
		mPullListView[2].setVisibility(View.VISIBLE);

		RequestParams params = new RequestParams();
		// Only dyId is sent for this request.
		params.put("dyId", sysApplication.getAccount().getAccount());
		sysApplication.getHttpClient().post(
				urlCommand.POST_TALK_COMMUNITY_LIST, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							JSONObject object = new JSONObject(content);
							if (object.getInt("result") == 0) {
								Gson gson = new Gson();
								List<TalkCommunity> data = gson.fromJson(
										object.getString("data"),
										new TypeToken<List<TalkCommunity>>() {
										}.getType());
								if (data != null) {
									communities.clear();
									communities.addAll(data);
									if (communityAdapter == null) {
										communityAdapter = new TalkCommunityAdapter(
												MessageCenterActivity.this,
												communities);
										scenery_listview[2]
												.setAdapter(communityAdapter);
									} else {
										communityAdapter.notifyDataSetChanged();
									}
									// The whole list comes in one reply, so load-more is always
									// off for this tab.
									mPullListView[2].setHasMoreData(false);
									mPullListView[2]
											.setLastUpdatedLabel(DateTimeUtils
													.getDatetime(System
															.currentTimeMillis()));
									// This runs on every successful load, including pull-down and
									// broadcast reloads, so a single community reopens its talk
									// each time. The read marking and unread clearing match the
									// item click handler.
									if(communities.size() == 1){
										// 只有一个小区时直接进入对话
										if(communities.get(0).getIsRead() == 0){
											communities.get(0).setIsRead(1);
											communityAdapter.notifyDataSetChanged();
										}
										List<String> items = SysApplication.newMsgMap
												.get(5);
										if (items != null) {
											if (items
													.contains(communities.get(0).getCommunityId() + "")) {
												items.remove(communities.get(0).getCommunityId() + "");
											}
											if(items.size() == 0) {
												red3.setVisibility(View.GONE);
												 SysApplication.newMsgMap
												  .remove(Integer.valueOf(5));
											}
										}
										Intent intent = new Intent(MessageCenterActivity.this, TalkActivity.class);
										// FLAG_ACTIVITY_SINGLE_TOP reuses a TalkActivity already
										// at the top instead of stacking a second one.
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										intent.putExtra("communityId", communities.get(0).getCommunityId() + "");
										intent.putExtra("communityName", communities.get(0).getName());
										startActivity(intent);
										
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void sendFinishMessage() {
						waitDialog.dismiss();
						super.sendFinishMessage();
						mPullListView[2].onPullDownRefreshComplete();
						mPullListView[2].onPullUpRefreshComplete();
					}
				});
	}

	/**
	 * 本地数据排序，根据消息发送的时间来进行排序
	 * 
	 * @param list
	 */
	private void sort(List<Notice> list) {
		Collections.sort(list, new Comparator<Notice>() {
			@Override
			public int compare(Notice o1, Notice o2) {
				// Stays -1 when only o1 has no date, which after the inversion below puts o2
				// first.
				int result = -1;
				if (o1.getCreateDate() != null
						&& !"".equals(o1.getCreateDate())) {
					if (o2.getCreateDate() != null
							&& !"".equals(o2.getCreateDate())) {
						result = o1.getCreateDate().compareTo(
								o2.getCreateDate());
					} else {
						result = 1;
					}
				} else if (o2.getCreateDate() == null
						|| "".equals(o2.getCreateDate())) {
					result = 0;
				}
				// The natural comparison is inverted here to give descending order.
				if (result < 0) { // o1 < o2
					return 1;
				} else if (result > 0) {
					return -1;
				} else {
					return 0;
				}
			}

		});
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("receive_new_msg".equals(action)) {
				if (SysApplication.newMsgMap.get(1) != null) {
					red1.setVisibility(View.VISIBLE);
				}
				if (SysApplication.newMsgMap.get(3) != null) {
					red2.setVisibility(View.VISIBLE);

					// Reloads page 1 in refresh mode, so new visitors are added at the front while
					// earlier pages stay loaded.
					if (tempPos == 1) {
						vistorPage = 1;
						getRecordsList(true);
					}
				}
				if (SysApplication.newMsgMap.get(5) != null) {
					red3.setVisibility(View.VISIBLE);
					if(tempPos == 2){
						getCommunityList();
					}
				}
			}
		}
	}

}
