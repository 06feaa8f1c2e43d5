/*
 * Shows the account's bills as a paged, pull-to-refresh list, keeping only bills of type 1 and 2.
 * A pull-down or a payment callback resets to page 1 and clears the list, and a pull-up asks for
 * the next page. Each path ends in getOrderList, which fetches one page of JSON, filters it with
 * deleteData and appends it to the shared billInfos list. The adapter is created on the first
 * successful response and only notified after that. When the first page fails, a dialog offers a
 * retry or closes the screen; when a later page fails, the page counter steps back.
 */
package com.welbefen.dy.doorbell.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.adapters.BillInfoAdapter;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshBase;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;
import com.welbefen.dy.doorbell.modle.BillInfo;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BillInfoActivity extends BaseActivity {
    private static final String TAG = "BillInfoActivity";
    private static final int BILL_TYPE_SOS = 1;
    private static final int BILL_TYPE_PERSON_GUARD = 2;
    private ListView myorderListView;
    private BillInfoAdapter billInfoAdapter;
    /**
     * Holds every loaded page in order: pages are appended here, and it is cleared whenever paging
     * restarts at page 1.
     */
    private List<BillInfo> billInfos = new ArrayList<BillInfo>();
    /**
     * Any response with fewer than 5 raw items marks the end of the data; for example, 3 items
     * turn further loading off.
     */
    private final int pageSize = 5;
    /**
     * One-based page number sent to the server: pull-up raises it, and a reset sets it back to 1.
     */
    private int pageIndex = 1;

    private BillInfoActivity context;
    private PullToRefreshListView mPullListView;

    private PaySuccessCallBack paySuccessCallBack;


    public interface PaySuccessCallBack {
        void refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_info);
        initTopButton(R.string.activity_bill_info_title, R.drawable.left_back, 0);
        initView();
        // showErrorDialog builds its dialog from this field; it is only reached from a network
        // callback, which runs after onCreate has finished.
        context = this;
        waitDialog.show();
        getOrderList();
        // The adapter receives this callback when it is built inside the response handler, which
        // runs after onCreate returns, so the adapter never gets a null callback.
        paySuccessCallBack = new PaySuccessCallBack() {
            @Override
            public void refreshList() {
                // Does the same as a pull-down, but with the wait dialog shown, because no pull
                // gesture is showing progress.
                waitDialog.show();
                pageIndex = 1;
                billInfos.clear();
                getOrderList();
            }
        };
    }

    private void initView() {
        mPullListView = (PullToRefreshListView) findViewById(R.id.my_order_list_view);
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(true);
        myorderListView = mPullListView.getRefreshableView();
        myorderListView.setDividerHeight(0);
        myorderListView.setVerticalScrollBarEnabled(true);
        // A cache color hint of 0 is transparent, so the list does not paint a solid background
        // while it scrolls.
        myorderListView.setCacheColorHint(0);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageIndex = 1;
                billInfos.clear();
                getOrderList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the next page; onFailure undoes this increment so that the same page is
                // requested again next time.
                pageIndex++;
                getOrderList();
            }
        });
    }

    private void getOrderList() {
        // The shared client keeps added headers, so the token goes out with this request and with
        // later requests made through the same client.
        sysApplication.getHttpClient().addHeader("access_token", sysApplication.getAccount().getToken());
        // The placeholders receive the account, the page number and the page size in that order,
        // for example page 2 with size 5.
        String url = String.format(urlCommand.POST_MY_ORDER_LIST, sysApplication.getAccount().getAccount(), pageIndex, pageSize);
        sysApplication.getHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    Logger.D(TAG, "BillInfoActivity" + "getOrderList<<<onSuccess<<<statusCode：" + statusCode + "content:" + content);
                    JSONObject response = new JSONObject(content);
                    // Only a result of 0 is parsed; any other value shows the server's message and
                    // leaves the list unchanged.
                    if (response.getInt("result") == 0) {
                        Gson gson = new Gson();
                        List<BillInfo> data = gson.fromJson(
                                response.getString("data"), new TypeToken<List<BillInfo>>() {
                                }.getType());
                        // Only the filtered items are appended, but the has-more check below uses
                        // the raw page size: 5 raw items with 2 kept still counts as a full page.
                        billInfos.addAll(deleteData(data));
                        Logger.D(TAG, "getOrderList<<<onSuccess<<" + billInfos.toString());
                        if (null == billInfoAdapter) {
                            billInfoAdapter = new BillInfoAdapter(BillInfoActivity.this, billInfos, sysApplication, paySuccessCallBack);
                            myorderListView.setAdapter(billInfoAdapter);
                        } else {
                            billInfoAdapter.notifyDataSetChanged();
                        }
                        // Both progress states are ended, because this handler does not know which
                        // gesture started the request.
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();
                        if (data.size() < pageSize) {
                            mPullListView.setHasMoreData(false);
                        } else {
                            mPullListView.setHasMoreData(true);
                        }
                        mPullListView.setLastUpdatedLabel(DateTimeUtils.getDatetime(System.currentTimeMillis()));
                    } else {
                        mPullListView.onPullDownRefreshComplete();
                        mPullListView.onPullUpRefreshComplete();
                        CustomToast.showToast(BillInfoActivity.this, response.getString("message"));
                    }
                } catch (Exception e) {
                    // Any parse problem lands here, such as malformed JSON or a missing result,
                    // data or message key, and only a generic toast is shown.
                    Logger.E(TAG, "BillInfoActivity" + "<<getOrderList<<onSuccess<<<Exception:" + e.getLocalizedMessage());
                    CustomToast.showToast(BillInfoActivity.this, "系统出错");
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                mPullListView.onPullDownRefreshComplete();
                mPullListView.onPullUpRefreshComplete();
                // A failure on page 1 leaves nothing to show, so the user is asked to retry; on
                // later pages the already loaded rows stay visible.
                if (pageIndex == 1)
                    showErrorDialog("网络异常,是否重新获取?");
                else {
                    // Step back so the next scroll requests the failed page again.
                    pageIndex--;
                    CustomToast.showToast(BillInfoActivity.this, "网络异常");
                }

                Logger.E(TAG, "BillInfoActivity" + "getOrderList<<<onFailure<<error:" + error.getMessage());
            }

            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
                // In the async HTTP library this runs after success and after failure, so the wait
                // dialog is closed on every outcome, including pull refreshes that never showed
                // it.
                waitDialog.dismiss();
            }
        });

    }

    //只保留SOS和人员守护类型的账单
    protected List<BillInfo> deleteData(List<BillInfo> data) {
        // Builds a new list rather than editing the input, and drops null items and items with a
        // null type; for example, types [1, 3, null, 2] become [1, 2].
        List<BillInfo> result = new ArrayList<BillInfo>();
        for (int i = 0; i < data.size(); i++) {
            BillInfo item = data.get(i);
            if (item != null)
                if (item.getType() != null)
                    if (item.getType().intValue() == 1 || item.getType().intValue() == 2)
                        result.add(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Releases the list, the views and the adapter before the base class tears the activity
        // down.
        if (billInfos != null) {
            billInfos.clear();
            billInfos = null;
        }
        if (mPullListView != null) {
            mPullListView.removeAllViews();
            mPullListView = null;
        }
        billInfoAdapter = null;
        myorderListView = null;
        super.onDestroy();
    }

    private void showErrorDialog(String message) {
        // Showing a dialog on a finishing activity would fail, so nothing is shown in that case.
        if (!isFinishing()) {
            customDialog = new CustomDialog(context);
            customDialog.setTitle("温馨提示");
            customDialog.setMessage(message);
            customDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                    // A retry requests the current pageIndex, which is 1 here, because only
                    // first-page failures open this dialog.
                    waitDialog.show();
                    getOrderList();
                }
            });
            customDialog.setNegativeButton("取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                    // Cancelling closes the whole screen, because the first page never loaded.
                    context.finish();
                }
            });
            customDialog.show();
        }
    }
}
