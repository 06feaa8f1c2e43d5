package com.welbefen.dy.doorbell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.welbefen.alarm.model.AlarmMsg;
import com.welbefen.dy.doorbell.activities.*;
import com.welbefen.dy.doorbell.activities.customview.MyVideoView;
import com.welbefen.dy.doorbell.activities.customview.wheelview.WheelView;
import com.welbefen.dy.doorbell.util.MD5Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.backend.BackendServer;

/** The SOS and bodyguard services: intro and videos, activation, the personal safety profile. */
public class GuardTest extends BackendTestCase {


    /** Posts a form to the backend (path after its address) and returns the reply. */
    public static JSONObject post(String path, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return reply.startsWith("{") ? new JSONObject(reply) : new JSONObject().put("text", reply);
    }

    /** Registers a fresh user name with password pw1234 and returns its dyId. */
    public static String register(String user) throws Exception {
        return post("/guardWs/account/guardRegister", "type", "2", "account", user, "pwd", MD5Util.string2MD5("pw1234"))
                .getJSONObject("data").getString("account");
    }

    /** A paid order for another user: the order, then the payment notification the backend credits it from. */
    public static void credit(String dyId, int type, int times) throws Exception {
        JSONObject o = post("/guardWs/guard/order/submiPayOrderByConfig", "dyId", dyId, "type", "" + type, "times", "" + times, "payType", "1").getJSONObject("data");
        assertEquals("success", post("/notify", "out_trade_no", o.getString("orderId"), "trade_status", "TRADE_SUCCESS",
                "total_fee", "" + o.getDouble("totalAmount")).getString("text"));
    }

    /** A new user name, registered. */
    public static String fresh() throws Exception {
        String user = "g" + System.nanoTime() % 100000000;
        register(user);
        return user;
    }

    static Activity home() throws Exception {
        return home(fresh());
    }

    /** The app starts with the user's auto-login; returns the home screen. */
    public static Activity home(String user) {
        app().getSharedPreferences().edit().putBoolean("isFirstRunning", false).putString("userName", user)
                .putString("userPwd", "pw1234").commit();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(AppStartTest.launchClass(launch), launch).setup().get();
        idle(4);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null && app().getAccount() != null);
        return next(splash);
    }

    static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /** Builds the screen the activity started last (and steps past the double-tap guard). */
    public static <T extends Activity> T next(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return started(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Intent i) {
        T a = (T) Robolectric.buildActivity(AppStartTest.launchClass(i), i).setup().get();
        idle(1);
        return a;
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(1);
    }

    /** All texts shown under a view, each followed by "|". */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /** The text of the app's last toast (plain or bonus). */
    /** The message of the last dialog, then a click on one of its buttons. */
    public static String dialog(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        String m = ((TextView) d.findViewById(R.id.custom_dialog_message)).getText().toString();
        if (button != 0) d.findViewById(button).performClick();
        idle(1);
        return m;
    }

    @After
    public void forgetLocation() {
        app().getLocationUtil().setBdLocation(null);
    }

    @Test
    public void introTabsVideoAndHowToOpenTheDoorbell() throws Exception {
        Activity home = home();
        click(home, R.id.layout_ajmw);
        IntruductionActivity intro = next(home);
        assertEquals("绑定房屋", text(intro, R.id.btn_back_or_continue));
        click(intro, R.id.open_btn_link);
        ActivateDialogActivity how = next(intro);
        ViewPager pager = how.findViewById(R.id.activite_viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        assertEquals(R.drawable.blue_dot, shadowOf(((ImageView) how.findViewById(R.id.img_dot_5)).getDrawable()).getCreatedFromResId());
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) captions.add(text(pager.getChildAt(i), R.id.activtae_textView));
        assertTrue(captions.contains(how.getString(R.string.activate_step4)) && captions.contains(""));
        click(how, R.id.activate_delete);
        assertTrue(how.isFinishing());

        click(intro, R.id.intruduction_tv_sos);
        assertEquals("一键求助", text(intro, R.id.topbar_title));
        assertTrue(shown(intro, R.id.activation_layout));
        assertEquals("《一键求助服务协议》", text(intro, R.id.btn_agreement));
        click(intro, R.id.intruduction_tv_guard);
        assertEquals("个人保镖", text(intro, R.id.topbar_title));
        assertEquals("《个人保镖服务协议》", text(intro, R.id.btn_agreement));
        click(intro, R.id.intruduction_view_rl);
        assertEquals("非WIFI网络连接，是否继续播放视频？", dialog(R.id.custom_dialog_sure));
        TeachVideoPlayActivity player = next(intro);
        assertEquals(app().getUrlCommand().VIDEO_PPROTECT_GUARD_INTRUDUCE_URL, player.getIntent().getStringExtra("spurl"));
        ShadowVideoView video = shadowOf((MyVideoView) player.findViewById(R.id.teach_video_play));
        assertEquals(player.getIntent().getStringExtra("spurl"), video.getVideoURIString());
        try (InputStream mp4 = new URL(video.getVideoURIString()).openStream()) {
            assertEquals("ftyp", new String(mp4.readNBytes(8), StandardCharsets.US_ASCII).substring(4));
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        video.getOnPreparedListener().onPrepared(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出播放", toast());
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }

    @Test
    public void activateSosOnTheIntroAndTheBodyguardThroughTheGuide() throws Exception {
        app().getLocationUtil().setBdLocation(new BDLocation(BDLocation.TypeGpsLocation, 39.91, 116.4, "北京市", null));
        Activity home = home();
        BackendServer.Acc acc = backend.account(app().getAccount().getAccount());
        click(home, R.id.layout_ajmw);
        IntruductionActivity intro = next(home);
        click(intro, R.id.intruduction_tv_sos);
        CheckBox agree = intro.findViewById(R.id.checkbox_agreement);
        agree.setChecked(false);
        click(intro, R.id.btn_activation);
        assertEquals("请先阅读并同意服务协议", toast());
        agree.setChecked(true);
        click(intro, R.id.btn_activation);
        waitFor(() -> shown(intro, R.id.btn_back_or_continue));
        assertEquals("10", toast());
        assertEquals("完善个人资料", text(intro, R.id.btn_back_or_continue));
        assertFalse(shown(intro, R.id.activation_layout));
        assertTrue(app().getAccount().getIsActivityEmergencyHelp() == 1 && AlarmMsg.isOpenSeekHelp);
        assertEquals(1, acc.isActivityEmergencyHelp);
        assertEquals(39.91, acc.lat, 1e-9);
        assertEquals(10, app().getAccount().getScore());
        click(intro, R.id.btn_back_or_continue);
        assertEquals(BasicDataActivity.class, next(intro).getClass());

        click(home, R.id.layout_grzx);
        Activity me = next(home);
        click(me, R.id.layout_my_security_degree);
        Activity degree = next(me);
        click(degree, R.id.security_btn_person);
        GuardAndSOSGuideActivity guide = next(degree);
        assertEquals("开通个人保镖", text(guide, R.id.topbar_title));
        CheckBox agreeGuide = guide.findViewById(R.id.checkbox_agreement);
        agreeGuide.setChecked(false);
        click(guide, R.id.btn_activate);
        assertEquals("请先阅读并同意服务协议", toast());
        agreeGuide.setChecked(true);
        String url = app().getUrlCommand().POST_BODYGUARD_SOS_ACTIVATE;
        app().getUrlCommand().POST_BODYGUARD_SOS_ACTIVATE = url + "-gone";
        try {
            click(guide, R.id.btn_activate);
            waitFor(() -> "网络出错，请稍后重试".equals(toast()));
        } finally {
            app().getUrlCommand().POST_BODYGUARD_SOS_ACTIVATE = url;
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || guide.isFinishing());
        click(guide, R.id.btn_activate);
        waitFor(guide::isFinishing);
        assertEquals(1, acc.isActivityBodyguard);
        assertTrue(AlarmMsg.isOpenPersonalProtect);
        assertEquals(20, app().getAccount().getScore());
        ActivateSuccessActivity done = next(guide);
        assertEquals(2, done.getIntent().getIntExtra("ActivateSuccessActivity", 0));
        assertEquals(1, app().getAccount().getIsActivityBodyguard());
        click(done, R.id.btn_back_home);
        assertEquals(FirstPageActivity.class, next(done).getClass());
    }

    @Test
    public void anActivationTheServerAlreadyHeldGivesNoPointsButOpensTheService() throws Exception {
        Activity home = home();
        post("/guardWs/guard/userbase/activate", "dyId", app().getAccount().getAccount(), "type", "2"); // on another device
        click(home, R.id.layout_ajmw);
        IntruductionActivity intro = next(home);
        click(intro, R.id.intruduction_tv_guard);
        ((CheckBox) intro.findViewById(R.id.checkbox_agreement)).setChecked(true);
        click(intro, R.id.btn_activation);
        waitFor(() -> shown(intro, R.id.btn_back_or_continue));
        assertEquals(0, app().getAccount().getScore());
        assertTrue(app().getAccount().getIsActivityBodyguard() == 1 && AlarmMsg.isOpenPersonalProtect);
    }

    /** Turns a wheel of the open pop-up to a row and lets its selection callback run. */
    static void wheel(int id, int position) {
        ((WheelView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id)).setSelection(position, true);
        idle(1);
    }

    static void set(Activity a, int id, String value) { ((EditText) a.findViewById(id)).setText(value); }

    /** The profile screen, reached from the personal centre's security score, once its load has answered. */
    static BasicDataActivity profile(Activity home) {
        click(home, R.id.layout_grzx);
        Activity me = next(home);
        click(me, R.id.layout_my_security_degree);
        Activity degree = next(me);
        degree.findViewById(R.id.security_btn_person_data).performClick();
        BasicDataActivity data = next(degree);
        waitFor(() -> !data.isFinishing() && !ShadowDialog.getLatestDialog().isShowing());
        return data;
    }

    @Test
    public void safetyProfileIsPickedSavedAndShownAgain() throws Exception {
        Activity home = home();
        BackendServer.Acc acc = backend.account(app().getAccount().getAccount());
        BasicDataActivity data = profile(home);
        click(data, R.id.ly_phone);
        assertEquals(VerificaPhoneActivity.class.getName(), shadowOf(data).getNextStartedActivity().getComponent().getClassName());
        set(data, R.id.basic_data_edit_name, "张三");
        click(data, R.id.basic_data_ly_sex);
        wheel(R.id.wheel1, 1);
        shadowOf(app()).getLatestPopupWindow().dismiss();
        click(data, R.id.basic_data_ly_date);
        wheel(R.id.wheel1, Calendar.getInstance().get(Calendar.YEAR) - 1990);
        wheel(R.id.wheel2, 4);
        wheel(R.id.wheel3, 2);
        shadowOf(app()).getLatestPopupWindow().dismiss();
        click(data, R.id.ly_bloodtype);
        wheel(R.id.wheel1, 2);
        shadowOf(app()).getLatestPopupWindow().dismiss();
        click(data, R.id.basic_data_ly_city);
        wheel(R.id.wheel1, 1);
        wheel(R.id.wheel2, 1);
        wheel(R.id.wheel3, 3);
        shadowOf(app()).getLatestPopupWindow().dismiss();
        assertEquals("女|1990年5月3日|AB|北京市北京市朝阳区", text(data, R.id.basic_data_tv_sex) + "|" + text(data, R.id.basic_data_tv_date)
                + "|" + text(data, R.id.basic_data_tv_bloodtype) + "|" + text(data, R.id.basic_data_tv_city));
        set(data, R.id.basic_data_edit_address, "建国路88号");
        set(data, R.id.basic_data_edit_contact_name, "李四");
        set(data, R.id.basic_data_edit_contact_phone, "13912345678");
        set(data, R.id.basic_data_edit_contact_relative, "母亲");
        set(data, R.id.basic_data_edit_hospital, "协和医院");
        set(data, R.id.basic_data_edit_doctor, "王医生");
        click(data, R.id.rightBtn);
        waitFor(data::isFinishing);
        assertEquals("保存成功！", toast());
        assertEquals("{name=张三, sex=2, birth=1990-05-03, bloodType=AB, address=建国路88号, provinceId=110000, cityId=110100, areaId=110105, "
                + "emergencyPhone=13912345678, emergencyName=李四, emergencyRelationship=母亲, hospital=协和医院, doctor=王医生}", acc.baseInfo.toString());
        assertEquals(100, app().getAccount().getPerfectNum());
        assertEquals(2, app().getAccount().getSex());
        assertEquals(acc.perfPoints, app().getAccount().getScore());

        BasicDataActivity again = profile(home);
        assertEquals("张三|女|1990年05月3日|AB|北京市北京市朝阳区|母亲", text(again, R.id.basic_data_edit_name) + "|" + text(again, R.id.basic_data_tv_sex)
                + "|" + text(again, R.id.basic_data_tv_date) + "|" + text(again, R.id.basic_data_tv_bloodtype)
                + "|" + text(again, R.id.basic_data_tv_city) + "|" + text(again, R.id.basic_data_edit_contact_relative));

        BloodTypeSelectActivity blood = Robolectric.buildActivity(BloodTypeSelectActivity.class).setup().get();
        click(blood, R.id.ly_ab);
        click(blood, R.id.rightBtn);
        assertEquals("AB", shadowOf(blood).getResultIntent().getStringExtra("bloodtype"));
    }

    /** Taps save and returns the field error or toast it gave. */
    static String save(BasicDataActivity data, int field) {
        ShadowToast.reset();
        click(data, R.id.rightBtn);
        return field != 0 ? String.valueOf(((EditText) data.findViewById(field)).getError()) : toast();
    }

    @Test
    public void profileChecksRefuseBadInputBeforeSaving() throws Exception {
        Activity home = home();
        BackendServer.Acc acc = backend.account(app().getAccount().getAccount());
        BasicDataActivity data = profile(home);
        assertEquals("姓名不能为空！", save(data, R.id.basic_data_edit_name));
        set(data, R.id.basic_data_edit_name, "Tom");
        assertEquals("姓名必须是中文！", save(data, R.id.basic_data_edit_name));
        set(data, R.id.basic_data_edit_name, "张三");
        assertEquals("性别不能为空", save(data, 0));
        click(data, R.id.basic_data_ly_sex);
        shadowOf(app()).getLatestPopupWindow().dismiss();
        assertEquals("男", text(data, R.id.basic_data_tv_sex));
        assertEquals("出生日期不能为空", save(data, 0));
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ((TextView) data.findViewById(R.id.basic_data_tv_date)).setText(tomorrow.getYear() + "年" + tomorrow.getMonthValue() + "月" + tomorrow.getDayOfMonth() + "日");
        assertEquals("出生日期不合法！", save(data, 0));
        // February 1990 offers 28 days
        click(data, R.id.basic_data_ly_date);
        wheel(R.id.wheel1, Calendar.getInstance().get(Calendar.YEAR) - 1990);
        wheel(R.id.wheel2, 0);
        wheel(R.id.wheel3, 14);
        wheel(R.id.wheel2, 1);
        WheelView days = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.wheel3);
        assertEquals(28, days.getCount());
        shadowOf(app()).getLatestPopupWindow().dismiss();
        assertEquals("1990年2月15日", text(data, R.id.basic_data_tv_date));
        ((TextView) data.findViewById(R.id.basic_data_tv_date)).setText("1990年5月3日");
        set(data, R.id.basic_data_edit_address, "建国路88号");
        assertEquals("请选择城市区域！", save(data, 0));
        set(data, R.id.basic_data_edit_address, "");
        click(data, R.id.basic_data_ly_city);
        wheel(R.id.wheel1, 1);
        wheel(R.id.wheel2, 1);
        shadowOf(app()).getLatestPopupWindow().dismiss();
        assertEquals("城市区域未选择完全！", save(data, 0));
        click(data, R.id.basic_data_ly_city);
        wheel(R.id.wheel1, 1);
        wheel(R.id.wheel2, 1);
        wheel(R.id.wheel3, 1);
        shadowOf(app()).getLatestPopupWindow().dismiss();
        assertEquals("请输入具体地址！", save(data, R.id.basic_data_edit_address));
        set(data, R.id.basic_data_edit_address, "建国路 88号!");
        assertEquals("具体地址只能是汉字、英文、数字组合", save(data, R.id.basic_data_edit_address));
        set(data, R.id.basic_data_edit_address, "建国路88号");
        set(data, R.id.basic_data_edit_contact_phone, "1391234567");
        assertEquals("联系人手机号码不正确", save(data, R.id.basic_data_edit_contact_phone));
        set(data, R.id.basic_data_edit_contact_phone, "13912345678");
        set(data, R.id.basic_data_edit_doctor, "Dr.Wang");
        assertEquals("医生姓名只能是由汉字、英文组合", save(data, R.id.basic_data_edit_doctor));
        assertTrue(acc.baseInfo.isEmpty());
        set(data, R.id.basic_data_edit_doctor, "Wang");
        click(data, R.id.rightBtn);
        waitFor(data::isFinishing);
        assertEquals("1990-05-03|1|110101|", acc.baseInfo.get("birth") + "|" + acc.baseInfo.get("sex") + "|" + acc.baseInfo.get("areaId") + "|" + acc.baseInfo.get("bloodType"));
    }
}
