package com.welbefen.dy.doorbell.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.util.ItemClickUtils;

/**
 * 我的防卫：一键求助/个人保镖的求助记录、余额和账单入口
 */
public class PersonGuardActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_guard);
        initTopButton(R.string.activity_person_guard_title, R.drawable.left_back, 0);
        findViewById(R.id.ly_help_history).setOnClickListener(this);
        findViewById(R.id.ly_fee_cost).setOnClickListener(this);
        findViewById(R.id.ly_bill_info).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (ItemClickUtils.isFastDoubleClick())
            return;
        Intent intent = null;
        switch (v.getId()) {
            case R.id.ly_help_history:
                intent = new Intent(this, SeekHelpRecoderActivity.class);
                break;
            case R.id.ly_fee_cost:
                intent = new Intent(this, FeeCostActivity.class);
                break;
            case R.id.ly_bill_info:
                intent = new Intent(this, BillInfoActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }
}
