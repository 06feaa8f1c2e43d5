/*
 * Shows the logged-in account's profile page: photo, name, score and a security score summed from
 * account fields, plus links to other screens and a sign-in button. onCreate binds the views once
 * and registers a broadcast receiver. onResume re-reads the account from sysApplication on every
 * return and resets the two red markers from newMsgMap entries 4 and 2; the receiver can also turn
 * those markers on while the page is alive. All taps go through one onClick, which ignores rapid
 * double taps and puts most items behind a login check. Sign-in posts through SignOrShareUtil, and
 * on result 0 it updates the cached account's score and sign flag in place.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.LoadImageUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.SignOrShareUtil;
import com.welbefen.dy.doorbell.util.TextUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MyselfActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Cached account. fillView reloads it on every resume, and it is null when nobody is logged
     * in.
     */
    private Account account;

    private ImageView ivUserPhoto;
    private TextView tvUserName;
    private TextView tvIntegral;
    private TextView tvMySecurityDegree;

    /**
     * Created in registerMessageReceiver and unregistered in onDestroy, so it stays registered for
     * the activity's whole life, not only while the page is visible.
     */
    MessageReceiver mMessageReceiver;

    /**
     * Unread markers. red1 follows newMsgMap entry 2 and red2 follows entry 4, both in onResume
     * and in MessageReceiver.
     */
    private ImageView red1,red2;

    private Context context;

    private String TAG = "MySelfActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home_page);
        context=this;
        account=sysApplication.getAccount();
        initUi();
        // Registered after initUi because onReceive reads and changes red1 and red2, which must
        // already be bound.
        registerMessageReceiver();
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Priority 1000 places this receiver early among receivers of an ordered broadcast with
        // the same action.
        filter.setPriority(1000);
        filter.addAction("receive_new_msg");
        registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so account changes made while the page was hidden show when the
        // user returns.
        fillView();
        // A marker shows only if its entry exists and holds at least one item; a missing or empty
        // entry hides it. The same rule applies to entry 2 and red1 below.
        if (sysApplication.newMsgMap.get(4) !=null) {
            if (sysApplication.newMsgMap.get(4).size()> 0) {
                red2.setVisibility(View.VISIBLE);
            }else {
                red2.setVisibility(View.GONE);
            }
        }else {
            red2.setVisibility(View.GONE);
        }
        if (sysApplication.newMsgMap.get(2) != null) {
            if (sysApplication.newMsgMap.get(2).size() > 0) {
                red1.setVisibility(View.VISIBLE);
            }else {
                red1.setVisibility(View.GONE);
            }
        }else {
            red1.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, which always assigns mMessageReceiver before
        // this can run.
        unregisterReceiver(mMessageReceiver);
    }

    private void fillView(){
        account=sysApplication.getAccount();
        // Logged-out state: placeholder texts and photo, no right-button label, and the right
        // button's listener is removed so sign-in cannot start without an account.
        if (account==null){
            tvUserName.setText("未登录");
            tvIntegral.setText("0");
            tvMySecurityDegree.setText("0分");
            ivUserPhoto.setImageResource(R.drawable.defalut_user_photo);
            initTopButton(R.string.myself, R.drawable.left_back, 0);
            btn_right.setOnClickListener(null);
        }else {
            // With the sign flag at 1 the button gets the signed label and no listener is attached
            // here. Otherwise this activity becomes its listener, which routes taps to signIn.
            if(account.getIsSign()==1) {
                initTopButton(R.string.myself, R.drawable.left_back, R.string.signed);
            }else{
                initTopButton(R.string.myself, R.drawable.left_back, R.string.sign_in);
                btn_right.setOnClickListener(this);
            }
            LoadImageUtil.downCPicFromNetWork(context, ivUserPhoto, 0, account.getImagePath());
            // With no nickname only the account id shows, in parentheses; otherwise the nickname
            // comes first, followed by the id in parentheses.
            if(account.getNickName()==null) {
                tvUserName.setText("(" + account.getAccount() + ")");
            }else{
                tvUserName.setText(account.getNickName()+"("+account.getAccount()+")");
            }
            tvIntegral.setText("积分" + account.getScore());
            // Security score: 30 each for the two activity flags, perfPoints when perfectNum is
            // nonzero, and 10 each for a non-empty phone and email. Example: bodyguard on, help
            // off, perfectNum 2 with perfPoints 15, phone set and no email gives 30 + 15 + 10 =
            // 55.
            int mydegree = 0;
            if (account.getIsActivityBodyguard() == 1) {
                mydegree += 30;
            }
            if (account.getIsActivityEmergencyHelp() == 1) {
                mydegree += 30;
            }
            if (account.getPerfectNum() != 0) {
                mydegree += account.getPerfPoints();
            }
            if (!TextUtils.isEmpty(account.getPhone())) {
                mydegree += 10;
            }
            if (!TextUtils.isEmpty(account.getEmail())) {
                mydegree += 10;
            }
            tvMySecurityDegree.setText(mydegree + "分");
        }
    }

    private void initUi(){
        ivUserPhoto=(ImageView)findViewById(R.id.iv_user_photo);
        tvUserName=(TextView)findViewById(R.id.tv_user_name);
        tvIntegral=(TextView)findViewById(R.id.tv_integral);
        tvMySecurityDegree=(TextView)findViewById(R.id.tv_my_security_degree);
        red1=(ImageView)findViewById(R.id.red1);
        red2=(ImageView)findViewById(R.id.red2);
        // Opens the photo viewer only when an account is logged in. The URL comes from the account
        // field as fillView last refreshed it.
        ivUserPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sysApplication.getAccount() != null) {
                    Intent intentimage = new Intent(MyselfActivity.this, ImageViewActivity.class);
                    intentimage.putExtra("imgUrl", account.getImagePath());
                    startActivity(intentimage);
                }
            }
        });
        Button integralLinkBtn=(Button)findViewById(R.id.btn_integral_link);
        String tagIntegal= getResources().getString(R.string.integal_des_link);
        SpannableString spintegral=TextUtil.getTextSlideLine(tagIntegal);
        integralLinkBtn.setText(spintegral);
        // Every view from here down shares this activity as its listener, so onClick dispatches on
        // the view id.
        integralLinkBtn.setOnClickListener(this);
        findViewById(R.id.layout_set).setOnClickListener(this);
        findViewById(R.id.layout_user).setOnClickListener(this);
        findViewById(R.id.layout_my_doorbell_site).setOnClickListener(this);
        findViewById(R.id.layout_my_help_site).setOnClickListener(this);
        findViewById(R.id.layout_my_security_site).setOnClickListener(this);
        findViewById(R.id.layout_my_security_degree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A rapid second tap does nothing, so no screen opens twice.
        if(!ItemClickUtils.isFastDoubleClick()) {
            Intent intent;
            switch (v.getId()) {
                // In the code shown, the right top button gets this listener only from fillView,
                // and only for a logged-in account that has not signed in yet.
                case R.id.rightBtn://点击签到
                    signIn();  //签到
                    break;
                case R.id.layout_user://点击Item：个人信息
                    if (checkUserIsLoginShowDialog()) {
                        intent = new Intent(context, PersonalInfoActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    break;
                // The integral link and the settings item open without any login check.
                case R.id.btn_integral_link:
                    intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("type",2);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.layout_my_doorbell_site:
                    if (checkUserIsLoginShowDialog()) {
                        intent = new Intent(context, HouseListActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    break;
                case R.id.layout_my_help_site:
                    // The marker is hidden and entry 4 is removed even when the login check stops
                    // navigation, so the messages count as seen either way.
                    red2.setVisibility(View.GONE);
                    if (checkUserIsLoginShowDialog()) {
                        intent = new Intent(context, SiteForHelpActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    // Removing the entry, rather than emptying it, makes both onResume and
                    // MessageReceiver treat it as absent.
                    if ((sysApplication.newMsgMap.get(4) != null)) {
                        sysApplication.newMsgMap.remove(Integer.valueOf(4));
                    }
                    break;
                case R.id.layout_my_security_site://点击Item：我的防卫点
                    if (checkUserIsLoginShowDialog()) {
                        jumpToMySecurityInfo();
                    }
                    break;
                case R.id.layout_my_security_degree://点击Item：我的安全指数
                    if (checkUserIsLoginShowDialog()) {
                        intent = new Intent(context, PersonalSecurityDegreeActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    break;
                case R.id.layout_set:
                    intent = new Intent(context, SettingActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
            }
        }
    }

    /**
     * 点击Item：我的防卫点,跳到个人防卫点界面
     */
    private void jumpToMySecurityInfo() {
        Intent intent = new Intent(context, PersonGuardActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 用户每次签到加积分
     */
    private void signIn() {
        // The wait dialog is dismissed in sendFinishMessage, which runs after either onSuccess or
        // onFailure.
        waitDialog.show("正在签到");
        SignOrShareUtil.signOrShare(sysApplication, SignOrShareUtil.TYPE_SIGN, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    Logger.D(TAG, "signIn<<signOrShare<<<onSuccess<<content:" + content);
                    // Result 0 is success and carries a data object with the awarded score. Result
                    // 1 means the account already signed in that day. Any other value is shown as
                    // a failure.
                    switch (jsonObject.getInt("result")) {
                        case 0:
                            // The button is relabeled and disarmed here because fillView will not
                            // run again until the next resume.
                            btn_right.setText(R.string.signed);
                            btn_right.setOnClickListener(null);
                            integralAdd(jsonObject.getJSONObject("data"));
                            break;
                        case 1:
                            CustomToast.showToast(MyselfActivity.this, "一个自然日内只能签到一次");
                            break;

                        default:
                            CustomToast.showToast(MyselfActivity.this, "签到失败，请重新操作");
                            break;
                    }
                } catch (Exception e) {
                    CustomToast.showToast(context, "系统出错");
                    Logger.E(TAG, "signIn<<<SignOrShareUtil.signOrShare<<<onSuccess<<<Exception<<<" + e.getMessage());
                }
                super.onSuccess(statusCode, content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Logger.E(TAG, "signIn<<<SignOrShareUtil.signOrShare<<<onFailure<<<error:" + error.getMessage());
                CustomToast.showToast(MyselfActivity.this, "网络异常");
            }

            @Override
            protected void sendFinishMessage() {
                super.sendFinishMessage();
                waitDialog.dismiss();
            }
        });
    }

    /**
     * 积分增加
     *
     * @param jobject 积分增加记录
     */
    private void integralAdd(JSONObject jobject) throws JSONException {
        // The cached score changes only for a positive score; e.g. 120 plus a 5-point award
        // becomes 125. The sign flag is set to 1 for any successful sign-in.
        int score = jobject.getInt("score");
        if (score> 0) {
            CustomToast.showPlusBonusToast(MyselfActivity.this, score);
            account.setScore(account.getScore() + score);
            tvIntegral.setText("积分" + account.getScore());
        }
        account.setIsSign(1);
    }

    /**
     * 亲情号码，防卫点初始化弹框点击事件监听
     */
    private View.OnClickListener itemsOnClickListener = new View.OnClickListener() {

        // Both buttons open GuardAndSOSGuideActivity and differ only in the type extra, 1 or 2.
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.custom_dialog_btn1://亲情号码
                    intent = new Intent(context, GuardAndSOSGuideActivity.class);
                    intent.putExtra("type", 1);

                    startActivity(intent);
                    break;
                case R.id.custom_dialog_btn2://初始化防卫点
                    intent = new Intent(context, GuardAndSOSGuideActivity.class);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                    break;
            }
        }
    };

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only turns markers on, never off. Unlike onResume, it checks only that the entry
            // exists, not that it holds any items.
            if ("receive_new_msg".equals(intent.getAction())) {
                if (red2.getVisibility() == View.GONE) {
                    if (sysApplication.newMsgMap.get(4) != null) {
                        red2.setVisibility(View.VISIBLE);
                    }
                }
                if (red1.getVisibility() == View.GONE) {
                    if (sysApplication.newMsgMap.get(2) != null) {
                        red1.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
