/*
 * Works out a security score for the account and shows how much each item adds. setdata runs on
 * every onResume with the account from sysApplication. Active emergency help and bodyguard add 30
 * each, profile data adds perfPoints when perfectNum is nonzero, and a phone and an email add 10
 * each. Each unfinished item keeps a visible button that opens its setup screen, but only while
 * NetStateUtil reports a connection. Example: SOS active, phone set, 40% profile worth 12 points
 * gives 30 + 10 + 12 = 52, shown as text and as the seek bar's progress.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.NetStateUtil;

/**
 * 安全积分
 */
public class PersonalSecurityDegreeActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "PersonSafeDegresActivity";
    /**
     * Typed as this activity, so it serves both as a Context and as the target for the intents and
     * dialogs below.
     */
    private PersonalSecurityDegreeActivity context;
    private Button btnSos;
    private Button btnPerson;
    private Button btnPersonData;
    private Button btnPhone;
    private Button btnEmail;
    private TextView tvSos;
    private TextView tvPerson;
    private TextView tvPersonData;
    private TextView tvPhone;
    private TextView tvEmail;
    private TextView tvSosPoint;
    private TextView tvPersonPoint;
    private TextView tvPersonDataPoint;
    private TextView tvPhonePoint;
    private TextView tvEmailPoint;
    private SeekBar seekBar;
    private Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_security_degree);
        // Any exception from the header or view setup is logged rather than thrown.
        try {
            context = this;
            initTopButton(R.string.activity_personal_safe_degree_title, R.drawable.left_back, 0);
            initView();
        } catch (Exception e) {
            Logger.E(TAG, TAG + "<<onCreate<<异常信息：" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setdata();
    }

    private void setdata() {
        // Running total of the points shown for each item; it becomes the text and the seek bar
        // progress at the end.
        int count = 0;
        account = sysApplication.getAccount();
        // Only a flag of exactly 1 counts as activated; any other value shows 0 points and keeps
        // the button visible.
        if (account.getIsActivityEmergencyHelp() == 1) {
            // INVISIBLE hides the button but keeps its space, so the row layout does not shift.
            btnSos.setVisibility(View.INVISIBLE);
            count += 30;
            tvSosPoint.setText("30分");
            tvSosPoint.setTextColor(getResources().getColor(R.color.font_red));
            tvSos.setText("已开通");
        } else {
            tvSosPoint.setText("0分");
            tvSosPoint.setTextColor(getResources().getColor(R.color.font_gray));
            tvSos.setText("未开通");
            btnSos.setVisibility(View.VISIBLE);
        }
        if (account.getIsActivityBodyguard() == 1) {
            btnPerson.setVisibility(View.INVISIBLE);
            count += 30;
            tvPersonPoint.setText("30分");
            tvPersonPoint.setTextColor(getResources().getColor(R.color.font_red));
            tvPerson.setText("已开通");
        } else {
            btnPerson.setVisibility(View.VISIBLE);
            tvPersonPoint.setText("0分");
            tvPersonPoint.setTextColor(getResources().getColor(R.color.font_gray));
            tvPerson.setText("未开通");
        }
        int perfectNum = account.getPerfectNum();
        // When perfectNum is 0 the row shows 0 points and perfPoints is not added, whatever it
        // holds.
        if (perfectNum != 0) {
            count += account.getPerfPoints();
            tvPersonData.setText("完善度" + perfectNum + "%");
            tvPersonDataPoint.setText(account.getPerfPoints() + "分");
            tvPersonDataPoint.setTextColor(getResources().getColor(R.color.font_red));
        } else {
            tvPersonData.setText("完善度0%");
            tvPersonDataPoint.setText("0分");
            tvPersonDataPoint.setTextColor(getResources().getColor(R.color.font_gray));
        }

        // The button is hidden only at exactly 100 percent, and nothing in this method makes it
        // visible again.
        if (account.getPerfectNum() == 100) {
            btnPersonData.setVisibility(View.INVISIBLE);
        }
        // TextUtils.isEmpty treats both null and "" as not filled in.
        if (TextUtils.isEmpty(account.getPhone())) {
            btnPhone.setVisibility(View.VISIBLE);
            tvPhonePoint.setText("0分");
            tvPhonePoint.setTextColor(getResources().getColor(
                    R.color.font_gray));
            tvPhone.setText("未填写");

        } else {
            count += 10;
            btnPhone.setVisibility(View.INVISIBLE);
            tvPhonePoint.setText("10分");
            tvPhonePoint.setTextColor(getResources().getColor(
                    R.color.font_red));
            tvPhone.setText("已填写");
        }
        if (TextUtils.isEmpty(account.getEmail())) {
            btnEmail.setVisibility(View.VISIBLE);
            tvEmailPoint.setText("0分");
            tvEmailPoint.setTextColor(getResources().getColor(
                    R.color.font_gray));
            tvEmail.setText("未填写");

        } else {
            count += 10;
            btnEmail.setVisibility(View.INVISIBLE);
            tvEmailPoint.setText("10分");
            tvEmailPoint.setTextColor(getResources().getColor(
                    R.color.font_red));
            tvEmail.setText("已填写");
        }
        // The seek bar takes the raw total as progress, so its scale comes from the max set in the
        // layout.
        TextView tvTotal = (TextView) findViewById(R.id.tv_total);
        tvTotal.setText(count + "分");
        seekBar.setProgress(count);
    }

    private void initView() {
        btnSos = (Button) findViewById(R.id.security_btn_sos);
        btnPerson = (Button) findViewById(R.id.security_btn_person);
        btnPersonData = (Button) findViewById(R.id.security_btn_person_data);
        btnPhone = (Button) findViewById(R.id.security_btn_phone);
        btnEmail = (Button) findViewById(R.id.security_btn_email);
        btnSos.setOnClickListener(this);
        btnPerson.setOnClickListener(this);
        btnPhone.setOnClickListener(this);
        btnEmail.setOnClickListener(this);
        btnPersonData.setOnClickListener(this);

        tvSos = (TextView) findViewById(R.id.security_tv_sos);
        tvPerson = (TextView) findViewById(R.id.security_tv_person);
        tvPersonData = (TextView) findViewById(R.id.security_tv_person_data);
        tvPhone = (TextView) findViewById(R.id.security_tv_phone);
        tvEmail = (TextView) findViewById(R.id.security_tv_email);

        tvSosPoint = (TextView) findViewById(R.id.security_tv_sos_point);
        tvPersonPoint = (TextView) findViewById(R.id.security_tv_person_point);
        tvPersonDataPoint = (TextView) findViewById(R.id.security_tv_person_data_point);
        tvPhonePoint = (TextView) findViewById(R.id.security_tv_phone_point);
        tvEmailPoint = (TextView) findViewById(R.id.security_tv_email_point);
        seekBar = (SeekBar) findViewById(R.id.security_seekBar);
    }

    @Override
    public void onClick(View v) {
        // A connection type of 0 is treated as offline, and then every button only shows a toast.
        if (NetStateUtil.getNetType(context).getConnType() == 0) {
            CustomToast.showToast(context, "请先开启网络!");
        } else {
            Intent intent;
            switch (v.getId()) {
                case R.id.security_btn_sos:
                    intent = new Intent(context, GuardAndSOSGuideActivity.class);
                    // The guide screen gets type 1 for emergency help here and type 2 for
                    // bodyguard below.
                    intent.putExtra("type", 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.security_btn_person:
                    intent = new Intent(context, GuardAndSOSGuideActivity.class);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.security_btn_person_data:
                    intent = new Intent(context, BasicDataActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    break;
                case R.id.security_btn_phone:
                    // The phone and email screens open without the slide animation the other
                    // buttons use.
                    intent = new Intent(context, VerificaPhoneActivity.class);
                    startActivity(intent);
                    break;
                case R.id.security_btn_email:
                    intent = new Intent(context, VerificalEmailActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 弹出需先绑定房子的提示框
     */
    private void showBindHouseDialog() {
        // The dialog goes into the inherited customDialog field, which both button handlers use to
        // dismiss it. The positive button then opens the house list; the negative one only closes
        // the dialog.
        customDialog = new CustomDialog(
                context);
        customDialog.setTitle("温馨提示");
        customDialog.setMessage("激活该功能必须先绑定房子！");
        customDialog.setPositiveButton("去绑定",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                        Intent intent = new Intent(context, HouseListActivity.class);
                        startActivity(intent);
                    }
                });
        customDialog.setNegativeButton("取消",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });
        customDialog.show();
    }

}
