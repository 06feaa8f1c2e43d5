/*
 * Shows the chat thread for one community, loading pages of messages through DoorBellService and
 * receiving the results as broadcasts whose action names end in the community id. MessageReceiver
 * turns each broadcast into a Handler message. The handler then merges the batch into the shared
 * list: it drops ids already present and sorts by create date, puts older pages in front and
 * appends new ones. Each completed load of the newest page starts a one-shot thread that requests
 * the newest page again after ten seconds, so polling repeats while completions keep arriving.
 * Sending posts to the server and reloads the newest page on success, and onResume/onPause report
 * to the server whether pushes are wanted.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.adapters.TalkListAdapter;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshBase;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.modle.TalkWithProperty;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkActivity extends BaseActivity {

	private PullToRefreshListView mPullListView;
	private ListView talkListView;
	private EditText et_message;
	private String communityId;
	private String name;
	/**
	 * Page of older messages to request next. Each pull-down increments it before the request,
	 * while new loads always ask for page 1 whatever its value.
	 */
	private int page = 1;
	private int pageSize = 10;
	private List<TalkWithProperty> list = new ArrayList<TalkWithProperty>();
	private TalkListAdapter adapter;
    /**
     * Delay in milliseconds (10 s) that MyThread sleeps before requesting the newest page again.
     */
    private long time = 10000L;
    private MessageReceiver mMessageReceiver;
    /**
     * Chooses the isPush value that setIsReceive sends: 0 in the foreground, 1 otherwise.
     */
    private boolean isOnForeground = false;
    
    
    private static final int LOAD_TYPE_NEW = 0x0011;
    private static final int LOAD_TYPE_MORE = 0x0022;
    private static final int ID_REQUEST_GET_NEW_TALKINFO_COMPLETED = 0x0001;//没有东西
    private static final int ID_REQUEST_GET_MORE_TALKINFO_COMPLETED = 0x0002;//没有东西
    private static final int ID_REQUEST_GET_MORE_TALK_SUCCESS = 0x0003;//更多对话，填充数据到列表
    private static final int ID_REQUEST_GET_NEW_TALK_SUCCESS = 0x0004;//新对话,填充数据到列表
    
    /**
     * The pending poll thread. The handler starts a new one only when this is null or has
     * finished, so at most one poll waits at a time.
     */
    private MyThread myThread;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_talk);
    	initTopButton(R.string.nullstr, R.drawable.left_back, 0);
    	Intent intent = getIntent();
    	communityId = intent.getStringExtra("communityId");
    	// Without a "communityId" extra, the id comes from the "id" extra and that id is removed
    	// from the unread list under key 5 of SysApplication.newMsgMap. The key itself is dropped
    	// once its list is empty.
    	if(communityId == null) {
    		communityId = intent.getStringExtra("id");
    		List<String> msglist = SysApplication.newMsgMap.get(5);
    		if(msglist != null && msglist.contains(communityId)) {
    			msglist.remove(communityId);
    			if(msglist.size() == 0) {
    				SysApplication.newMsgMap.remove(5);
    			}
    		}
    	} else {
    		tv_title.setText(intent.getStringExtra("communityName"));
    	}
    	// initAccountInfo needs communityId already set. The receiver is registered before the
    	// first load is started, so the result broadcast has a listener when it arrives.
    	initView();
    	initAccountInfo();
    	registerBrocast(communityId);
    	startLoadService(LOAD_TYPE_NEW);
    }
    
    /**
     * A new load always asks for page 1 and a more-load asks for the current page. Both carry the
     * community id and the page size of 10.
     */
    private void startLoadService(int loadType) {
    	Intent getTalkIntent = new Intent(TalkActivity.this,DoorBellService.class);
    	if (loadType == LOAD_TYPE_NEW) {
    		getTalkIntent.setAction("action_get_new_talkinfo_start");
    		getTalkIntent.putExtra("page", 1);
    	} else {
    		getTalkIntent.setAction("action_get_more_talkinfo_start");
    		getTalkIntent.putExtra("page", page);
    	}
		getTalkIntent.putExtra("communityId", communityId);
		getTalkIntent.putExtra("pageSize", pageSize);
		startService(getTalkIntent);
    }
    
    /**
     * Action names are built from the community id, so this screen only hears results for its own
     * community.
     */
    private void registerBrocast(String communityId) {
    	mMessageReceiver = new MessageReceiver();
    	IntentFilter filter = new IntentFilter();
    	filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    	filter.addAction("action_get_talk_list_completed_" + communityId);
    	filter.addAction("action_get_talk_list_completed_" + communityId);
    	filter.addAction("action_get_more_talk_success_" + communityId);
    	filter.addAction("action_get_new_talk_success_" + communityId);
    	TalkActivity.this.registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Takes the first house whose community id matches: owner status 1 uses its name, any other
     * status uses the auth name. That name is later sent with each message. communityId must be
     * non-null here; if no house matches, name stays null and the title is left unchanged.
     */
    private void initAccountInfo() {
		List<House> houseList = sysApplication.getAccount().getHouseList();
		for(House h : houseList) {
			if(!communityId.equals(String.valueOf(h.getCommunityId()))) {
				continue;
			}
			if(h.getOwnerStatus() == 1) {
				name = h.getName();
			} else {
				name = h.getAuthName();
			}
			tv_title.setText(h.getCommunityName());
			break;
		}
	}

	private void initView() {
    	et_message = (EditText) findViewById(R.id.et_talk_message);
    	Button btn_send = (Button) findViewById(R.id.btn_talk_send);
    	btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInputMethod();
				String content = et_message.getText().toString().trim();
				// Input that is blank after trimming is ignored. The field is cleared as soon as
				// the request is started, before the server replies.
				if(!content.equals("")) {
					sendMsg(content);
					et_message.setText("");
				}
			}
		});
    	mPullListView = (PullToRefreshListView) findViewById(R.id.lv_talk_list);
    	talkListView = mPullListView.getRefreshableView();
    	talkListView.setCacheColorHint(0);
    	talkListView.setDividerHeight(0);
    	talkListView.setSelector(R.drawable.layout_tran_bg);
    	mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling down fetches the next older page, which the handler prepends to the
				// list.
				page++;
				startLoadService(LOAD_TYPE_MORE);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
    	});
    	// Gaining focus in the input scrolls the list to its last, newest message.
    	et_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus&&(list != null && list.size() > 0)) {
					talkListView.setSelection(list.size() - 1);
				}
			}
		});
    }


	protected void onResume() {
		// The flag is set before setIsReceive so the request carries isPush 0.
		isOnForeground = true;
		setIsReceive();
		super.onResume();
	}

	protected void onPause() {
		isOnForeground = false;
		setIsReceive();
		super.onPause();
	}
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Completion actions only post a code to the handler. Success actions also need the
			// "currentCommunityId" extra to equal communityId, and then pass the "new_data" list
			// as message.obj.
			if(("action_get_talk_list_completed_" + communityId).equals(intent.getAction())) {
				//完成了获得新对话消息
				Message message = new Message();
				message.what = ID_REQUEST_GET_NEW_TALKINFO_COMPLETED;
				handler.sendMessage(message);
			} else if (("action_get_talk_list_completed_" + communityId).equals(intent.getAction())){
				//完成了获得更多对话的消息
				Message message = new Message();
				message.what = ID_REQUEST_GET_MORE_TALKINFO_COMPLETED;
				handler.sendMessage(message);
			} else if (("action_get_more_talk_success_" + communityId).equals(intent.getAction())) {
				//拿到了更多对话的数据
				String intentCommunityId = intent.getExtras().getString("currentCommunityId");
				if (!TextUtils.isEmpty(intentCommunityId)
						&&communityId.equals(intentCommunityId)) {
					Message message = new Message();
					message.what = ID_REQUEST_GET_MORE_TALK_SUCCESS;
					message.obj = intent.getExtras().getSerializable(
							"new_data");
					handler.sendMessage(message);
				}
			} else if (("action_get_new_talk_success_" + communityId).equals(intent.getAction())) {
				//当前界面已经拿到了新对话的数据
				String intentCommunityId = intent.getExtras().getString("currentCommunityId");
				if (!TextUtils.isEmpty(intentCommunityId)
						&&communityId.equals(intentCommunityId)) {
					Message message = new Message();
					message.what = ID_REQUEST_GET_NEW_TALK_SUCCESS;
					message.obj = intent.getExtras().getSerializable(
							"new_data");
					handler.sendMessage(message);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mMessageReceiver);
		// Interrupting the sleeping poll thread makes sleep throw, so its startLoadService call is
		// skipped after the screen is gone.
		if (myThread != null) {
			myThread.interrupt();
		}
		super.onDestroy();
	}
    
	/**
	 * Posts dyId, communityId, name and the text. A JSON result of 0 reloads the newest page so
	 * the sent message appears; any other result shows the server message in a toast. Unparsable
	 * JSON is only printed.
	 */
	private void sendMsg(String message) {
		RequestParams params = new RequestParams();
    	params.put("dyId", sysApplication.getAccount().getAccount());
    	params.put("communityId", String.valueOf(communityId));
    	params.put("name", name);
    	params.put("context", message);
    	sysApplication.getHttpClient().post(urlCommand.POST_TALK_ADD, params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					JSONObject object = new JSONObject(content);
					int result = object.getInt("result");
					String mess = object.getString("message");
					if(result == 0) {
						startLoadService(LOAD_TYPE_NEW);
					} else {
						Toast.makeText(TalkActivity.this, "提交失败：" + mess, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    	});
	}
	
	/**
	 * Keeps the items of datas whose id is not yet in list. For example, list ids {3,4} with
	 * incoming {4,5} gives {5}. Duplicates inside datas itself are kept.
	 */
	protected synchronized List<TalkWithProperty> deleteRepeat(List<TalkWithProperty> datas) {
		List<TalkWithProperty> result = new ArrayList<TalkWithProperty>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (TalkWithProperty tp : list) {
			ids.add(tp.getId());
		}
		for (TalkWithProperty tp : datas) {
			if (!ids.contains(tp.getId())) {
				result.add(tp);
			}
		}
		return result;
	}
    

	/**
	 * Ascending by create date, with dates of 0 placed before all non-zero dates; for example,
	 * dates 5, 0, 2 become 0, 2, 5. The long difference is reduced to its sign rather than cast to
	 * int.
	 */
	private void sort(List<TalkWithProperty> list) {
    	Collections.sort(list, new Comparator<TalkWithProperty>() {
			@Override
			public int compare(TalkWithProperty t1, TalkWithProperty t2) {
				if (t1.getCreateDate() != 0) {
					if (t2.getCreateDate() == 0) {
						return 1;
					}
					long result = t1.getCreateDate() - t2.getCreateDate();
					if (result < 0) {
						return -1;
					} else if (result == 0) {
						return 0;
					} else {
						return 1;
					}
				}
				return t2.getCreateDate() == 0 ? 0 : -1;
			}
		});
	}
	
    private void hideInputMethod() {
    	Window window = getWindow();
    	window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    /**
     * One-shot poll: a single sleep followed by a single request. Restarting the poll relies on
     * the next completion message.
     */
    class MyThread extends Thread {
    	
    	@Override
    	public void run() {
    		super.run();
			try {
				sleep(time);
				startLoadService(LOAD_TYPE_NEW);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Reports foreground state to the server as isPush 0 when visible and 1 when not. The response
     * is not inspected.
     */
    protected void setIsReceive() {
		
		RequestParams params = new RequestParams();
		params.put("dyId", sysApplication.getAccount().getAccount());
		if(isOnForeground){
			params.put("isPush", "0");
		}else{
			params.put("isPush", "1");
		}
		sysApplication.getHttpClient().post(urlCommand.POST_TALK_ISPUSH, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
					}
				});
	}
    
    /**
     * Created on the main thread, so its messages run there and may touch the list view and
     * adapter.
     */
    Handler handler = new Handler(){
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case ID_REQUEST_GET_NEW_TALKINFO_COMPLETED:
				// 完成了获得新对话消息服务,执行在此处
				mPullListView.onPullDownRefreshComplete();
				mPullListView.onPullUpRefreshComplete();
				mPullListView.setLastUpdatedLabel(DateTimeUtils.getDatetime(System.currentTimeMillis()));
				// A completed load schedules the next poll unless one is already waiting.
				if (myThread == null || !myThread.isAlive()) {
					myThread = new MyThread();
					myThread.start();
				}
				break;
			case ID_REQUEST_GET_MORE_TALKINFO_COMPLETED:
				//完成了获得更多对话的消息
				mPullListView.onPullDownRefreshComplete();
				mPullListView.onPullUpRefreshComplete();
				mPullListView.setLastUpdatedLabel(DateTimeUtils.getDatetime(System.currentTimeMillis()));
				break;
			case ID_REQUEST_GET_MORE_TALK_SUCCESS:
				//拿到了更多对话的数据
				List<TalkWithProperty> datas = (List<TalkWithProperty>) msg.obj;
				// A batch is used only if its first item belongs to this community. That item also
				// fills the title when it is still blank.
				if(datas != null && datas.size() != 0 && communityId.equals(String.valueOf(datas.get(0).getCommunityId()))) {
					if (tv_title.getText().toString().trim().equals("")) {
						tv_title.setText(datas.get(0).getCommunityName());
					}
					datas = deleteRepeat(datas);
					if (datas != null && datas.size() > 0) {
						sort(datas);
						// Older pages go in front so the list stays oldest-first. The adapter is
						// created on the first non-empty batch and holds this same list, so
						// notifyDataSetChanged shows later changes.
						list.addAll(0, datas);
						if(adapter == null) {
							adapter = new TalkListAdapter(TalkActivity.this, list);
							talkListView.setAdapter(adapter);
						} else{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case ID_REQUEST_GET_NEW_TALK_SUCCESS:
				//拿到了新对话的数据
				List<TalkWithProperty> newDatas = (List<TalkWithProperty>) msg.obj;
				if(newDatas != null && newDatas.size() != 0 && communityId.equals(String.valueOf(newDatas.get(0).getCommunityId()))) {
					if (tv_title.getText().toString().trim().equals("")) {
						tv_title.setText(newDatas.get(0).getCommunityName());
					}
					newDatas = deleteRepeat(newDatas);
					if (newDatas != null && newDatas.size() > 0) {
						sort(newDatas);
						// Newer messages are appended and the view scrolls to the last one.
						list.addAll(newDatas);
						if(adapter == null) {
							adapter = new TalkListAdapter(TalkActivity.this, list);
							talkListView.setAdapter(adapter);
						} else{
							adapter.notifyDataSetChanged();
						}
						if(list != null && list.size() > 0) {
							talkListView.setSelection(list.size() - 1);
						}
					}
				}
				break;
			default:break;
    		}
    	};
    };
    

}
