/*
 * Runs the account sign-up screen, which has three forms: phone with SMS code, email, and
 * username, each taking a password. The goto*Register handlers switch the visible form and record
 * it in tempPos. register(), submit*RgtInfo() and loginSuccess() all read tempPos to pick the
 * fields to check, send and save. Requesting an SMS code starts a daemon Timer; each tick posts a
 * message to the handler, which counts the button label down from 60 and re-enables the button at
 * zero. A successful registration saves credentials and copies HTTP cookies into the WebView
 * cookie store. It then stores the parsed Account, starts location and city selection, and
 * finishes this screen.
 */
package com.welbefen.dy.doorbell.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MD5Util;
import com.welbefen.dy.doorbell.util.MobileCheckUtil;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.welbefen.dy.doorbell.util.TextUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code that MyTask posts once per second and handleMessage treats as one countdown
     * tick.
     */
    protected static final int MESSAGE_SMS_SEND_TIMER = 1;
    private EditText etPhoneRgt;
    private EditText etPwdPhoneRgt;
    private View phoneLayout;
    private Button btnSubmit;
    /**
     * Which form is active; it holds one of the three *_REGISTER_TAB values and starts at the
     * username form.
     */
    private int tempPos;
    private static final int USERNAME_REGISTER_TAB = 2;
    private static final int PHONE_REGISTER_TAB = 0;
    private static final int EMAIL_REGISTER_TAB = 1;
    private static final String TAG = "RegisterActivity";
    private CheckBox cbAgrRgt;
    private Button argLinkBtn;
    private EditText etUsernameRgt;
    private EditText etPwdUsernameRgt;
    private View usernameLayout;
    private EditText etValidateCode;
    private Button btnSmsCode;
    private EditText etEmailRgt;
    private EditText etPwdEmailRgt;
    private View emailLayout;

    /**
     * Seconds left before the SMS button is usable again; the handler decrements it and
     * setSMSBtnState(false) resets it.
     */
    protected int timeout = 60;
    protected Timer timer;
    private MyTask task;
    /**
     * Built while the activity is constructed, so messages from the Timer's background thread are
     * handled on the activity's own thread, where touching btnSmsCode is allowed.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SMS_SEND_TIMER:
                    // Worked case: the timer fires at delay 0, so the label shows 59 at once;
                    // after 60 ticks timeout hits 0, is reset to 60, and setSMSBtnState(true)
                    // cancels the timer and restores the label.
                    timeout--;
                    btnSmsCode.setText(timeout + " 秒后重发");
                    if (timeout == 0) {
                        timeout = 60;
                        setSMSBtnState(true);
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Position of the form is set before initView.
        initTopButton(R.string.activity_register, R.drawable.left_back, 0);
        // Username is the default form; register() validates whichever form tempPos names.
        tempPos = USERNAME_REGISTER_TAB;
        initView();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so no tick reaches the handler after the views are gone.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    private void initView() {
        // Each form is wired first, then the agreement box and submit button shared by all three.
        initPhoneRegisterView();
        initEmailRegisterView();
        initUsernameRegisterView();
        initBottomUI();
    }

    private void initBottomUI() {
        argLinkBtn = (Button) findViewById(R.id.agreement_link_btn);
        String title = getResources().getString(R.string.register_agreement_link);
        SpannableString sp = TextUtil.getTextSlideLine(title);
        argLinkBtn.setText(sp);
        argLinkBtn.setOnClickListener(this);
        btnSubmit = (Button) findViewById(R.id.btn_register);
        btnSubmit.setOnClickListener(this);
        cbAgrRgt = (CheckBox) findViewById(R.id.checkbox_agreement);
        // Submit is enabled only while the agreement box is checked; unchecking disables it again
        // and greys its background.
        cbAgrRgt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnSubmit.setEnabled(true);
                    btnSubmit.setBackgroundResource(R.drawable.btn_bg_long_blue_button);
                } else {
                    btnSubmit.setEnabled(false);
                    btnSubmit.setBackgroundResource(R.drawable.btn_bg_long_gray_normal);
                }

            }
        });
    }

    private void initUsernameRegisterView() {
        usernameLayout = findViewById(R.id.layout_register_username);
        // Fields are looked up inside their own form layout, keeping the three forms' ids apart.
        etUsernameRgt = (EditText) usernameLayout.findViewById(R.id.et_username_register);
        etPwdUsernameRgt = (EditText) usernameLayout.findViewById(R.id.et_pwd_username_register);
        
        Button btngotoLogin = (Button) findViewById(R.id.btn_username_goto_login);
        // Link-style buttons get their own label re-applied through TextUtil as a SpannableString.
        SpannableString sp = TextUtil.getTextSlideLine(btngotoLogin.getText().toString());
        btngotoLogin.setText(sp);

        Button btnNextView = (Button) findViewById(R.id.btn_username_nextview);
        sp = TextUtil.getTextSlideLine(btnNextView.getText().toString());
        btnNextView.setText(sp);
        Button btnPreviousView = (Button) findViewById(R.id.btn_username_previousview);
        sp = TextUtil.getTextSlideLine(btnPreviousView.getText().toString());
        btnPreviousView.setText(sp);
    }

    private void initEmailRegisterView() {
        emailLayout = findViewById(R.id.layout_register_email);
        etEmailRgt = (EditText) emailLayout.findViewById(R.id.et_email_register);
        etPwdEmailRgt = (EditText) emailLayout.findViewById(R.id.et_pwd_email_register);
        Button btngotoLogin = (Button) findViewById(R.id.btn_email_goto_login);
        SpannableString sp = TextUtil.getTextSlideLine(btngotoLogin.getText().toString());
        btngotoLogin.setText(sp);

        Button btnNextView = (Button) findViewById(R.id.btn_email_nextview);
        sp = TextUtil.getTextSlideLine(btnNextView.getText().toString());
        btnNextView.setText(sp);
        Button btnPreviousView = (Button) findViewById(R.id.btn_email_previousview);
        sp = TextUtil.getTextSlideLine(btnPreviousView.getText().toString());
        btnPreviousView.setText(sp);
    }

    private void initPhoneRegisterView() {
        phoneLayout = findViewById(R.id.layout_register_phone);
        etPhoneRgt = (EditText) phoneLayout.findViewById(R.id.et_phone_register);
        etValidateCode = (EditText) phoneLayout.findViewById(R.id.etValidateCode);
        etPwdPhoneRgt = (EditText) phoneLayout.findViewById(R.id.et_pwd_phone_register);
        btnSmsCode = (Button) phoneLayout.findViewById(R.id.btn_sms_code_btn);
        // Only the SMS button is routed to onClick here; the goto-login and next/previous buttons
        // are not given listeners in this class.
        btnSmsCode.setOnClickListener(this);
        Button btngotoLogin = (Button) findViewById(R.id.btn_phone_goto_login);
        SpannableString sp = TextUtil.getTextSlideLine(btngotoLogin.getText().toString());
        btngotoLogin.setText(sp);

        Button btnNextView = (Button) findViewById(R.id.btn_phone_nextview);
        sp = TextUtil.getTextSlideLine(btnNextView.getText().toString());
        btnNextView.setText(sp);
        Button btnPreviousView = (Button) findViewById(R.id.btn_phone_previousview);
        sp = TextUtil.getTextSlideLine(btnPreviousView.getText().toString());
        btnPreviousView.setText(sp);

    }

    /**
     * Shows exactly one of the three form layouts and hides the other two; a position outside the
     * three constants changes nothing.
     */
    public void setTabBackage(int position) {
        switch (position) {
            case PHONE_REGISTER_TAB:
                phoneLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                break;
            case EMAIL_REGISTER_TAB:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                usernameLayout.setVisibility(View.GONE);
                break;
            case USERNAME_REGISTER_TAB:
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that ItemClickUtils reports as a fast double click are dropped, so a quick second
        // tap cannot send a second SMS or registration request.
        if (ItemClickUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_sms_code_btn:
                sendSms();
                break;
            case R.id.agreement_link_btn:
                Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
                // Extra "type" 1 is what WebViewActivity receives to choose the page it shows.
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.btn_register:
                register();
                break;
            default:
                break;
        }
    }

    /**
     * Public methods taking a View, like this and the goto*Register methods below, have the shape
     * Android needs for click handlers declared in a layout.
     */
    public void gotoLogin(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        this.finish();
        // The transition override follows finish() so the slide animation applies to this exit.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void gotoPhoneRegister(View view) {
        setTabBackage(PHONE_REGISTER_TAB);
        // tempPos must change together with the visible form, or register() would validate and
        // send a hidden form.
        tempPos = PHONE_REGISTER_TAB;
    }

    public void gotoEmailRegister(View view) {
        setTabBackage(EMAIL_REGISTER_TAB);
        tempPos = EMAIL_REGISTER_TAB;
    }

    public void gotoUsernameRegister(View view) {
        setTabBackage(USERNAME_REGISTER_TAB);
        tempPos = USERNAME_REGISTER_TAB;
    }

    private void register() {
        // A connection type of 0 from NetStateUtil means no network; nothing is validated or sent
        // in that case.
        if (NetStateUtil.getNetType(RegisterActivity.this).getConnType() == 0) {
            CustomToast.showToast(RegisterActivity.this, "请先开启网络!");
            return;
        }
        // A submit method runs only when its form's checks pass; each failing check has already
        // set an error on its field.
        switch (tempPos) {
            case PHONE_REGISTER_TAB:
                if (checkPhoneRegisterTabInput()) {
                    submitPhoneRgtInfo();
                }
                break;
            case EMAIL_REGISTER_TAB:
                if (checkEmailRegisterTabInput()) {
                    submitEmailRgtInfo();
                }
                break;
            case USERNAME_REGISTER_TAB:
                if (checkUsernameRegisterTabInput()) {
                    submitUsernameRgtInfo();
                }
                break;
        }
    }

    private void submitUsernameRgtInfo() {
        RequestParams params = new RequestParams();
        params.put("account", etUsernameRgt.getText().toString().trim());
        params.put("type", "2");
        // Only the MD5 of the trimmed password is sent; the "type" value tells the server which
        // kind of account this is, "2" for username here.
        params.put("pwd", MD5Util.string2MD5(etPwdUsernameRgt.getText().toString().trim()));
        callRegisterApi(params);
    }

    private void submitEmailRgtInfo() {
        RequestParams params = new RequestParams();
        params.put("account", etEmailRgt.getText().toString().trim());
        // Type "3" marks an email account.
        params.put("type", "3");
        params.put("pwd", MD5Util.string2MD5(etPwdEmailRgt.getText().toString().trim()));
        callRegisterApi(params);
    }

    private void submitPhoneRgtInfo() {
        RequestParams params = new RequestParams();
        // The phone form also sends the SMS verification code; its type is "1", the same value
        // sendSms uses for its code request.
        params.put("verifCode", etValidateCode.getText().toString().trim());
        params.put("account", etPhoneRgt.getText().toString().trim());
        params.put("type", "1");
        params.put("pwd", MD5Util.string2MD5(etPwdPhoneRgt.getText().toString().trim()));
        callRegisterApi(params);
    }

    private final void callRegisterApi(RequestParams params) {
        // The wait dialog is dismissed in the finally block on success, and directly in onFailure
        // on network errors.
        waitDialog.show("正在提交注册信息");
        String urlk = urlCommand.POST_REGISTER;
        Logger.D(TAG, "callRegisterApi<<<post");
        sysApplication.getHttpClient().post(urlk, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject response = new JSONObject(content);
                    // The JSON "result" field is 0 on success; any other value comes with a
                    // "message" field, which is shown as a toast.
                    int result = response.getInt("result");
                    Logger.D(TAG, "callRegisterApi<<<post<<<statusCode:" + statusCode + " <<<response:" + content);
                    if (result == 0) {
                        CustomToast.showToast(RegisterActivity.this, "注册成功！");
                        // A JSONException thrown by loginSuccess lands in the catch below, so the
                        // user sees both the success toast and the system-error toast.
                        loginSuccess(response);
                    } else {
                        String message = response.getString("message");
                        CustomToast.showToast(RegisterActivity.this, message);
                    }
                } catch (JSONException e) {
                    CustomToast.showToast(RegisterActivity.this, "系统出错");
                    Logger.E(TAG, "callRegisterApi<<<post<<<onSuccess<<<Exception<<<" + e.getLocalizedMessage());
                } finally {
                    waitDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                waitDialog.dismiss();
                CustomToast.showToast(RegisterActivity.this, "网络异常");
                Logger.W(TAG, "callRegisterApi<<<post<<<onFailure<<<error:" + error.getMessage());
            }
        });
    }

    /**
     * Requires a network connection and a valid phone number before the button is locked and the
     * request goes out.
     */
    private void sendSms() {
        if (NetStateUtil.getNetType(RegisterActivity.this).getConnType() == 0) {
            CustomToast.showToast(RegisterActivity.this, "请先开启网络!");
            return;
        }
        String numberString = checkPhoneNum();
        if (numberString == null) {
            return;
        }
        // The button is locked and the countdown started before the request, which blocks repeat
        // taps while the call is in flight.
        setSMSBtnState(false);

        RequestParams params = new RequestParams();
        params.put("phone", numberString);
        // 类型1是注册
        params.put("type", "1");
        sysApplication.getHttpClient().post(urlCommand.POST_SEND_SMS_VERIF_URL, params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            // On success the countdown keeps running; any server error, parse
                            // error or network failure re-enables the button at once.
                            if (jsonObject.getInt("result") == 0) {
                                CustomToast.showToast(RegisterActivity.this, "发送成功");
                            } else {
                                CustomToast.showToast(RegisterActivity.this,
                                        jsonObject.getString("message"));
                                setSMSBtnState(true);
                            }

                        } catch (JSONException e) {
                            Logger.W(TAG, "sendSms<<<post<<<onSuccess<<<JSONException<<<"
                                    + e.getMessage());
                            CustomToast.showToast(RegisterActivity.this, "系统出错");
                            setSMSBtnState(true);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        CustomToast.showToast(RegisterActivity.this, "网络异常");
                        Logger.W(TAG, "sendSms<<<post<<<onFailure<<<error" + error.getMessage());
                        setSMSBtnState(true);
                    }
                });
    }

    /**
     * With true it restores the label, background and clickability and cancels the task and timer.
     * With false it locks the button and starts a fresh 60-second countdown that ticks every 1000
     * ms.
     */
    private void setSMSBtnState(boolean isAvailable) {
        if (isAvailable) {
            btnSmsCode.setBackgroundResource(R.drawable.btn_bg_short_blue_button);
            btnSmsCode.setText("发送验证码");
            btnSmsCode.setClickable(true);
            if (task != null) {
                task.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
        } else {
            btnSmsCode.setBackgroundResource(R.drawable.sms_code_press_bg);
            btnSmsCode.setClickable(false);
            timeout = 60;
            task = new MyTask();
            // Daemon timer, so the thread does not keep the process alive.
            timer = new Timer(true);
            timer.schedule(task, 0, 1000);

        }
    }

    /**
     * Runs on the Timer thread and only posts a message; all UI changes happen in handleMessage.
     */
    class MyTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = MESSAGE_SMS_SEND_TIMER;
            handler.sendMessage(message);
        }

    }

    /**
     * Called only after a result of 0. Cookies are copied first, then the entered username and MD5
     * password for the active form are saved, auto-login is set, and the "data" object is parsed
     * into the Account.
     */
    private void loginSuccess(JSONObject response) throws JSONException {
        saveCooies();
        // 保存用户名、密码
        SharedPreferences preferences = sysApplication.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        switch (tempPos) {
            case USERNAME_REGISTER_TAB:
                editor.putString("userName", etUsernameRgt.getText().toString().trim());
                editor.putString("userPwdMd5", MD5Util.string2MD5(etPwdUsernameRgt.getText().toString().trim()));
                break;
            case  EMAIL_REGISTER_TAB:
                editor.putString("userName", etEmailRgt.getText().toString().trim());
                editor.putString("userPwdMd5", MD5Util.string2MD5(etPwdEmailRgt.getText().toString().trim()));
                break;
            case PHONE_REGISTER_TAB:
                editor.putString("userName", etPhoneRgt.getText().toString().trim());
                editor.putString("userPwdMd5", MD5Util.string2MD5(etPwdPhoneRgt.getText().toString().trim()));
                break;
        }
        // Any plain-text "userPwd" left from earlier is removed, so only the hashed form stays
        // stored.
        editor.remove("userPwd");
        editor.putBoolean("isAutoLogin", true);
        // commit() writes synchronously, so the preferences are saved before "data" is parsed. A
        // missing "data" field then throws with the credentials already stored.
        editor.commit();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass supplies the Account type for Gson to build from the
        // "data" JSON string.
        Account account = gson.fromJson(response.getString("data"), new TypeToken<Account>() {
        }.getType());
        sysApplication.setAccount(account);
        updateLocation();
        checkLocation();
    }

    public void updateLocation() {
        sysApplication.getLocationUtil().initLocationService();
    }

    /**
     * Copies each cookie from the HTTP client's cookie store into the WebView CookieManager under
     * BASE_URL with Path=/, so web pages share the session. Any exception, including a failed cast
     * to DefaultHttpClient, is caught and ignored.
     */
    protected void saveCooies() {
        try {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            List<Cookie> cookies = ((DefaultHttpClient) sysApplication.getHttpClient()
                    .getHttpClient()).getCookieStore().getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    // Only name and value are carried over; each cookie's own domain, path and
                    // expiry are replaced by Path=/ on BASE_URL.
                    String cookieString = cookie.getName() + "=" + cookie.getValue()
                            + "; Path=/; ";
                    cookieManager.setCookie(urlCommand.BASE_URL, cookieString);

                    CookieSyncManager.getInstance().sync();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts city selection with launchType 1, then finishes every GuideActivity and
     * RegisterActivity in the app's activity list, this one included, so Back does not return to
     * sign-up.
     */
    private void checkLocation() {
        // 登录成功
        Intent intent = new Intent(getBaseContext(), SelectCityActivity.class);
        intent.putExtra("launchType", 1);
        startActivity(intent);
        List<Activity> acts = sysApplication.getActivityList();
        for (Activity act : acts) {
            if ((act instanceof GuideActivity) || (act instanceof RegisterActivity)) {
                act.finish();
            }
        }
    }

    private boolean checkUsernameRegisterTabInput() {
        // Short-circuits: the password is checked only after the username passes, so one field at
        // a time gets the error and focus.
        return checkUsername() && checkPwd(etPwdUsernameRgt);
    }
    
    private boolean checkEmailRegisterTabInput() {
        return checkEmail() && checkPwd(etPwdEmailRgt);
    }
    
    private boolean checkPhoneRegisterTabInput() {
        String verifyCode = etValidateCode.getText().toString().trim();
        // Phone number is checked before password, and the verification code last.
        if (checkPhoneNum() == null || !checkPwd(etPwdPhoneRgt)) {
            return false;
        }
        if (verifyCode.trim().equals("")) {
            etValidateCode.setError("验证码不能为空");
            etValidateCode.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Returns the trimmed number, or null after setting an error on the field. Example:
     * "13812345678" passes, while "12812345678" or a 10-digit number fails the 11-digit pattern,
     * whose prefixes are 13, 14, 15, 17 or 18.
     */
    private final String checkPhoneNum() {
        String numberString = null;
        if (etPhoneRgt.getText().toString().trim().equals("")) {
            etPhoneRgt.setError("请填写注册手机");
            etPhoneRgt.requestFocus();
        } else {
            numberString = etPhoneRgt.getText().toString().trim();
            boolean flag = MobileCheckUtil.checkStr(numberString, "(^(13|14|15|17|18)[0-9]{9}$)");
            if (!flag) {
                etPhoneRgt.setError("电话号码不正确");
                etPhoneRgt.requestFocus();
                numberString = null;
            }
        }
        return numberString;
    }

    private final boolean checkEmail() {
        String emailStr = etEmailRgt.getText().toString().trim();
        if (emailStr.equals("")) {
            etEmailRgt.setError("邮箱帐号不能为空");
            etEmailRgt.requestFocus();
            return false;
        }
        boolean flag = MobileCheckUtil.checkStr(emailStr,
                "^([&'+\\-\\d=A-Z_a-z]+(?:\\.[&'+\\-\\d=A-Z_a-z]+)*)@((?:[\\dA-Za-z](?:[-\\dA-Za-z]*[\\dA-Za-z])?\\.)+[A-Za-z][-A-Za-z]*[A-Za-z])$");
        if (!flag) {
            etEmailRgt.setError("邮箱帐号格式不正确，请重新输入");
            etEmailRgt.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Shared by all three forms. Example: "abc123" (6) and "abc123!@#xyz" (12) pass; "abc12" (5),
     * 13 characters, or any space or character outside the set A-Z a-z 0-9 !@#$%^&* fail.
     */
    private final boolean checkPwd(EditText etPwd) {
        String pwd = etPwd.getText().toString().trim();
        if (pwd.equals("")) {
            etPwd.setError("密码不能为空");
            etPwd.requestFocus();
            return false;
        }
        boolean flag = MobileCheckUtil.checkStr(pwd, "^[A-Za-z0-9!@#$%^&*]{6,12}$");
        if (!flag) {
            etPwd.setError("密码必须是英文数字符号组合，且长度为6-12位");
            etPwd.requestFocus();
            return false;
        }
        return true;
    }
    
    /**
     * First character must be a letter or underscore, followed by 4 to 24 letters, digits or
     * underscores, for 5 to 25 characters in all. Example: "_user" passes; "1user" and "abcd"
     * fail.
     */
    private final boolean checkUsername() {
        String username = etUsernameRgt.getText().toString().trim();
        if (username.equals("")) {
            etUsernameRgt.setError("用户名不能为空");
            etUsernameRgt.requestFocus();
            return false;
        }
        boolean flag = MobileCheckUtil.checkStr(username, "^[a-zA-Z_][a-zA-Z0-9_]{4,24}$");
        if (!flag) {
            etUsernameRgt.setError("用户名必须是英文数字下划线组合，长度5-25位，且不能以数字开头");
            etUsernameRgt.requestFocus();
            return false;
        }
        return true;
    }

}
