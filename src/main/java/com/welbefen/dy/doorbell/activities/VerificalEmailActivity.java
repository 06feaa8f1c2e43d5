/*
 * Lets the signed-in user register an email address for verification. The address is checked for
 * emptiness and against an inline pattern, then posted with the account id and access token under
 * a wait dialog. A zero result stores the address on the shared account and closes the screen; any
 * other result shows the server's message.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MobileCheckUtil;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证邮箱
 */
public class VerificalEmailActivity extends BaseActivity implements
        View.OnClickListener {

    private String TAG = "VerificationEmailActivity";

    private Context context;
    private EditText etMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_email_main);
        // Any exception while setting up the title bar or views is logged instead of thrown, so
        // the screen still opens.
        try {
            context = this;
            initTopButton(R.string.title_activity_verification_email,
                    R.drawable.left_back,
                    R.string.verification_email_main_right);
            initView();
        } catch (Exception e) {
            Logger.E(TAG, TAG + "<<onCreate<<异常信息：" + e.getMessage());
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        findViewById(R.id.rightBtn).setOnClickListener(this);
        etMail = (EditText) findViewById(R.id.verify_et_mail);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightBtn:
                verificationEmail();
                break;
        }
    }

    public void verificationEmail() {
        // A connection type of 0 counts as offline, so nothing is validated or sent.
        if (NetStateUtil.getNetType(this).getConnType() == 0) {
            CustomToast.showToast(this, "请先开启网络!");
            return;
        }

        // Trimmed once and declared final, so the callback stores exactly the address that was
        // sent.
        final String mailStr = etMail.getText().toString().trim();

        if (TextUtils.isEmpty(mailStr)) {
            CustomToast.showToast(context, "请输入邮箱！");
            return;
        }
        // MobileCheckUtil.checkStr tests the address against the pattern given here; a false
        // result stops before any request is made.
        boolean result = MobileCheckUtil
                .checkStr(
                        mailStr,
                        "^([&'+\\-\\d=A-Z_a-z]+(?:\\.[&'+\\-\\d=A-Z_a-z]+)*)@((?:[\\dA-Za-z](?:[-\\dA-Za-z]*[\\dA-Za-z])?\\.)+[A-Za-z][-A-Za-z]*[A-Za-z])$");
        if (!result) {
            CustomToast.showToast(context, "邮箱格式不正确，请重新输入！");
            return;
        }

        waitDialog.show();
        RequestParams params = new RequestParams();
        params.put("email", mailStr);
        params.put("dyId", sysApplication.getAccount().getAccount());
        params.put("access_token", sysApplication.getAccount().getToken());
        sysApplication.getHttpClient().post(
                urlCommand.POST_PERSONAL_SECURITY_DEGREE_EMAIL, params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        JSONObject object;
                        try {
                            object = new JSONObject(content);
                            // Zero means the server accepted the address. It is stored on the
                            // local account right away, not after the user confirms the mail.
                            if (object.getInt("result") == 0) {
                                CustomToast.showToast(context, "验证邮件已经发送到您的邮箱，请登录邮箱验证！");
                                sysApplication.getAccount().setEmail(mailStr);
                                finish();
                            } else {
                                CustomToast.showToast(context,
                                        object.getString("message"));
                                Logger.E(TAG, "verificationEmail<<onSuccess<<"
                                        + "content<<" + content);
                            }

                        } catch (JSONException e) {
                            // A body that is not JSON, or that lacks "result" or "message", lands
                            // here and shows a generic error.
                            Logger.E(TAG, TAG + "<<queryBaseInfo<<onSuccess<<"
                                    + "异常信息：" + e.getMessage());
                            CustomToast.showToast(context, "系统出错");
                        } finally {
                            // Closes the dialog on every outcome of onSuccess; onFailure closes it
                            // on its own.
                            waitDialog.dismiss();
                        }

                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        waitDialog.dismiss();
                        Logger.E(TAG,
                                "verificationEmail<<onFailure"
                                        + error.getMessage());
                        CustomToast.showToast(context, "网络异常");
                    }
                });

    }

}
