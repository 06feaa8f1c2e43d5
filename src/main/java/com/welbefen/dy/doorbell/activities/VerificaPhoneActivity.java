/*
 * Lets a signed-in user confirm a mobile number with an SMS code. Tapping the code button checks
 * the number and posts it to the send-SMS endpoint. On a zero result, a daemon Timer ticks once a
 * second into the Handler, which counts the button label down and re-enables the button at zero.
 * The top-right button checks the number and code, posts them with the account id under a wait
 * dialog, and on a zero result stores the number on the shared account and goes back. The
 * countdown state (timeout, timer, task) is shared by the network callback, the Handler and
 * onDestroy.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MobileCheckUtil;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificaPhoneActivity extends BaseActivity implements
        View.OnClickListener {

    private String TAG = "VerificaPhoneActivity";
    private Context context;

    private EditText etMobile;
    private Button btnSMS;
    private EditText etValidateCode;

    /**
     * 定时器发送的消息
     */
    protected static final int MESSAGE_SMS_SEND_TIMER = 1;

    /**
     * The current countdown task and its timer. Both are replaced on each successful send and
     * cancelled when the count reaches zero or the activity is destroyed.
     */
    private MyTask task;
    protected Timer timer;
    /**
     * Seconds left in the countdown. It is reset to 60 before each new countdown and again when it
     * reaches zero.
     */
    protected int timeout = 60;

    /**
     * 处理子线程传递的动作
     */

    Handler handler = new Handler() {
        // Runs on the thread that created the activity, so it can change the button even though
        // the ticks come from the timer thread. The timer fires at 0 s and then every second, so
        // timeout goes from 60 to 59 at once and reaches 0 on the sixtieth tick, about 59 s after
        // sending.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SMS_SEND_TIMER:
                    timeout = timeout - 1;
                    btnSMS.setText(timeout + " 秒后重发");
                    // At zero the label is reset, the button is re-enabled and the timer is
                    // stopped, so no further ticks push the count below zero.
                    if (timeout == 0) {
                        timeout = 60;
                        btnSMS.setBackgroundResource(R.drawable.btn_bg_short_blue_button);
                        btnSMS.setText("发送验证码");
                        btnSMS.setClickable(true);
                        if (task != null) {
                            task.cancel();
                        }
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_phone);
        context = this;

        initTopButton(R.string.title_activity_verification_phone,
                R.drawable.left_back, R.string.verification_email_main_right);
        // initView must run after setContentView, because it looks up views in that layout.
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        findViewById(R.id.rightBtn).setOnClickListener(this);

        etMobile = (EditText) findViewById(R.id.et_phone);
        etValidateCode = (EditText) findViewById(R.id.et_sms_code);
        btnSMS = (Button) findViewById(R.id.btn_sms_code_btn);
        btnSMS.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // rightBtn submits the verification; btn_sms_code_btn asks for a code.
        switch (v.getId()) {
            case R.id.rightBtn:
                verificationPhone();
                break;
            case R.id.btn_sms_code_btn:
                sendSms();
                break;
        }
    }

    /**
     * 验证手机号是否正确
     */
    private void verificationPhone() {
        // A connection type of 0 is treated as offline, and the method stops before any
        // validation.
        if (NetStateUtil.getNetType(this).getConnType() == 0) {
            CustomToast.showToast(this, "请先开启网络!");
            return;
        }

        String numberString; // 电话号码
        boolean flag; // 电话号码是否正确
        // An empty field, or a number that MobileCheckUtil.check rejects, puts an error on the
        // field and stops. numberString is only set once the field is known to be non-empty.
        if (etMobile.getText().toString().trim().equals("")) {
            etMobile.setError("请填写手机号码");
            etMobile.requestFocus();
            return;
        } else {
            numberString = etMobile.getText().toString().trim();
            flag = MobileCheckUtil.check(numberString);
            if (!flag) {
                etMobile.setError("电话号码不正确");
                etMobile.requestFocus();
                return;
            }
        }

        // 输入验证码
        if (etValidateCode.getText().toString().trim().equals("")) {
            etValidateCode.setError("填写验证码");
            etValidateCode.requestFocus();
            return;
        }

        waitDialog.show("正在验证");
        RequestParams params = new RequestParams();
        // The request carries the account id, the trimmed number, the trimmed code and the fixed
        // type value "4", the same type that sendSms sends.
        params.put("dyId", sysApplication.getAccount().getAccount());
        params.put("phone", numberString);
        params.put("checkCode", etValidateCode.getText().toString().trim());
        params.put("type", "4");
        sysApplication.getHttpClient().post(
                urlCommand.POST_PERSONAL_SECURITY_DEGREE_PHONE_CHECK, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(content);
                            // A result of 0 means success; any other value shows the server's
                            // message. A missing "result" or "message" key throws JSONException,
                            // which shows a generic error instead.
                            if (jsonObject.getInt("result") == 0) {
                                CustomToast.showToast(context, "验证成功");
                                sysApplication.getAccount().setPhone(
                                        etMobile.getText().toString().trim());
                                btn_left.performClick();// 回退到上一界面
                            } else {
                                CustomToast.showToast(context,
                                        jsonObject.getString("message"));
                                Logger.D(TAG, "verificationPhone<<onSuccess<<"
                                        + jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CustomToast.showToast(context, "系统出错");
                            Logger.E(TAG,
                                    "verificationPhone<<onSuccess<<JSONException<<"
                                            + e.getMessage());
                        } finally {
                            // The finally block closes the dialog on every outcome of onSuccess,
                            // including parse errors; onFailure closes it on its own.
                            waitDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        waitDialog.dismiss();
                        CustomToast.showToast(context, "网络异常");
                        Logger.E(TAG, "verificationPhone<<onFailure<<"
                                + content);
                    }

                });
    }

    /**
     * 发送验证码
     */
    private void sendSms() {
        String numberString; // 电话号码
        boolean flag; // 电话号码是否正确
        // Repeats the number checks of verificationPhone, but without the network check or a wait
        // dialog.
        if (etMobile.getText().toString().trim().equals("")) {
            etMobile.setError("请填写注册手机");
            etMobile.requestFocus();
            return;
        } else {
            numberString = etMobile.getText().toString().trim();
            flag = MobileCheckUtil.check(numberString);
            if (!flag) {
                etMobile.setError("电话号码不正确");
                etMobile.requestFocus();
                return;
            }
        }

        RequestParams params = new RequestParams();
        params.put("phone", numberString);
        // Only phone and type are sent here, with no account id.
        params.put("type", "4");
        sysApplication.getHttpClient().post(
                urlCommand.POST_SEND_SMS_VERIF_URL, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(content);
                            // Zero starts the countdown; any other result leaves the button
                            // enabled so the user can try again.
                            if (jsonObject.getInt("result") == 0) {
                                CustomToast.showToast(context, "发送成功");
                                // 开始倒计时，期间按钮不可点击
                                btnSMS.setBackgroundResource(R.drawable.sms_code_press_bg);
                                // Disabling clicks stops a second send from starting while the
                                // countdown runs.
                                btnSMS.setClickable(false);

                                // Any earlier timer is cancelled and its queued ticks are removed
                                // before timeout is reset, so old ticks cannot lower the fresh
                                // count.
                                if (timer != null) {
                                    timer.cancel();
                                }
                                handler.removeMessages(MESSAGE_SMS_SEND_TIMER);
                                timeout = 60;
                                task = new MyTask();
                                // A daemon timer, so its thread does not keep the process alive. A
                                // delay of 0 and a period of 1000 ms give the first tick
                                // immediately.
                                timer = new Timer(true);
                                timer.schedule(task, 0, 1000);
                            } else {
                                CustomToast.showToast(context,
                                        jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CustomToast.showToast(context, "系统出错");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        CustomToast.showToast(context, "网络异常");
                        super.onFailure(error, content);
                    }

                });

    }

    @Override
    protected void onDestroy() {
        // Stops the ticks and drops queued ones, so the handler does not touch the button after
        // the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        handler.removeMessages(MESSAGE_SMS_SEND_TIMER);
        super.onDestroy();
    }

    // 定时器工作类
    class MyTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread, so it only posts a message and leaves the UI work to
            // handler.
            Message message = new Message();
            message.what = MESSAGE_SMS_SEND_TIMER;
            handler.sendMessage(message);
        }
    }

}
