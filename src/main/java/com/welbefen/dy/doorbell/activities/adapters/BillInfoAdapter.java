/*
 * Lists bill records and lets the user pay a bill through Alipay. getView fills each row by bill
 * type: the icon, the quantity as a count or in hours, the cost and the paid state. The pay button
 * calls alipay, which starts AlipayUtil.pay with onPayCallBack. That callback posts the raw result
 * string to mHandler and stores the returned OrderLog. The handler parses the status and, on
 * success, posts the order log to the server through commitOrderLog, then asks the activity's
 * callback to refresh the list. The context must be an Activity, because alipay casts it to one.
 */
package com.welbefen.dy.doorbell.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.BillInfoActivity;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.alipay.AlipayUtil;
import com.welbefen.dy.doorbell.alipay.Result;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.BillInfo;
import com.welbefen.dy.doorbell.modle.OrderLog;
import com.welbefen.dy.doorbell.util.DateTimeUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 账单信息适配器
 */
public class BillInfoAdapter extends BaseAdapter {

    private static final String TAG = "BillInfoAdapter";

    /**
     * Bill type codes, compared against billInfo.getType() in getView.
     */
    private static final int BILL_TYPE_SOS = 1;// sos服务
    private static final int BILL_TYPE_PERSON_GUARD = 2;// 个人保镖服务

    /**
     * Display states passed to initBillStatus; getView derives only paid or non-payment from
     * payStateOrder.
     */
    private static final int BILL_STATUS_NON_PAYMENT = 0;// 未支付
    private static final int BILL_STATUS_HAS_PAID = 1;// 已支付
    private static final int BILL_STATUS_HAS_CANCELLED = -11;// 已撤销
    private static final int BILL_STATUS_HAS_REFUND = -12;// 已退款

    private final int TYPE_SOS = 1;
    private final int TYPE_PERSON_GUARD = 2;

    private Context mContext;

    private SysApplication sysApplication;

    private List<BillInfo> data;

    private LayoutInflater mInflater;

    private BillInfoActivity.PaySuccessCallBack paySuccessCallBack;

    /**
     * The what-code of the message that carries a payment result from onPayCallBack to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;// 支付结果消息标识

    /**
     * Set by the payment callback and read by commitOrderLog when the result is a success.
     */
    private OrderLog orderLog;

    /**
     * 描述：支付宝结果回调接口
     */
    private AlipayUtil.OnPayCallBack onPayCallBack = new AlipayUtil.OnPayCallBack() {

        @Override
        public void payResult(String result, OrderLog orderLog) {
            // The result is handed to mHandler instead of being handled here, so the toast and the
            // refresh run on the handler's looper thread.
            Message msg = new Message();
            msg.what = BillInfoAdapter.SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);

            BillInfoAdapter.this.orderLog = orderLog;

            // Clears the pay-button guard once a payment result arrives.
            locked = false;
        }
    };

    // 支付结果更改状态
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    Result resultObj = new Result((String) msg.obj);
                    String resultStatus = resultObj.resultStatus;

                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        CustomToast.showToast(mContext, "支付成功");

                        commitOrderLog();

                        paySuccessCallBack.refreshList();
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            CustomToast.showToast(mContext, "支付结果确认中");

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            CustomToast.showToast(mContext, "支付失败");

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Guards the pay button: onClick sets it before calling alipay and clears it in finally.
     */
    private boolean locked = false;

    public BillInfoAdapter(Context context, List<BillInfo> billInfos, SysApplication sysApplication, BillInfoActivity.PaySuccessCallBack paySuccessCallBack) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.data = billInfos;
        this.sysApplication = sysApplication;
        this.paySuccessCallBack = paySuccessCallBack;
    }

    @Override
    public int getCount() {
        if (data == null) {
            // A null list is replaced with an empty one, so getCount returns 0 and getItem later
            // reads this same empty list.
            data = new ArrayList<BillInfo>();
        }
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View getView(int position, View convertView,
                        final ViewGroup parent) {
        final BillInfo billInfo = (BillInfo) getItem(position);
        ViewHolder holder;
        // ViewHolder pattern: subviews are looked up once per inflated row and kept in the view's
        // tag for reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.bill_info_item, null);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_bill_info_icon);
            holder.tvBillTip = (TextView) convertView.findViewById(R.id.tv_bill_tip);
            holder.tvTotalTime = (TextView) convertView.findViewById(R.id.tv_bill_info_total_time);
            holder.tvTotalCost = (TextView) convertView
                    .findViewById(R.id.tv_bill_info_total_cost);
            holder.tvBillTime = (TextView) convertView.findViewById(R.id.tv_bill_info_time);
            holder.btnBillStatus = (TextView) convertView
                    .findViewById(R.id.btn_bill_info_status);
            holder.btnGotoPay = (Button) convertView.findViewById(R.id.btn_bill_info_goto_pay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The listener is set again on every bind, because a recycled row's button would otherwise
        // still pay the bill it showed before; billInfo is captured final for the click.
        holder.btnGotoPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The lock skips a second call while one is in progress. Because the finally
                    // block always clears it, an exception thrown by alipay is logged and does not
                    // leave the button dead.
                    if (!locked) {
                        locked = true;
                        alipay(billInfo, billInfo.getType());
                    }
                } catch (Exception e) {
                    Logger.E(TAG, "BillInfoAdapter<<onClick<<", e);
                } finally {
                    locked = false;
                }
            }
        });

        switch (billInfo.getType()) {
            case BILL_TYPE_SOS:
                holder.ivIcon.setImageResource(R.drawable.cost_sos);
                holder.tvBillTip.setText("购买次数:");
                holder.tvTotalTime.setText(billInfo.getTimesLength() + "次");
                holder.tvTotalCost.setText(billInfo.getTotalAmount() + "元");
                // payStateOrder 1 maps to paid; any other value is treated as unpaid and shows the
                // pay button.
                initBillStatus(holder, billInfo.getPayStateOrder() == 1 ? BILL_STATUS_HAS_PAID : BILL_STATUS_NON_PAYMENT, position);
                break;
            case BILL_TYPE_PERSON_GUARD:
                holder.ivIcon.setImageResource(R.drawable.cost_pprotect);
                holder.tvBillTip.setText("购买时长:");
                // timesLength is divided by 60 for display in hours; for example, 120 shows as
                // "2小时".
                holder.tvTotalTime.setText(billInfo.getTimesLength() / 60 + "小时");
                holder.tvTotalCost.setText(billInfo.getTotalAmount() + "元");
                initBillStatus(holder, billInfo.getPayStateOrder() == 1 ? BILL_STATUS_HAS_PAID : BILL_STATUS_NON_PAYMENT, position);
                break;

            // Any other type code leaves the icon, texts and status as a recycled row last set
            // them.
            default:
                break;
        }
        // 获取订单时间
        holder.tvBillTime.setText(DateTimeUtils.getCHDateDetailTime(billInfo.getOrderDate()));

        return convertView;
    }

    /**
     * Every case sets both the pay button's visibility and its clickable flag, so a recycled row
     * never keeps the previous bill's button state. A status matching no case changes nothing.
     */
    private void initBillStatus(ViewHolder holder, int billStatus, int position) {
        switch (billStatus) {
            case BILL_STATUS_NON_PAYMENT:// 待付款
                holder.btnBillStatus.setText(mContext.getResources().getString(
                        R.string.bill_info_non_payment));
                holder.btnBillStatus.setTextColor(mContext.getResources()
                        .getColor(R.color.font_pink));
                holder.btnGotoPay.setVisibility(View.VISIBLE);
                holder.btnGotoPay.setClickable(true);
                break;
            case BILL_STATUS_HAS_PAID:// 已支付
                holder.btnBillStatus.setText(mContext.getResources().getString(
                        R.string.bill_status_has_paid));
                holder.btnBillStatus.setTextColor(mContext.getResources()
                        .getColor(R.color.font_gray));
                holder.btnGotoPay.setVisibility(View.GONE);
                holder.btnGotoPay.setClickable(false);
                break;
            case BILL_STATUS_HAS_REFUND:// 已退款
                holder.btnBillStatus.setTextColor(mContext.getResources()
                        .getColor(R.color.font_gray));
                holder.btnBillStatus.setText(mContext.getResources().getString(
                        R.string.bill_status_has_refund));
                holder.btnGotoPay.setVisibility(View.GONE);
                holder.btnGotoPay.setClickable(false);
                break;
            case BILL_STATUS_HAS_CANCELLED:// 已取消
                holder.btnBillStatus.setTextColor(mContext.getResources().getColor(R.color.font_blue));
                holder.btnBillStatus.setText(mContext.getResources().getString(
                        R.string.bill_status_has_cancelled));
                holder.btnGotoPay.setVisibility(View.VISIBLE);
                holder.btnGotoPay.setClickable(true);
                break;
        }
    }

    private void alipay(BillInfo billInfo, int type) {
        AlipayUtil alipayUtil = new AlipayUtil((Activity) mContext);
        // Type 1 pays with the SOS subject and body strings; any other type uses the
        // personal-guard strings. The amount goes in as text through string concatenation, along
        // with the order id, the app version name, the notify URL and the shared callback.
        if (type == 1) {
            alipayUtil.pay("一呼百应", "一呼百应充值", "" + billInfo.getTotalAmount(),
                    billInfo.getOrderId(), sysApplication.getVersionName(), sysApplication.getUrlCommand().NOTIFY_URL, onPayCallBack);

        } else {
            alipayUtil.pay("个人保镖", "个人保镖充值", "" + billInfo.getTotalAmount(),
                    billInfo.getOrderId(), sysApplication.getVersionName(), sysApplication.getUrlCommand().NOTIFY_URL, onPayCallBack);

        }
    }

    /**
     * 提交支付跟服务端同步支付结果
     */
    private void commitOrderLog() {

        // If no order log came back, an empty one is created, so the request still goes out with
        // the account id.
        if (orderLog == null) {
            orderLog = new OrderLog();
        }
        // Each OrderLog field is copied into the form parameters, with totalFee turned into text,
        // and the user's account id is sent as dyId.
        RequestParams params = new RequestParams();
        params.put("appCaller", orderLog.getAppCaller());
        params.put("moduleCaller", orderLog.getModuleCaller());
        params.put("service", orderLog.getService());
        params.put("partner", orderLog.getPartner());
        params.put("inputCharset", orderLog.getInputCharset());
        params.put("signType", orderLog.getSignType());
        params.put("sign", orderLog.getSign());
        params.put("notifyUrl", orderLog.getNotifyUrl());
        params.put("appId", orderLog.getAppId());
        params.put("appenv", orderLog.getAppenv());
        params.put("outTradeNo", orderLog.getOutTradeNo());
        params.put("subject", orderLog.getSubject());
        params.put("paymentType", orderLog.getPaymentType());
        params.put("totalFee", orderLog.getTotalFee() + "");
        params.put("body", orderLog.getBody());
        params.put("itBPay", orderLog.getItBPay());
        params.put("showUrl", orderLog.getShowUrl());
        params.put("externToken", orderLog.getExternToken());
        params.put("payMethod", orderLog.getPayMethod());
        params.put("sellerId", orderLog.getSellerId());
        // 用户id
        params.put("dyId", sysApplication.getAccount().getAccount());

        String url = sysApplication.getUrlCommand().POST_SUBMIT_ORDER_LOG;
        sysApplication.getHttpClient().post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject object = new JSONObject(content);
                    Logger.I(TAG, "BillInfoAdaptercommitOrderLog<<onSuccess<<content<<" + content);
                    // A result of 0 means the server accepted the log and nothing more is done.
                    // Any other result logs the server's message, and a response that does not
                    // parse is caught and logged.
                    if (object.getInt("result") == 0)
                        return;
                    Logger.E(TAG, "BillInfoAdaptercommitOrderLog<<onSuccess<<错误信息message<<" + object.getString("message"));
                } catch (Exception e) {
                    Logger.I(TAG, "BillInfoAdapter<<commitOrderLog<<onSuccess()<<JSONException" + e.getMessage());
                }

            }

            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Logger.E(TAG, "BillInfoAdapter<<commitOrderLog<<<onFailure()" + error.getMessage() + ":" + content);
            }

        });

    }

    /**
     * Holds one row's subviews, stored as the row's tag and read back when the row is recycled.
     */
    private final class ViewHolder {// view的复用
        ImageView ivIcon;
        TextView tvTotalTime;
        TextView tvTotalCost;
        TextView tvBillTime;
        TextView btnBillStatus;
        Button btnGotoPay;
        TextView tvBillTip;
    }
}
