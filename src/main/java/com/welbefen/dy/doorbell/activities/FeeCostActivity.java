/*
 * Shows the remaining SOS uses, SOS valid days and person-guard minutes for the account, and opens
 * RechargeActivity for either product. The balance query runs in onResume, so it runs again after
 * returning from a recharge. A successful response replaces listData, and setData then writes the
 * text views. A network failure offers a retry dialog.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.BillInfo;
import com.welbefen.dy.doorbell.modle.PaymentConfig;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

public class FeeCostActivity extends BaseActivity implements View.OnClickListener {
    private FeeCostActivity context;
    private TextView tvPersonDuration;
    private TextView tvSosDuration;
    private TextView tvValidTime;

    /**
     * Replaced only by a response with result 0; any other result keeps the previous value, which
     * setData shows again.
     */
    private List<BillInfo> listData;

    private String TAG = "FeeCostActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_cost);
        try {
            initTopButton(R.string.activity_fee_cost_title, R.drawable.left_back, 0);
            context = this;
            initView();
        } catch (Exception e) {
            Logger.E(TAG, TAG + "<<onCreate<<异常信息：" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // Querying here rather than in onCreate refreshes the balances each time the user comes
        // back from RechargeActivity.
        super.onResume();
        //加载数据
        queryMyFee();
    }

    private void initView() {
        findViewById(R.id.btn_sos_recharg).setOnClickListener(this);
        findViewById(R.id.btn_person_recharg).setOnClickListener(this);
        tvPersonDuration = (TextView) findViewById(R.id.tv_person_duration);
        tvSosDuration = (TextView) findViewById(R.id.tv_sos_duration);
        tvValidTime = (TextView) findViewById(R.id.tv_valid_time);
    }

    /**
     * Only items of type 1 and 2 change the views, and if several items share a type the last one
     * wins. The type is unboxed here, so an item with a null type throws, and the catch in
     * onSuccess shows the error toast.
     */
    private void setData() {
        //处理数据显示
        if (listData != null && !listData.isEmpty()) {
            for (int i = 0; i < listData.size(); i++) {
                BillInfo billInfo = listData.get(i);
                if (billInfo.getType() == 1) {
                    // A count of 0 or less shows 0 uses and 0 days, whatever the due day is.
                    if (billInfo.getTimesLength() <= 0) { //sos 剩余时间<=0
                        tvSosDuration.setText("0次");
                        tvValidTime.setText("0天");
                    } else {
                        tvSosDuration.setText(billInfo.getTimesLength() + "次");  //SOS触发产品剩余次数
                        // A null due day is shown as 0 days.
                        tvValidTime.setText(billInfo.getDueDay() == null ? 0 + "天" : billInfo.getDueDay() + "天"); //SOS触发产品剩余天数
                    }
                }
                if (billInfo.getType() == 2) {
                    // Negative minutes are shown as 0; for example, -5 is shown as 0 minutes.
                    tvPersonDuration.setText((billInfo.getTimesLength() < 0 ? 0 : billInfo.getTimesLength()) + "分钟");  //人员守护产品剩余分钟数
                }
            }
        } else {
            // A null or empty list resets all three fields to zero. When the list is not empty but
            // has no item of one type, those fields keep their earlier text.
            tvPersonDuration.setText("0分钟");
            tvValidTime.setText("0天");
            tvSosDuration.setText("0次");
        }
    }

    @Override
    public void onClick(View v) {
        // A connection type of 0 stops here with a toast, before the double-click guard runs.
        if (NetStateUtil.getNetType(FeeCostActivity.this).getConnType() == 0) {
            CustomToast.showToast(FeeCostActivity.this, "请先开启网络!");
            return;
        }
        // Ignores a second fast tap, so two recharge screens are not opened.
        if (ItemClickUtils.isFastDoubleClick())
            return;
        switch (v.getId()) {
            case R.id.btn_sos_recharg:
                Intent intent = new Intent(context, RechargeActivity.class);
                // RechargeActivity reads the product from the "recharge_type" extra.
                intent.putExtra("recharge_type", PaymentConfig.PRODUCT_TYPE_SOS);
                startActivity(intent);
                break;
            case R.id.btn_person_recharg:
                intent = new Intent(context, RechargeActivity.class);
                intent.putExtra("recharge_type", PaymentConfig.PRODUCT_TYPE_PROTECT);
                startActivity(intent);
                break;
        }
    }

    private void queryMyFee() {
        // The title is set on every call, including retries from the error dialog.
        waitDialog.setTitle("查询余额中");
        waitDialog.show();
        String url = String.format(urlCommand.GET_MY_COST_FEE, sysApplication.getAccount().getAccount());
        sysApplication.getHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject object = new JSONObject(content);
                    Logger.I(TAG, "queryMyFee<<onSuccess<<content<<" + content);
                    if (object.getInt("result") == 0) {
                        Gson gson = new Gson();
                        listData = gson.fromJson(
                                object.getString("data"), new TypeToken<List<BillInfo>>() {
                                }.getType());
                    } else {
                        Logger.I(TAG, TAG + "<<queryMyFee<<onSuccess<<message<<" + object.getString("message"));
                    }
                    // Runs for both result branches, so the views always show whatever listData
                    // holds now, zeros if it is still null.
                    setData();//处理请求结果
                } catch (Exception e) {
                    Logger.I(TAG, "<<<queryMyFee<<onSuccess()<<JSONException" + e.getMessage());
                    CustomToast.showToast(context, "系统出错");
                }
            }

            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
                // The wait dialog is closed after success and after failure alike.
                waitDialog.dismiss();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Logger.E(TAG, "queryMyFee<<<onFailure()" + error.getMessage() + ":" + content);
                // Confirming runs the query again; cancelling only closes the dialog and leaves
                // the old values on screen.
                showErrorDialog("网络异常,是否重新获取?");
            }
        });
    }

    private void showErrorDialog(String message) {
        if (!isFinishing()) {
            customDialog = new CustomDialog(context);
            customDialog.setTitle("温馨提示");
            customDialog.setMessage(message);
            customDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                    queryMyFee();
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
    }
}
