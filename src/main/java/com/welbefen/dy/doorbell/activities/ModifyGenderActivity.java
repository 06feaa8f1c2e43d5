/*
 * Lets the user choose male (value 1) or female (value 2), and either hands the choice back to the
 * calling screen or saves it to the server. When the BasicDataActivity.TAG extra is true, the
 * choice starts at 1 and the save button returns it through setResult. Otherwise it starts from
 * the stored account value, creates its own wait dialog, and posts a modify request with type 2.
 * The local Account is updated and the screen closed only when the server replies with result 0.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.WaitDialog;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ModifyGenderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The key under which the chosen value is returned in the result Intent.
     */
    public static String SEX = "sex"; // 性别
    private String TAG = "SexModifyActivity";
    private ImageView ivMale, ivRemale;
    /**
     * 1 means male and 2 means female; a stored 0 is shown as female and sent as 2.
     */
    private int value = 1; // 默认值
    private Context context;
    private Account account;
    /**
     * This flag decides whether saving returns a result or calls the server.
     */
    private boolean isFromBasicData = false; // 是否从BasicDataActivity进入的

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_gender);
        isFromBasicData = getIntent().getBooleanExtra(BasicDataActivity.TAG, false);
        context = this;
        initTopButton(R.string.activity_gander, R.drawable.left_back, R.string.save);
        if (!isFromBasicData) {
            account = sysApplication.getAccount();
            // The wait dialog is created only in this branch because submitData, which uses it,
            // runs only here.
            waitDialog = new WaitDialog(this, 100, 100,
                    R.layout.wait_dialog, R.style.wait_dialog);
            // Any stored value other than 1 shows the female tick in initView.
            value = account.getSex(); // 默认是账户数据中获取的值
        } else {
            value = 1;
        }
        initView();
    }

    private void initView() {
        ivMale = (ImageView) findViewById(R.id.iv_male);
        ivRemale = (ImageView) findViewById(R.id.iv_remale);
        LinearLayout maleLayout = (LinearLayout) findViewById(R.id.layout_male);
        LinearLayout remaleLayout = (LinearLayout) findViewById(R.id.layout_remale);

        // For example, a stored sex of 0 ticks the female row.
        if (value == 1) {
            ivMale.setBackgroundResource(R.drawable.tick_icon);
            ivRemale.setBackgroundResource(0);
        } else {
            ivRemale.setBackgroundResource(R.drawable.tick_icon);
            ivMale.setBackgroundResource(0);
        }
        maleLayout.setOnClickListener(this);
        remaleLayout.setOnClickListener(this);
        // btn_right is the save button set up by initTopButton.
        btn_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_male:
                // Tapping the row that is already selected changes nothing.
                if (value != 1) {
                    value = 1;
                    ivMale.setBackgroundResource(R.drawable.tick_icon);
                    ivRemale.setBackgroundResource(0);
                }
                break;
            case R.id.layout_remale:
                if (value != 2) {
                    value = 2;
                    ivMale.setBackgroundResource(0);
                    ivRemale.setBackgroundResource(R.drawable.tick_icon);
                }
                break;
            case R.id.rightBtn:
                if (isFromBasicData) {
                    // The caller receives the value under the SEX key; nothing is saved to the
                    // server in this mode.
                    Intent data = new Intent();
                    data.putExtra(SEX, value);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    submitData();
                }
                break;
        }
    }

    private void submitData() {
        waitDialog.show("正在保存");
        RequestParams params = new RequestParams();
        params.put("access_token", sysApplication.getAccount().getToken());
        params.put("accountId", "" + sysApplication.getAccount().getId());
        params.put("type", "2");
        // A stored 0 is sent as 2, which matches how initView displays it.
        if (value == 0) {
            value = 2;
        }

        params.put("fieldValue", "" + value);
        sysApplication.getHttpClient().post(urlCommand.POST_ACCOUNT_MODIFY,
                params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            int result = jsonObject.getInt("result");
                            if (result == 0) {
                                // Only the local Account is changed after a confirmed save; a
                                // non-zero result leaves the screen open without any message.
                                account.setSex(value);
                                finish();
                            }
                        } catch (Exception e) {
                            Logger.E(TAG, "submitData<<JSONException<<" + e.getMessage());
                            // Malformed responses show a generic error and leave the account
                            // unchanged.
                            CustomToast.showToast(context, "系统出错");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        Logger.E(TAG, "submitData<<onFailure<<" + error.getMessage());
                        CustomToast.showToast(context, "网络异常");
                    }

                    @Override
                    protected void sendFinishMessage() {
                        super.sendFinishMessage();
                        // The dialog is dismissed when the request finishes, whether it succeeded
                        // or failed.
                        waitDialog.dismiss();
                    }
                });
    }

}
