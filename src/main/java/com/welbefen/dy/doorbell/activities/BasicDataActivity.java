/*
 * Shows and edits a user's personal safety profile: name, phone, sex, birth date, blood type, home
 * region and address, an emergency contact, and hospital and doctor. On creation the views are
 * bound and the stored profile is fetched over HTTP, parsed with Gson into the shared BaseInfo,
 * and copied into the views by setData. Pop-up pickers fill sex, blood type, birth date and
 * region, and keep the chosen City objects and completeness flags in fields. Saving runs four
 * validators in order, each copying its checked values into the same BaseInfo. Only when all of
 * them pass is the profile posted and the cached Account updated.
 */
package com.welbefen.dy.doorbell.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.CustomToast;
import com.welbefen.dy.doorbell.activities.customview.SelectBloodTypeOrSexPopWindow;
import com.welbefen.dy.doorbell.activities.customview.SelectCityPopWindow;
import com.welbefen.dy.doorbell.activities.customview.SelectDatePopWindow;
import com.welbefen.dy.doorbell.dao.CityDao;
import com.welbefen.dy.doorbell.dao.impl.CityDaoImpl;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.BaseInfo;
import com.welbefen.dy.doorbell.modle.City;
import com.welbefen.dy.doorbell.util.ItemClickUtils;
import com.welbefen.dy.doorbell.util.Logger;
import com.welbefen.dy.doorbell.util.MobileCheckUtil;
import com.welbefen.dy.doorbell.util.NetStateUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Activity that is also the click listener for every picker row, the phone row and the save
 * button; one BaseInfo instance holds the profile through loading, validating and saving.
 */
public class BasicDataActivity extends BaseActivity implements View.OnClickListener {

    public static String TAG = "BasicDataActivity";
    /**
     * Self reference so anonymous callbacks can use the activity as a context and write its
     * fields, as in context.hasSelectCity.
     */
    private BasicDataActivity context = this;
    private SelectCityPopWindow cityPopWindow;
    private SelectDatePopWindow datePopWindow;
    private SelectBloodTypeOrSexPopWindow bloodSexWindow;
    private TextView tvBirthDate;
    private TextView tvAd;
    private TextView tvSex;
    private EditText etName;
    private EditText etAdDetail;
    private TextView etPhone;

    private TextView tvBloodType;
    private EditText etContactName;
    private EditText etContactPhone;
    private EditText etContactRelative;
    private EditText etHospital;
    private EditText etDoctor;
    /**
     * Profile model shared by the load, the validators and the save; it is replaced by the
     * server's copy after a successful query or save, and set to null only in onDestroy.
     */
    private BaseInfo baseInfo = new BaseInfo();

    /**
     * Sex codes are stored in BaseInfo as the strings "1" and "2"; setData compares them as text
     * and checkRequiredInfo writes them back.
     */
    private int GENDER_MAN = 1;
    private int GENDER_WOMAN = 2;
    /**
     * Overlay shown while a picker is open and hidden from each picker's selection callback.
     */
    private View popDim;
    /**
     * Current province, city and district choice, loaded from the local city table in setData or
     * set by the region picker; checkOtherInfo reads their ids.
     */
    private City provinceCity;
    private City cityCity;
    private City areaCity;
    /**
     * Both flags start true, so a profile loaded from the server, which never passes through the
     * picker, counts as complete; only the region picker's callback can set them false.
     */
    private boolean hasSelectCity = true;  //标识是否选择完市级区域
    private boolean hasSelectArea = true; //标识是否选择完县级区域
    private View llPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_data);
        initTopButton(R.string.activity_basic_data_info_title, R.drawable.left_back, R.string.save);
        // A failure while binding views or starting the query is only logged, leaving the screen
        // as laid out.
        try {
            initView();
            queryBaseInfo();
        } catch (Exception e) {
            Logger.E(TAG, TAG + "exception:" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so a phone number that reached the account while another screen
        // was open, such as the one opened from the phone row, is shown on return; once filled,
        // the phone row stops taking clicks.
        String phoneStr = sysApplication.getAccount().getPhone();
        if (TextUtils.isEmpty(etPhone.getText()) && !TextUtils.isEmpty(phoneStr)) {
            etPhone.setText(phoneStr);
            llPhone.setClickable(false);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The pickers are dismissed before the activity goes so none of their pop-up windows stays
        // showing; the profile and city references are dropped too.
        baseInfo = null;
        if (cityPopWindow != null) {
            cityPopWindow.dismiss();
            cityPopWindow = null;
        }
        if (datePopWindow != null) {
            datePopWindow.dismiss();
            datePopWindow = null;
        }
        if (bloodSexWindow != null) {
            bloodSexWindow.dismiss();
            bloodSexWindow = null;
        }
        provinceCity = null;
        cityCity = null;
        areaCity = null;
        super.onDestroy();
    }


    /**
     * 查询个人安保信息
     */
    private void queryBaseInfo() {
        // The wait dialog is closed in the handler's sendFinishMessage override rather than in
        // onSuccess or onFailure.
        waitDialog.show();
        // The token is set as a header on the shared client, so it stays on later requests made
        // through that client; the URL template takes the account id via String.format.
        sysApplication.getHttpClient().addHeader("access_token", sysApplication.getAccount().getToken());
        String url = urlCommand.GET_PERSON_GUARD_INFO_BASE_DATA_SHOW;
        sysApplication.getHttpClient().get(String.format(url, sysApplication.getAccount().getAccount()),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        try {
                            JSONObject object = new JSONObject(content);
                            Logger.D(TAG, "queryBaseInfo<<onSuccess<<content<<" + content);
                            // Result 0 carries the profile in data; -1 and 1 carry a message shown
                            // as a toast; any other code leaves the screen unchanged.
                            if (object.getInt("result") == 0) {
                                // A missing data key yields null, Gson then returns null, and
                                // setData replaces it with an empty BaseInfo so the form stays
                                // blank.
                                String data = object.optString("data", null);
                                baseInfo = (BaseInfo) new Gson().fromJson(data, new TypeToken<BaseInfo>() {
                                }.getType());
                                setData();
                            } else if (object.getInt("result") == -1) {
                                CustomToast.showToast(context, object.getString("message"));
                                Logger.E(TAG, "queryBaseInfo<<onSuccess<<message<<" + object.getString("message"));
                            } else if (object.getInt("result") == 1) {
                                CustomToast.showToast(context, object.getString("message"));
                                Logger.E(TAG, "queryBaseInfo<<onSuccess<<message<<" + object.getString("message"));
                            }
                        } catch (Exception e) {
                            // Unparseable JSON and an exception inside setData both end here and
                            // offer a reload.
                            Logger.E(TAG, TAG + "<<queryBaseInfo<<onSuccess<<JSONException："
                                    + e.getLocalizedMessage());
                            showErrorDialog();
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
                        showErrorDialog();
                        Logger.E(TAG, "queryBaseInfo<<onFailure" + error.getMessage());
                    }
                });
    }

    /**
     * Offers a retry: the positive button closes the dialog and calls queryBaseInfo again, and the
     * negative one closes the activity. A new dialog is built on each call and replaces the
     * inherited customDialog reference.
     */
    private void showErrorDialog() {
        customDialog = new CustomDialog(context);
        customDialog.setTitle("温馨提示");
        customDialog.setMessage("个人安保信息加载失败，是否重新加载！");
        customDialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                queryBaseInfo();
            }
        });
        customDialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        customDialog.show();
    }

    /**
     * Only the clickable rows and the save button get this activity as listener; the text fields
     * keep their default editing.
     */
    private void initView() {
        findViewById(R.id.basic_data_ly_sex).setOnClickListener(this);
        findViewById(R.id.basic_data_ly_city).setOnClickListener(this);
        findViewById(R.id.basic_data_ly_date).setOnClickListener(this);
        findViewById(R.id.ly_bloodtype).setOnClickListener(this);
        // The phone is a plain TextView: it is filled from the profile or the account, never
        // typed, and its row opens phone verification while it is empty.
        etPhone = (TextView) findViewById(R.id.basic_data_phone);// 手机号
        llPhone = findViewById(R.id.ly_phone);
        llPhone.setOnClickListener(this);
        etAdDetail = (EditText) findViewById(R.id.basic_data_edit_address);//详细地址
        etName = (EditText) findViewById(R.id.basic_data_edit_name);//姓名
        tvBirthDate = (TextView) findViewById(R.id.basic_data_tv_date);//生日日期
        tvAd = (TextView) findViewById(R.id.basic_data_tv_city);//家庭地址（省市区）
        tvSex = (TextView) findViewById(R.id.basic_data_tv_sex);//性别
        tvBloodType = (TextView) findViewById(R.id.basic_data_tv_bloodtype);//血型
        etContactName = (EditText) findViewById(R.id.basic_data_edit_contact_name);//联系人姓名
        etContactPhone = (EditText) findViewById(R.id.basic_data_edit_contact_phone);//联系人手机号
        etContactRelative = (EditText) findViewById(R.id.basic_data_edit_contact_relative);//联系人关系
        etHospital = (EditText) findViewById(R.id.basic_data_edit_hospital);//医院
        etDoctor = (EditText) findViewById(R.id.basic_data_edit_doctor);//医生
        findViewById(R.id.rightBtn).setOnClickListener(this);
        popDim = findViewById(R.id.view_pop_dim);
    }


    //	---设置页面数据
    private void setData() {
        // A null profile, as when the response had no data, becomes an empty BaseInfo so the
        // validators always have an object to fill; the views keep their layout defaults.
        if (baseInfo == null) {
            baseInfo = new BaseInfo();
        } else {
            if (!TextUtils.isEmpty(baseInfo.getName()))
                etName.setText(baseInfo.getName());
            // The profile phone wins and the account phone is the fallback; any non-empty phone
            // locks the phone row.
            if (!TextUtils.isEmpty(baseInfo.getPhone())) {
                etPhone.setText(baseInfo.getPhone());
            } else {
                etPhone.setText(sysApplication.getAccount().getPhone());
            }
            if (!TextUtils.isEmpty(etPhone.getText()))
                llPhone.setClickable(false);
            // A sex code other than "1" or "2" leaves the sex view unchanged.
            if (String.valueOf(GENDER_MAN).equals(baseInfo.getSex())) {
                tvSex.setText(getString(R.string.gender_man));
            } else if (String.valueOf(GENDER_WOMAN).equals(baseInfo.getSex())) {
                tvSex.setText(getString(R.string.gender_woman));
            }

            if (!TextUtils.isEmpty(baseInfo.getBirth())) {
                // Birth is expected as year-month-day with dashes. For example, "1990-05-03" shows
                // as 1990年05月3日, because only the day goes through Integer.valueOf, which drops
                // its leading zero, while the month keeps its padding.
                String[] strs = baseInfo.getBirth().split("-");
                tvBirthDate.setText(strs[0] + "年" + strs[1] + "月" + Integer.valueOf(strs[2]) + "日");
            }
            if (!TextUtils.isEmpty(baseInfo.getBloodType())) {
                tvBloodType.setText(baseInfo.getBloodType());
            }

            // 城市、区显示
            CityDao cityDao = new CityDaoImpl(context);
            // Empty ids become "-1" so parseInt has a number to read; the names come from the
            // local city table.
            String proviceId = TextUtils.isEmpty(baseInfo.getProvinceId()) ? "-1" : baseInfo
                    .getProvinceId();
            String cityId = TextUtils.isEmpty(baseInfo.getCityId()) ? "-1" : baseInfo.getCityId();
            String s = TextUtils.isEmpty(baseInfo.getAreaId()) ? "-1" : baseInfo.getAreaId();

            provinceCity = cityDao.getCity(Integer.parseInt(proviceId));
            // City and district are looked up only when the province is found, and each name is
            // appended only when its lookup returns a City, so a province alone still shows.
            if (provinceCity != null) {
                cityCity = cityDao.getCity(Integer.parseInt(cityId));
                areaCity = cityDao.getCity(Integer.parseInt(s));

                StringBuffer temp = new StringBuffer(provinceCity.getName());
                if (cityCity != null)
                    temp.append(cityCity.getName());
                if (areaCity != null)
                    temp.append(areaCity.getName());
                tvAd.setText(temp);
            }

            // Contact phone and relation are filled only when a contact name exists, and the
            // doctor only when a hospital exists.
            if (!TextUtils.isEmpty(baseInfo.getAddress()))
                etAdDetail.setText(baseInfo.getAddress());
            if (!TextUtils.isEmpty(baseInfo.getEmergencyName())) {
                etContactName.setText(baseInfo.getEmergencyName());
                etContactPhone.setText(baseInfo.getEmergencyPhone());
                etContactRelative.setText(baseInfo.getEmergencyRelationship());
            }
            if (!TextUtils.isEmpty(baseInfo.getHospital())) {
                etHospital.setText(baseInfo.getHospital());
                etDoctor.setText(baseInfo.getDoctor());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any pop-up opens so it does not cover the picker.
        closeInputMethod();
        switch (v.getId()) {
            case R.id.basic_data_ly_sex:
                // Sex and blood type share one picker class. The int passed here (4), or for blood
                // type (3), comes back as type in the callback, which writes to the blood type
                // view for 3 and to the sex view otherwise.
                bloodSexWindow = new SelectBloodTypeOrSexPopWindow(context, tvSex, 4,
                        new SelectBloodTypeOrSexPopWindow.OnBloodSexSelectListener() {
                            @Override
                            public void onBloodSexSelect(String date, int type) {
                                if (type == 3) {
                                    tvBloodType.setText(date);

                                } else {
                                    tvSex.setText(date);
                                }
                                popDim.setVisibility(View.GONE);
                            }
                        });
                // The dim overlay goes up before the picker shows and is cleared in the callback.
                popDim.setVisibility(View.VISIBLE);
                bloodSexWindow.show();
                break;
            case R.id.basic_data_ly_date:
                datePopWindow = new SelectDatePopWindow(context, findViewById(R.id.basic_data_ly_date), new SelectDatePopWindow.OnDateSelectListener() {
                    @Override
                    public void onDateSelect(String date) {
                        tvBirthDate.setText(date);
                        popDim.setVisibility(View.GONE);
                    }
                });
                popDim.setVisibility(View.VISIBLE);
                datePopWindow.show();
                break;
            case R.id.ly_phone:
                // The phone can only be set through the verification screen, and only while it is
                // empty; onResume then reads it from the account.
                if (TextUtils.isEmpty(etPhone.getText()))
                    startActivity(new Intent(this, VerificaPhoneActivity.class));
                break;
            case R.id.ly_bloodtype:
                bloodSexWindow = new SelectBloodTypeOrSexPopWindow(context, tvBloodType, 3,
                        new SelectBloodTypeOrSexPopWindow.OnBloodSexSelectListener() {
                            @Override
                            public void onBloodSexSelect(String date, int type) {
                                if (type == 3) {
                                    tvBloodType.setText(date);

                                } else {
                                    tvSex.setText(date);
                                }
                                popDim.setVisibility(View.GONE);
                            }
                        });
                popDim.setVisibility(View.VISIBLE);
                bloodSexWindow.show();
                break;
            case R.id.basic_data_ly_city:
                cityPopWindow = new SelectCityPopWindow(context, findViewById(R.id.basic_data_ly_city), new SelectCityPopWindow.OnCitySelectListener() {
                    @Override
                    public void onCitySelect(City pCity, City cCity, City aCity, boolean hasSelectC, boolean hasSelectA) {
                        // A null province means nothing was chosen, so the previous selection and
                        // flags are kept and only the hint is reset. Otherwise the three cities
                        // and both flags replace the old ones, and the label is rebuilt from
                        // scratch with the province, city and district names joined with no
                        // separator.
                        if (pCity != null) {
                            provinceCity = pCity;
                            cityCity = cCity;
                            areaCity = aCity;
                            context.hasSelectCity = hasSelectC;
                            context.hasSelectArea = hasSelectA;

                            tvAd.setText("");
                            tvAd.append("" + pCity.getName());
                            if (cCity != null)
                                tvAd.append("" + cCity.getName());
                            if (aCity != null)
                                tvAd.append("" + aCity.getName());
                        } else {
                            tvAd.setHint(getString(R.string.basic_data_citiy_select_tv));
                        }

                        popDim.setVisibility(View.GONE);
                    }
                });
                popDim.setVisibility(View.VISIBLE);
                cityPopWindow.show();

                break;
            case R.id.rightBtn:
                // Double taps are dropped so one tap sends one save request.
                if (!ItemClickUtils.isFastDoubleClick()) {
                    // Connection type 0 is treated as no network, as the toast says.
                    int state = NetStateUtil.getNetType(context).getConnType();
                    if (state == 0) {
                        CustomToast.showToast(context, "请先开启网络!");
                        return;
                    }
                    // The && chain stops at the first failing check, which shows its own error.
                    // Checks that already passed have copied their values into baseInfo, and a
                    // later attempt overwrites them.
                    if (checkRequiredInfo()
                            && checkOtherInfo()
                            && checkContactInfo()
                            && checkHospitalInfo()) {
                        saveBaseInfo();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查必填信息是否正确
     */
    private boolean checkRequiredInfo() {

        // Name is required and may hold only Chinese characters in the range U+4E00 to U+9FA5, so
        // letters, digits or spaces fail.
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            etName.setError("姓名不能为空！");
            etName.requestFocus();
            return false;
        } else if (!MobileCheckUtil.checkStr(name, "^[\u4e00-\u9fa5]+$")) {
            etName.setError("姓名必须是中文！");
            etName.requestFocus();
            return false;
        }

        // Sex and birth date are required but come only from pickers, so only emptiness is
        // checked.
        if (TextUtils.isEmpty(tvSex.getText().toString().trim())) {
            CustomToast.showToast(context, "性别不能为空");
            return false;
        }


        if (TextUtils.isEmpty(tvBirthDate.getText().toString().trim())) {
            CustomToast.showToast(context, "出生日期不能为空");
            return false;
        }
        // 此处加入判断输入的日期是否合法
        String[] strs = tvBirthDate.getText().toString().trim().replaceAll("[^(0-9)]", "-").split("-");
        Calendar current = Calendar.getInstance();
        // Rejects only dates after today, comparing year, then month (Calendar.MONTH is
        // zero-based, hence the +1), then day within the current month. If today is month 6, day
        // 10 of the current year, then day 11 fails and day 10 passes.
        if (current.get(Calendar.YEAR) < Integer.valueOf(strs[0])) {
            CustomToast.showToast(context, "出生日期不合法！");
            return false;
        } else if (current.get(Calendar.YEAR) == Integer.valueOf(strs[0])) {
            if (current.get(Calendar.MONTH) + 1 < Integer.valueOf(strs[1])) {
                CustomToast.showToast(context, "出生日期不合法！");
                return false;
            } else if ((current.get(Calendar.MONTH) + 1 == Integer.valueOf(strs[1]))
                    && (current.get(Calendar.DAY_OF_MONTH) < Integer.valueOf(strs[2]))) {
                CustomToast.showToast(context, "出生日期不合法！");
                return false;
            }
        }

        baseInfo.setName(name);
        // Any sex text other than 女 is stored as the man code.
        int sex = tvSex.getText().toString().equals("女") ? GENDER_WOMAN : GENDER_MAN;

        baseInfo.setSex("" + sex);
        // Month and day are zero-padded, so [1990, 5, 3] is stored as "1990-05-03", the same form
        // setData splits on load; the year is kept as typed.
        baseInfo.setBirth(strs[0].toString().trim() + "-" + String.format("%02d", Integer.valueOf(strs[1])).trim()
                + "-" + String.format("%02d", Integer.valueOf(strs[2])).trim());
        return true;
    }

    /**
     * 检查其他信息是否正确
     */
    private boolean checkOtherInfo() {
        // The address is optional as a whole, but detail text without a chosen province is
        // rejected.
        if ((provinceCity == null || TextUtils.isEmpty(provinceCity.getName()))
                && !TextUtils.isEmpty(etAdDetail.getText())) {
            CustomToast.showToast(context, "请选择城市区域！");
            return false;
        }
        // Once a province is chosen, city and district must both have been completed in the
        // picker, and a detail address is required.
        if (provinceCity != null && !TextUtils.isEmpty(provinceCity.getName())) {
            if (!hasSelectArea || !hasSelectCity) {
                CustomToast.showToast(context, "城市区域未选择完全！");
                return false;
            } else if (TextUtils.isEmpty(provinceCity.getName()) && !TextUtils.isEmpty(etAdDetail.getText())) {
                CustomToast.showToast(context, "请选择城市区域！");
                return false;
            } else if (!TextUtils.isEmpty(provinceCity.getName()) && TextUtils.isEmpty(etAdDetail.getText())) {
                etAdDetail.setError("请输入具体地址！");
                etAdDetail.requestFocus();
                return false;
            }

            // The detail address allows Chinese characters, ASCII letters and digits only, so
            // spaces and punctuation fail. The address is stored only on this path, so without a
            // province baseInfo keeps whatever address it already held.
            String regex = "^[\u4e00-\u9fa5a-zA-Z\\d]*$";
            String addrDetail = etAdDetail.getText().toString().trim();
            if (!MobileCheckUtil.checkStr(addrDetail, regex)) {
                etAdDetail.setError("具体地址只能是汉字、英文、数字组合");
                etAdDetail.requestFocus();
                return false;
            }
            baseInfo.setAddress(addrDetail);
        }
        // Missing levels are filled with a fresh City so all three id fields are written, using
        // whatever id a new City carries. The replacements stay in the fields, so on a later save
        // provinceCity is no longer null and the name checks above decide instead.
        if (provinceCity == null)
            provinceCity = new City();
        if (cityCity == null)
            cityCity = new City();
        if (areaCity == null)
            areaCity = new City();
        baseInfo.setProvinceId("" + provinceCity.getId());
        baseInfo.setCityId("" + cityCity.getId());
        baseInfo.setAreaId("" + areaCity.getId());

        // Blood type is optional and is saved as shown, possibly empty.
        baseInfo.setBloodType(tvBloodType.getText().toString().trim());// 可以不选

        return true;
    }

    /**
     * 检查联系人信息
     */
    private boolean checkContactInfo() {
        // Every contact field is optional and is checked only when non-empty; all three are stored
        // even when empty, which clears earlier values.
        String contactName = etContactName.getText().toString().trim();
        String nameRegex = "^[\u4e00-\u9fa5]+$";
        if (!TextUtils.isEmpty(contactName) && !MobileCheckUtil.checkStr(contactName, nameRegex)) {
            etContactName.setError("联系人姓名只能是汉字");
            etContactName.requestFocus();
            return false;
        }

        String contactPhone = etContactPhone.getText().toString().trim();
        // Accepts 11 digits starting with 13, 14, 15, 17 or 18, for example 13 followed by nine
        // digits.
        String phoneRegex = "(^(13|14|15|17|18)[0-9]{9}$)";
        if (!TextUtils.isEmpty(contactPhone) && !MobileCheckUtil.checkStr(contactPhone, phoneRegex)) {
            etContactPhone.setError("联系人手机号码不正确");
            etContactPhone.requestFocus();
            return false;
        }

        String contactRelative = etContactRelative.getText().toString().trim();
        // The relation uses the same Chinese-only pattern as the names.
        if (!TextUtils.isEmpty(contactRelative) && !MobileCheckUtil.checkStr(contactRelative, nameRegex)) {
            etContactRelative.setError("联系人姓名只能是汉字");
            etContactRelative.requestFocus();
            return false;
        }
        baseInfo.setEmergencyName(contactName);
        baseInfo.setEmergencyPhone(contactPhone);
        baseInfo.setEmergencyRelationship(contactRelative);

        return true;
    }

    /**
     * 检查医院信息
     */
    private boolean checkHospitalInfo() {
        // Both fields are optional. The hospital allows Chinese, letters and digits; the doctor
        // allows the same without digits.
        String hospital = etHospital.getText().toString().trim();
        String regex = "^[\u4e00-\u9fa5a-zA-Z\\d]*$";
        if (!TextUtils.isEmpty(hospital) && !MobileCheckUtil.checkStr(hospital, regex)) {
            etHospital.setError("医院名称只能是由汉字、英文、数字组合");
            etHospital.requestFocus();
            return false;
        }

        String doctor = etDoctor.getText().toString().trim();
        regex = "^[\u4e00-\u9fa5a-zA-Z]*$";
        if (!TextUtils.isEmpty(doctor) && !MobileCheckUtil.checkStr(doctor, regex)) {
            etDoctor.setError("医生姓名只能是由汉字、英文组合");
            etDoctor.requestFocus();
            return false;
        }
        baseInfo.setHospital(hospital);
        baseInfo.setDoctor(doctor);

        return true;
    }

    /**
     * 上传个人信息
     */
    private void saveBaseInfo() {
        // Sends the fields the validators filled. The phone comes from the account, not the form,
        // and doctorPhone is whatever the loaded profile held, since no view edits it. The token
        // also goes in the body, beside the header set by queryBaseInfo.
        waitDialog.show();
        RequestParams params = new RequestParams();
        params.put("access_token", sysApplication.getAccount().getToken());
        params.put("dyId", sysApplication.getAccount().getAccount());
        params.put("birth", baseInfo.getBirth());
        params.put("bloodType", baseInfo.getBloodType());
        params.put("phone", sysApplication.getAccount().getPhone());
        params.put("name", baseInfo.getName());
        params.put("address", baseInfo.getAddress());
        params.put("provinceId", "" + baseInfo.getProvinceId());
        params.put("cityId", "" + baseInfo.getCityId());
        params.put("areaId", "" + baseInfo.getAreaId());
        params.put("sex", baseInfo.getSex());


        params.put("emergencyPhone", baseInfo.getEmergencyPhone());
        params.put("emergencyName", baseInfo.getEmergencyName());
        params.put("emergencyRelationship", baseInfo.getEmergencyRelationship());
        params.put("hospital", baseInfo.getHospital());
        params.put("doctor", baseInfo.getDoctor());
        params.put("doctorPhone", baseInfo.getDoctorPhone());// 医院、医生联系号码

        String url = sysApplication.getUrlCommand().POST_PERSON_GUARD_INFO_BASE_DATA_SAVE;
        sysApplication.getHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                try {
                    Logger.D(TAG, "saveBaseInfo<<onSuccess<<content<<" + content);
                    JSONObject object = new JSONObject(content);
                    // On result 0 the server's copy replaces baseInfo, and the cached Account
                    // takes its completion degree, points and sex from it, so the account matches
                    // the saved profile.
                    if (object.getInt("result") == 0) {
                        baseInfo = (BaseInfo) new Gson().fromJson(object.getString("data"),
                                new TypeToken<BaseInfo>() {
                                }.getType());
                        int modifyscore = baseInfo.getScore();
                        Account temp = sysApplication.getAccount();
                        temp.setPerfectNum(baseInfo.getPerfDegre());
                        temp.setPerfPoints(baseInfo.getPerfPoints());
                        temp.setSex(Integer.valueOf(baseInfo.getSex()));
                        // Score is the reward for this save. A non-zero value is shown as a bonus
                        // toast and added to the account's score, so 100 plus 5 gives 105.
                        if (modifyscore != 0) {
                            CustomToast.showPlusBonusToast(context, modifyscore);
                            temp.setScore(temp.getScore() + modifyscore);
                        }
                        CustomToast.showToast(context, "保存成功！");
                        finish();
                    } else {
                        // Any non-zero result shows the server's message and keeps the screen open
                        // for correction.
                        CustomToast.showToast(context, object.getString("message"));
                        Logger.E(TAG, "saveBaseInfo<<onSuccess<<message<<" + object.getString("message"));
                    }
                } catch (Exception e) {
                    CustomToast.showToast(context, "系统出错");
                    Logger.E(TAG, TAG + "<<saveBaseInfo<<onSuccess<<异常信息：" + e.getMessage());
                } finally {
                    // Closes the dialog on every success path, including parse errors; onFailure
                    // closes it itself.
                    waitDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                waitDialog.dismiss();
                CustomToast.showToast(context, "网络异常");
                Logger.E(TAG, "saveBaseInfo<<<onFailure" + error.getMessage());
            }
        });
    }

    // 关闭系统软键盘
    private void closeInputMethod() {
        // isActive() with no view reports whether an input method is active. The keyboard is then
        // hidden from the focused view's window, and HIDE_NOT_ALWAYS leaves it open if it was
        // shown forced.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        View focus = getCurrentFocus();
        if (isOpen && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
