/*
 * Buys more units of one of two products, chosen by the recharge_type extra, and pays for them
 * through AlipayUtil. Prices come from the application's PaymentConfigUtil; if it is absent,
 * onResume asks DoorBellService to fetch it, and MessageReceiver fills the view when the
 * action_get_payment_config broadcast arrives. Tapping pay posts an order with the chosen count,
 * and the returned BillInfo goes to alipayUtil.pay, whose callback posts the raw result to
 * mHandler. A success status there sends the stored OrderLog to the server and closes the screen.
 * rechargeType, config and the current count are state shared by all these steps.
 */
package com.welbefen.dy.doorbell.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.alipay.AlipayUtil;
import com.welbefen.dy.doorbell.alipay.Result;
import com.welbefen.dy.doorbell.modle.BillInfo;
import com.welbefen.dy.doorbell.modle.OrderLog;
import com.welbefen.dy.doorbell.modle.PaymentConfig;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.welbefen.dy.doorbell.util.PaymentConfigUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class RechargeActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "RechargeActivity";

    /**
     * Decides which of the two layout sections is used and which config entry prices it; it is set
     * once in onCreate.
     */
    private int rechargeType; // 购买的产品类型
    private Context context;
    private MessageReceiver broadcastReceiver;
    /**
     * Set by onPayCallBack before the result message is posted, and read by commitOrderLog when
     * the handler sees a success status.
     */
    private OrderLog orderLog;              //订单支付日志信息
    /*
     * 一呼百应
     */
    private Button btnSosMinus;
    private EditText etSos;
    private Button btnSosAdd;
    /**
     * The minus button keeps this at 1 or more. Typing 0 in the field sets it to 0, which
     * checkInput then rejects, and an empty field resets it to 1.
     */
    private int sosCount = 1; // 购买一呼百应的数量
    private TextView tvSosTotalCost; // 一呼百应的总价
    private TextView tvSOSProductDes;
    /*
     * 个人保镖
     */
    private Button btnPersonMinus;
    private EditText etPerson;
    private Button btnPersonAdd;
    private int personCount = 1; // 购买个人保镖的数量
    private TextView tvBodyguardTotalCost;
    private TextView tvProtectProductDes;

    /**
     * Price entry for the current product, taken from PaymentConfigUtil by initData or fillView;
     * the text watchers read it on every edit.
     */
    private PaymentConfig config;
    private AlipayUtil alipayUtil;

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_NO_SUPPORT_FLAG = 2;

    /**
     * AlipayUtil calls this with the payment result string and the order log. It stores the log
     * and forwards the string as an SDK_PAY_FLAG message, so the toasts and finish run through
     * mHandler.
     */
    private AlipayUtil.OnPayCallBack onPayCallBack = new AlipayUtil.OnPayCallBack() {

        @Override
        public void payResult(String result, OrderLog log) {
            orderLog = log;

            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Result parses the raw string from the payment callback; only its
                    // resultStatus is used.
                    Result resultObj = new Result((String) msg.obj);

                    String resultStatus = resultObj.resultStatus;

                    // resultStatus 为“9000”代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        CustomToast.showToast(context, "支付成功");
                        // The order log is posted before finish because commitOrderLog reads
                        // orderLog, which the callback set; its reply is only logged.
                        commitOrderLog();
                        finish();
                    } else {
                        // “8000”代表支付结果确认中
                        if (TextUtils.equals(resultStatus, "8000")) {
                            CustomToast.showToast(context, "支付结果确认中");

                        } else {
                            // 其他值视为支付失败
                            CustomToast.showToast(context, "支付失败");

                        }
                    }
                    break;
                }

                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        context = this;

        alipayUtil = new AlipayUtil(this);

        // Any exception while setting up the title bar or the views is logged and not rethrown, so
        // the activity stays open with whatever was already set up.
        try {
            initTopButton(R.string.activity_recharg_title, R.drawable.left_back, 0);
            // Without a recharge_type extra, the screen defaults to the SOS product.
            rechargeType = getIntent().getIntExtra("recharge_type", PaymentConfig.PRODUCT_TYPE_SOS);

            initView();
        } catch (Exception e) {
            Logger.E(TAG, TAG + "<<onCreate<<异常信息：" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册消息接收器
        initData();
        registerMessageReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    // 注册获取定价信息广播接收者
    public void registerMessageReceiver() {
        broadcastReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        // The filter matches only this action, the same one initData uses when it starts the
        // service.
        filter.addAction("action_get_payment_config");
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * 定价信息获取结果接收器
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Closes the loading dialog opened by initData and fills the view from whatever config
            // the application now holds; fillView shows an error toast if there is still none.
            if (action != null && action.equals("action_get_payment_config")) {
                waitDialog.dismiss();
                fillView();
            }
        }
    }

    /**
     * When the application already has a config, this picks the entry for rechargeType and fills
     * the view at once. Otherwise it shows a loading dialog and starts DoorBellService with
     * action_get_payment_config, leaving the fill to MessageReceiver.
     */
    private void initData() {
        PaymentConfigUtil paymentConfigUtil = sysApplication.getPaymentConfigUtil();
        if (paymentConfigUtil != null) {
            if (rechargeType == PaymentConfig.PRODUCT_TYPE_SOS) {
                config = paymentConfigUtil.sosConfig;
            } else if (rechargeType == PaymentConfig.PRODUCT_TYPE_PROTECT) {
                config = paymentConfigUtil.protectConfig;
            }
            fillView();
        } else {
            waitDialog.show("正在加载数据");
            // 先立刻去拉取定价信息，结果返回之后通知
            Intent intent = new Intent(context, DoorBellService.class);
            intent.setAction("action_get_payment_config");
            startService(intent);
        }
    }

    private void fillView() {
        // Reads the application's config again instead of relying on the field, because this also
        // runs from the broadcast after a fetch.
        if (sysApplication.getPaymentConfigUtil() == null) {
            CustomToast.showToast(context, "未获取到支付数据!");
        } else {
            PaymentConfigUtil paymentConfigUtil = sysApplication.getPaymentConfigUtil();
            if (paymentConfigUtil != null) {
                if (rechargeType == PaymentConfig.PRODUCT_TYPE_SOS) {
                    config = paymentConfigUtil.sosConfig;
                    tvSOSProductDes.setText(config.getProductDesc());
                    // The total is count times unit price, shown with two decimals plus the
                    // currency unit. A count of 3 at 9.9 gives 29.700000000000003, printed as
                    // 29.70.
                    double total = sosCount * config.getEveryPrice();
                    DecimalFormat df = new DecimalFormat("###########0.00");
                    tvSosTotalCost.setText(df.format(total) + config.getMoneyUnit());
                } else if (rechargeType == PaymentConfig.PRODUCT_TYPE_PROTECT) {
                    config = paymentConfigUtil.protectConfig;
                    tvProtectProductDes.setText(config.getProductDesc());
                    double total = personCount * config.getEveryPrice();
                    DecimalFormat df = new DecimalFormat("###########0.00");
                    tvBodyguardTotalCost.setText(df.format(total) + config.getMoneyUnit());
                }
            }
        }
    }

    /**
     * Shows only the section for rechargeType and hides the other. The other product's buttons
     * never get listeners, so onClick only sees ids from the visible section.
     */
    private void initView() {
        if (rechargeType == PaymentConfig.PRODUCT_TYPE_SOS) {
            findViewById(R.id.ly_sos).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_guard).setVisibility(View.GONE);
            btnSosAdd = (Button) findViewById(R.id.btn_recharge_sos_add);
            btnSosAdd.setOnClickListener(this);
            btnSosMinus = (Button) findViewById(R.id.btn_recharge_sos_minus);
            btnSosMinus.setOnClickListener(this);
            tvSosTotalCost = (TextView) findViewById(R.id.tv_emergency_totalcost);
            tvSOSProductDes = (TextView) findViewById(R.id.tv_sos_product_des);
            etSos = (EditText) findViewById(R.id.et_recharge_sos);
            // The text is set before the watcher is added, so the initial 1 does not start a price
            // calculation while config may still be unset.
            etSos.setText(sosCount + "");
            etSos.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty field counts as 1 for pricing, but the field itself stays empty,
                    // and checkInput refuses to pay while it is empty.
                    if (s.length() > 0) {
                        sosCount = Integer.valueOf(etSos.getText().toString());
                    } else {
                        sosCount = 1;
                    }
                    double total = sosCount * config.getEveryPrice();
                    DecimalFormat df = new DecimalFormat("###########0.00");
                    tvSosTotalCost.setText(df.format(total) + config.getMoneyUnit());
                    Logger.D(TAG, TAG + "<<etSos.addTextChangedListener<<sosCount ：" + sosCount);
                }
            });
            // Moves the cursor after the digits so that typing appends to the count.
            etSos.setSelection(etSos.getText().toString().length());
            findViewById(R.id.btn_sos_pay).setOnClickListener(this);
        } else if (rechargeType == PaymentConfig.PRODUCT_TYPE_PROTECT) {
            findViewById(R.id.ly_guard).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_sos).setVisibility(View.GONE);
            btnPersonAdd = (Button) findViewById(R.id.btn_recharge_person_add);
            btnPersonAdd.setOnClickListener(this);
            btnPersonMinus = (Button) findViewById(R.id.btn_recharge_person_minus);
            btnPersonMinus.setOnClickListener(this);
            tvBodyguardTotalCost = (TextView) findViewById(R.id.tv_bodyguard_totalcost);
            tvProtectProductDes = (TextView) findViewById(R.id.tv_protect_product_des);
            etPerson = (EditText) findViewById(R.id.et_recharge_person);
            etPerson.setText(personCount + "");
            // Same rules as the SOS watcher, applied to personCount and the bodyguard total.
            etPerson.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        personCount = Integer.valueOf(etPerson.getText().toString());
                    } else {
                        personCount = 1;
                    }
                    double total = personCount * config.getEveryPrice();
                    DecimalFormat df = new DecimalFormat("###########0.00");
                    tvBodyguardTotalCost.setText(df.format(total) + config.getMoneyUnit());
                    Logger.D(TAG, TAG + "<<etPerson.addTextChangedListener<<personCount ：" + personCount);
                }
            });
            etPerson.setSelection(etPerson.getText().toString().length());
            findViewById(R.id.btn_person_pay).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recharge_sos_minus: // 一呼百应的充值数减少按钮
                // The decrement floors at 1: from 1 it goes to 0 and is reset to 1. Setting the
                // text fires the watcher, which reads the count again and updates the total.
                sosCount--;
                if (sosCount <= 0) {
                    sosCount = 1;
                }
                etSos.setText(sosCount + "");
                etSos.setSelection(etSos.getText().toString().length());
                break;
            case R.id.btn_recharge_sos_add: // 一呼百应的充值数增加按钮
                // No upper bound is applied to the count here.
                sosCount++;
                etSos.setText(sosCount + "");
                etSos.setSelection(etSos.getText().toString().length());
                break;
            case R.id.btn_sos_pay: // 确认支付
                // A connection type of 0 blocks payment with a prompt to turn on the network;
                // otherwise checkInput must pass before an order is created.
                if (NetStateUtil.getNetType(this).getConnType() == 0) {
                    CustomToast.showToast(this, "请先开启网络!");
                } else {
                    if(checkInput()){
                        submitOrder(PaymentConfig.PRODUCT_TYPE_SOS, sosCount);
                    }
                }
                break;
            case R.id.btn_recharge_person_minus: //个人保镖-数量减少
                // Same floor at 1 and watcher refresh as the SOS minus button.
                personCount--;
                if (personCount <= 0) {
                    personCount = 1;
                }
                etPerson.setText(personCount + "");
                etPerson.setSelection(etPerson.getText().toString().length());
                break;
            case R.id.btn_recharge_person_add: //个人保镖-数量增加
                personCount++;
                etPerson.setText(personCount + "");
                etPerson.setSelection(etPerson.getText().toString().length());
                break;
            case R.id.btn_person_pay://支付
                if (NetStateUtil.getNetType(this).getConnType() == 0) {
                    CustomToast.showToast(this, "请先开启网络!");
                } else {
                    if(checkInput()){
                        submitOrder(PaymentConfig.PRODUCT_TYPE_PROTECT, personCount);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void alipay(BillInfo myOrder, int type) {
        if(type == PaymentConfig.PRODUCT_TYPE_SOS){
            // The product name and description depend on the type. The amount and order id come
            // from the server's bill, and the version name and notify URL come from the app.
            alipayUtil.pay("一呼百应", "一呼百应充值", myOrder.getTotalAmount() + "", myOrder.getOrderId(), sysApplication.getVersionName(), urlCommand.NOTIFY_URL, onPayCallBack);
        }else{
            alipayUtil.pay("个人保镖", "个人保镖充值", myOrder.getTotalAmount() + "", myOrder.getOrderId(), sysApplication.getVersionName(), urlCommand.NOTIFY_URL, onPayCallBack);
        }
    }
    /**
     * Refuses payment when the visible count field is empty or its count is 0; any rechargeType
     * other than the two products passes.
     */
    private boolean checkInput(){
        boolean result = false;
        if(rechargeType == PaymentConfig.PRODUCT_TYPE_SOS){
            if(TextUtils.isEmpty(etSos.getText()) || sosCount == 0){
                CustomToast.showToast(context, "请输入1以上的数量");
            }else{
                result = true;
            }
        }else if(rechargeType == PaymentConfig.PRODUCT_TYPE_PROTECT){
            if(TextUtils.isEmpty(etPerson.getText()) || personCount == 0){
                CustomToast.showToast(context, "请输入1以上的数量");
            }else{
                result = true;
            }
        }else{
            result = true;
        }
        return result;
    }

    /**
     * 服务器提交订单支付日志
     */
    private void commitOrderLog() {
        // Nothing is sent without an order log from the payment callback.
        if(orderLog == null){
            Logger.E(TAG, "commitOrderLog<<<<orderLog is null");
            return;
        }
        RequestParams params = new RequestParams();
        // Copies each OrderLog field into the form, plus the account's dyId; totalFee is sent as
        // its decimal string.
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
        params.put("dyId", sysApplication.getAccount().getAccount());

        String url = urlCommand.POST_SUBMIT_ORDER_LOG;
        sysApplication.getHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject object = new JSONObject(content);
                    Logger.I(TAG, "commitOrderLog<<onSuccess<<content<<" + content);
                    // A non-zero result is only logged; there is no toast and no retry.
                    if (object.getInt("result") != 0) {
                        Logger.E(TAG, "commitOrderLog<<onSuccess<<错误信息message<<" + object.getString("message"));
                    }
                } catch (Exception e) {
                    Logger.I(TAG, "commitOrderLog<<onSuccess()<<JSONException" + e.getMessage());
                }
            }

            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
                waitDialog.dismiss();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Logger.E(TAG, "commitOrderLog<<<onFailure()" + error.getMessage() + ":" + content);
            }
        });
    }
    /**
     * 服务器提交订单
     */
    private void submitOrder(final int type, int times) {
        // The wait dialog is dismissed in onSuccess's finally block and in onFailure.
        waitDialog.show();
        RequestParams params = new RequestParams();
        params.put("dyId", sysApplication.getAccount().getAccount());
        // type and times carry the product and the chosen count; payType is always sent as 1.
        params.put("type", type + "");
        params.put("times", times + "");
        params.put("payType", 1 + "");
        String url = urlCommand.POST_MY_ORDER_PAY;
        sysApplication.getHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject object = new JSONObject(content);
                    Logger.I(TAG, TAG + "<<submitOrder<<onSuccess<<content<<" + content);
                    if (object.getInt("result") == 0) {
                        Gson gson = new Gson();
                        // On result 0, the data field holds the bill as JSON, which is parsed into
                        // BillInfo and handed to alipay with the same product type.
                        BillInfo data = gson.fromJson(object.getString("data"), new TypeToken<BillInfo>() {}.getType());

                        alipay(data, type);
                    } else {
                        CustomToast.showToast(context, object.getString("message"));
                        Logger.E(TAG, TAG + "<<submitOrder<<onSuccess<<错误信息message<<" + object.getString("message"));
                    }
                } catch (Exception e) {
                    // Parse errors and anything thrown while starting the payment end here with a
                    // generic system error toast.
                    CustomToast.showToast(context, "系统出错");
                    Logger.I(TAG, TAG + "<<submitOrder<<onSuccess()<<JSONException" + e.getMessage());
                } finally {
                    waitDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // A failed request logs the error and reply body, closes the dialog and shows a
                // network error toast; no order reaches the payment step.
                Logger.E(TAG, "submitOrder<<<onFailure()" + error.getMessage() + ":" + content);
                waitDialog.dismiss();
                CustomToast.showToast(context, "网络异常");
            }
        });
    }
}
