package com.welbefen.dy.doorbell.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.wheelview.TosAdapterView;
import com.welbefen.dy.doorbell.activities.customview.wheelview.TosGallery;
import com.welbefen.dy.doorbell.activities.customview.wheelview.WheelTextView;
import com.welbefen.dy.doorbell.activities.customview.wheelview.WheelView;
import com.welbefen.dy.doorbell.util.DensityUtil;
import com.welbefen.dy.doorbell.util.Logger;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邻里互助接单时间设置：全天、白天(8:00-18:00)或自定义时段。
 * 选择存入 {dyId}_forhelp_timetype / _stime / _etime，SiteForHelpActivity 在 onResume 中读取。
 */
public class SiteTimeActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "SiteTimeActivity";
    private static final int TIME_TYPE_ALL_DAY = 0;
    private static final int TIME_TYPE_DURING_DAY = 1;
    private static final int TIME_TYPE_CUSTOM = 2;

    private SharedPreferences preferences;
    private String timeTypeKey;
    private String startTimeKey;
    private String endTimeKey;

    private CheckBox[] cbTimeTypes;
    private View layoutCustomTime;
    private TextView tvStartTime;
    private TextView tvEndTime;

    private String[] hours = new String[24];
    private int timeType;
    private String startTime;
    private String endTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_time);
        initTopButton(R.string.activity_site_time, R.drawable.left_back, R.string.save);

        preferences = sysApplication.getSharedPreferences();
        String account = sysApplication.getAccount().getAccount();
        timeTypeKey = account + "_forhelp_timetype";
        startTimeKey = account + "_forhelp_stime";
        endTimeKey = account + "_forhelp_etime";
        timeType = preferences.getInt(timeTypeKey, TIME_TYPE_ALL_DAY);
        startTime = preferences.getString(startTimeKey, "08:00");
        endTime = preferences.getString(endTimeKey, "22:00");
        for (int i = 0; i < hours.length; i++) {
            hours[i] = String.format("%02d:00", i);
        }
        initView();
        setTimeType(timeType);
    }

    private void initView() {
        cbTimeTypes = new CheckBox[]{(CheckBox) findViewById(R.id.cb_time_all_day_switch),
                (CheckBox) findViewById(R.id.cb_time_during_day_switch),
                (CheckBox) findViewById(R.id.cb_time_custom_switch)};
        layoutCustomTime = findViewById(R.id.layout_custom_time_site);
        tvStartTime = (TextView) findViewById(R.id.tv_custom_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_custom_end_time);
        tvStartTime.setText(startTime);
        tvEndTime.setText(endTime);
        findViewById(R.id.layout_time_all_day).setOnClickListener(this);
        findViewById(R.id.layout_time_during_day).setOnClickListener(this);
        findViewById(R.id.layout_time_custom).setOnClickListener(this);
        btn_right.setOnClickListener(this);

        initWheel((WheelView) findViewById(R.id.wheel1), startTime, true);
        initWheel((WheelView) findViewById(R.id.wheel2), endTime, false);
    }

    private void initWheel(WheelView wheel, String time, final boolean isStart) {
        wheel.setScrollCycle(true);
        wheel.setAdapter(new HourAdapter());
        wheel.setSelectTextSize(20);
        wheel.setUnSelectTextSize(15);
        wheel.setUnselectedAlpha(0.5f);
        int position = 0;
        for (int i = 0; i < hours.length; i++) {
            if (hours[i].equals(time))
                position = i;
        }
        wheel.setSelection(position, true);
        wheel.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                if (isStart) {
                    startTime = hours[position];
                    tvStartTime.setText(startTime);
                } else {
                    endTime = hours[position];
                    tvEndTime.setText(endTime);
                }
            }

            @Override
            public void onNothingSelected(TosAdapterView<?> parent) {
            }
        });
    }

    private void setTimeType(int type) {
        timeType = type;
        for (int i = 0; i < cbTimeTypes.length; i++) {
            cbTimeTypes[i].setChecked(i == type);
        }
        layoutCustomTime.setVisibility(type == TIME_TYPE_CUSTOM ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_time_all_day:
                setTimeType(TIME_TYPE_ALL_DAY);
                break;
            case R.id.layout_time_during_day:
                setTimeType(TIME_TYPE_DURING_DAY);
                break;
            case R.id.layout_time_custom:
                setTimeType(TIME_TYPE_CUSTOM);
                break;
            case R.id.rightBtn:
                saveTime();
                break;
        }
    }

    /**
     * 保存到本地后提交服务器，成功后返回设置页
     */
    private void saveTime() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(timeTypeKey, timeType);
        String start = "00:00", end = "24:00";
        if (timeType == TIME_TYPE_DURING_DAY) {
            start = "08:00";
            end = "18:00";
        } else if (timeType == TIME_TYPE_CUSTOM) {
            start = startTime;
            end = endTime;
            editor.putString(startTimeKey, startTime);
            editor.putString(endTimeKey, endTime);
        }
        editor.commit();

        RequestParams params = new RequestParams();
        params.put("access_token", sysApplication.getAccount().getToken());
        params.put("dyId", sysApplication.getAccount().getAccount());
        params.put("timeType", "" + timeType);
        params.put("startTime", start);
        params.put("endTime", end);
        waitDialog.show();
        sysApplication.getHttpClient().post(urlCommand.POST_SAVE_ACCEPT_SOS_TIME, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                waitDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(content);
                    if (object.getInt("result") == 0) {
                        CustomToast.showToast(SiteTimeActivity.this, "保存成功");
                        finish();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    } else {
                        CustomToast.showToast(SiteTimeActivity.this, object.getString("message"));
                    }
                } catch (JSONException e) {
                    CustomToast.showToast(SiteTimeActivity.this, "系统出错");
                    Logger.E(TAG, "saveTime<<onSuccess<<JSONException<<" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                waitDialog.dismiss();
                Logger.E(TAG, "saveTime<<onFailure<<" + error.getMessage());
                CustomToast.showToast(SiteTimeActivity.this, "网络异常");
            }
        });
    }

    private class HourAdapter extends BaseAdapter {
        private int mHeight = DensityUtil.dip2px(SiteTimeActivity.this, 50);

        @Override
        public int getCount() {
            return hours.length;
        }

        @Override
        public View getItem(int position) {
            return getView(position, null, null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new WheelTextView(SiteTimeActivity.this);
                convertView.setLayoutParams(new TosGallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
                ((WheelTextView) convertView).setGravity(Gravity.CENTER);
            }
            WheelTextView text = (WheelTextView) convertView;
            text.setText(hours[position]);
            text.setTextSize(20);
            text.setTextColor(getResources().getColor(R.color.font_black));
            return convertView;
        }
    }
}
