/*
 * Shows a paged list of help records fetched from the server in a pull-to-refresh list. helpInfos
 * is the one list shared by the adapter and the request callback. Pull-down resets the page
 * counter and clears the list before fetching page 1, while pull-up fetches the page after
 * helpInfoPage and appends it. The adapter is created on the first successful response and only
 * notified after that. Each request ends by closing both refresh indicators.
 */
package com.welbefen.dy.doorbell.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.adapters.HelpInfoAdapter;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshBase;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;
import com.welbefen.dy.doorbell.modle.NeighborHelpInfo;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NeighborRecordActivity extends BaseActivity{

    private PullToRefreshListView mPullListView;
    public HelpInfoAdapter helpInfoAdapter;
    private ListView listview;
    /**
     * helpInfoPage counts the pages already loaded, so each request asks for helpInfoPage + 1.
     * pageSize is both the requested size and the threshold for spotting the last page.
     */
    private int pageSize=20,helpInfoPage=0;

    /**
     * Handed to HelpInfoAdapter by reference, so later addAll and clear calls change what the list
     * shows once the adapter is notified.
     */
    protected List<NeighborHelpInfo> helpInfos=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neighbor_record_list);
        initTopButton(R.string.site_help_record,R.drawable.left_back,0);
        initView();
        getHelpInfosList();
    }


    private void initView(){
        mPullListView = (PullToRefreshListView) findViewById(R.id.record_listview);
        listview=mPullListView.getRefreshableView();
        listview.setDividerHeight(0);
        listview.setCacheColorHint(0);
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The reset happens before the request so the response lands as page 1. The
                // adapter is notified at once so stale rows are not shown while loading.
                helpInfoPage=0;
                helpInfos.clear();
                if(helpInfoAdapter!=null) {
                    helpInfoAdapter.notifyDataSetChanged();
                }
                getHelpInfosList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page number advances only after the next page has been loaded.
                getHelpInfosList();
            }
        });
    }

    /**
     * 分页获取求助记录列表
     */
    public void getHelpInfosList() {
        // Connection type 0 skips the request, but both refresh indicators are still closed so the
        // list does not stay in a loading state.
        if (NetStateUtil.getNetType(this).getConnType() == 0) {
            CustomToast.showToast(this, "请先开启网络!");
            mPullListView.onPullDownRefreshComplete();
            mPullListView.onPullUpRefreshComplete();
        } else {
            RequestParams params = new RequestParams();
            params.put("access_token",sysApplication.getAccount().getToken());
            params.put("dyId",sysApplication.getAccount().getAccount());
            params.put("pageSize", pageSize + "");
            params.put("page", (helpInfoPage + 1) + "");
            sysApplication.getHttpClient().post(urlCommand.POST_NOTICE_HELP_LIST, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    try {
                        JSONObject object = new JSONObject(content);
                        // A non-zero result leaves the list and page counter unchanged, so the
                        // next request asks for the same page again.
                        if (object.getInt("result") == 0) {
                            Gson gson = new Gson();
                            List<NeighborHelpInfo> data = gson.fromJson(object.getString("data"), new TypeToken<List<NeighborHelpInfo>>() {}.getType());
                            helpInfos.addAll(data);
                            // Example: after two full pages helpInfoPage is 2, and the next
                            // pull-up asks for page 3.
                            helpInfoPage++;
                            if(helpInfoAdapter==null) {
                                helpInfoAdapter = new HelpInfoAdapter(NeighborRecordActivity.this,helpInfos);
                                listview.setAdapter(helpInfoAdapter);
                            }else {
                                helpInfoAdapter.notifyDataSetChanged();
                            }
                            // A short page, e.g. 7 rows with pageSize 20, marks the end. A page of
                            // exactly 20 keeps loading enabled, and an empty page after it then
                            // ends loading.
                            if(data.size()<pageSize){
                                mPullListView.setHasMoreData(false);
                            }else{
                                mPullListView.setHasMoreData(true);
                            }
                        }
                        // Stamped on any response that parses, even when result is not 0.
                        mPullListView.setLastUpdatedLabel(DateTimeUtils.getDatetime(System.currentTimeMillis()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void sendFinishMessage() {
                    waitDialog.dismiss();
                    super.sendFinishMessage();
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            });
        }
    }
}
