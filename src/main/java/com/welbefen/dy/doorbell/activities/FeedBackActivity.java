/*
 * Collects feedback text, limited to 200 characters with a live counter, and posts it to the
 * server. Tapping the phone row splits the support-phone string on semicolons and offers the
 * numbers in a popup. Submitting first checks for fast repeat taps, then empty text, then the
 * network, and only then sends the request. The server's message is always shown, and a result of
 * 0 closes the screen.
 */
package com.welbefen.dy.doorbell.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.SelectPhonePopupWindow;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {
    private EditText etFeedbackContent;
    private TextView mTvPhone;
    private TextView tvCount;
    private Button btnSubmit;
    /**
     * Character limit for the feedback field; also the right-hand number of the counter, as in
     * "37/200".
     */
    private int num = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTopButton(R.string.activity_feedback, R.drawable.left_back, 0);
        initView(); //UI初始化
        setListener();
    }

    private void setListener() {
        findViewById(R.id.phone_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A value that is blank after trimming gives a toast instead of an empty popup.
                if (mTvPhone.getText().toString().trim().equals("")) {
                    CustomToast.showToast(FeedBackActivity.this, "暂无客服电话");
                } else {
                    // Every semicolon-separated part becomes a choice, so "a;b" gives two numbers.
                    List<String> phones = getPhonList(mTvPhone.getText().toString());
                    SelectPhonePopupWindow phonePopupWindow = new SelectPhonePopupWindow(FeedBackActivity.this, phones);
                    phonePopupWindow.showAtLocation((View) findViewById(R.id.feedbacklayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ItemClickUtils.isFastDoubleClick())
                    return; //躲避快速点击操作
                String content = etFeedbackContent.getText().toString();
                // Only truly empty text is rejected; text made of spaces still gets sent.
                if (!TextUtils.isEmpty(content)) {
                    if (NetStateUtil.getNetType(FeedBackActivity.this).getConnType() == 0) {
                        CustomToast.showToast(FeedBackActivity.this, "请先开启网络!");
                        return;
                    }
                    //提交反馈意见
                    feedBack();
                } else {
                    CustomToast.showToast(FeedBackActivity.this, "反馈意见不能为空！");
                }
            }
        });
        etFeedbackContent.addTextChangedListener(new TextWatcher() {
            // Holds the latest text reported by onTextChanged; afterTextChanged checks its length.
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = etFeedbackContent.getSelectionStart();
                selectionEnd = etFeedbackContent.getSelectionEnd();
                // Over the limit, the text from one before the cursor to the selection end is
                // deleted and written back into the field; setText fires this watcher again with
                // the shorter text.
                if (temp.length() > num) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionEnd;
                    etFeedbackContent.setText(s);
                    etFeedbackContent.setSelection(tempSelection);
                }
                // Runs on every change, so the counter always shows the current length against the
                // limit.
                tvCount.setText(temp.length() + "/" + num);
            }
        });
    }

    protected List<String> getPhonList(String string) {
        List<String> strList = new ArrayList<String>();
        // String.split drops trailing empty parts, so "123;456;" gives two entries, while a
        // leading ";" keeps an empty first entry.
        String[] str = string.split(";");
        for (String s : str) {
            strList.add(s);
        }
        return strList;
    }

    private void initView() {
        etFeedbackContent = (EditText) findViewById(R.id.feedback_ed);
        mTvPhone = (TextView) findViewById(R.id.tv_phone);
        tvCount = (TextView) findViewById(R.id.tv_count);
        btnSubmit = (Button) findViewById(R.id.submit_btn);
        // The phone row's behaviour depends on this string resource: a blank value gives the
        // toast, anything else gives the popup.
        mTvPhone.setText(getString(R.string.suppory_phone));
    }

    private void feedBack() {
        waitDialog.show();
        RequestParams params = new RequestParams();
        // Without a signed-in account, "1" is sent as the id.
        params.put("dyId", sysApplication.getAccount() == null ? "1" : sysApplication.getAccount().getAccount()); //登陆后使用
        // The product type is always sent as "4".
        params.put("productType", "4");
        params.put("content", etFeedbackContent.getText().toString());
        sysApplication.getHttpClient().post(urlCommand.POST_FEEDBACK, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    JSONObject response = new JSONObject(content);
                    // The server message is shown whatever the result; only a result of 0 closes
                    // the screen.
                    CustomToast.showToast(FeedBackActivity.this, response.getString("message"));
                    if (0 == response.getInt("result")) {
                        FeedBackActivity.this.finish();
                    }
                } catch (Exception e) {
                    Logger.E("FeedBackActivity", "feedBack<<onSuccess<<Exception<<", e);
                    CustomToast.showToast(FeedBackActivity.this, "提交失败！");
                } finally {
                    // Dismissing in finally closes the wait dialog on both the success path and
                    // the parse-error path.
                    waitDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Network failure keeps the typed text, so the user can try again.
                CustomToast.showToast(FeedBackActivity.this, "提交失败！");
                super.onFailure(error, content);
                waitDialog.dismiss();
            }
        });
    }

}
