package com.welbefen.dy.doorbell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.activities.HouseListActivity;
import com.welbefen.dy.doorbell.activities.LoginActivity;
import com.welbefen.dy.doorbell.activities.MessageCenterActivity;
import com.welbefen.dy.doorbell.activities.MyselfActivity;
import com.welbefen.dy.doorbell.activities.WelcomeActivity;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.Metion;
import com.welbefen.dy.doorbell.util.CheckMetionUtil;
import com.welbefen.dy.doorbell.util.MD5Util;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Home screen: carousel, collect and share, community selector, reminders, help overlay, bottom navigation. */
public class HomeTest extends BackendTestCase {

    /** Posts a form to a backend (base URL) as the app would; returns the reply. */
    static JSONObject post(String base, String path, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/guardWs" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers a new user name (password 123456) and keeps it as the app's saved login; returns the account JSON. */
    static JSONObject newUser(String prefix) throws Exception {
        String user = prefix + System.nanoTime();
        JSONObject acc = post(backend.baseUrl(), "/account/guardRegister", "account", user, "pwd", MD5Util.string2MD5("123456"),
                "type", "2").getJSONObject("data");
        app().getSharedPreferences().edit().putBoolean("isFirstRunning", false).putString("userName", user)
                .putString("userPwd", "123456").commit();
        return acc;
    }

    /** An approved house (or authorization) in 金色家园's second unit for the account; returns the house id. */
    static int addHouse(JSONObject acc) throws Exception {
        int room = (int) (System.nanoTime() / 1000 % 72);
        JSONObject h = post(backend.baseUrl(), "/guard/house/add", "access_token", acc.getString("token"), "communityId", "8",
                "buildingId", "10", "houseCode", String.format("%02d%02d", room / 4 + 1, room % 4 + 1), "name", "户主",
                "phone", "13800000001").getJSONObject("data");
        if (h.has("authId")) backend.approveAuth(h.getInt("authId")); else backend.approveHouse(h.getInt("houseId"));
        return h.getInt("houseId");
    }

    /** Starts the app from its splash (auto-login with the saved user) and returns the screen it opens. */
    static Activity startApp(Intent launch) {
        return launch(launch).get();
    }

    static ActivityController<? extends Activity> launch(Intent launch) {
        Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idle(); // the login reply was posted before the start
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(AppStartTest.launchClass(next), next).setup();
    }

    /** The started activity's class name, consuming it. */
    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void homeScreen() throws Exception {
        JSONObject acc = newUser("home");
        String dyId = acc.getString("account");
        app().getSharedPreferences().edit().putInt("login_count_" + dyId, 2).commit();
        addHouse(acc);
        FirstPageActivity home = (FirstPageActivity) startApp(new Intent());
        assertNotNull(app().getAccount());
        assertFalse(app().getSharedPreferences().getAll().containsValue("123456")); // an older version's saved password goes at auto-login
        // carousel: no image-text stored yet, so the bundled image and its caption
        assertEquals(home.getResources().getStringArray(R.array.fine_img_text_arr)[0],
                ((TextView) home.findViewById(R.id.tv_imgtext_detail)).getText().toString());
        // third login: the activation reminder; the help overlay on the account's first visit
        View banner = home.findViewById(R.id.view_top_metion);
        waitFor(() -> banner.getVisibility() == View.VISIBLE && home.findViewById(R.id.ab_ly).getVisibility() == View.VISIBLE);
        assertEquals("您还未开通一呼百应和个人保镖，开通后危急时刻一键求助",
                ((TextView) banner.findViewById(R.id.metion_tv)).getText().toString());
        home.findViewById(R.id.metion_tv_jump).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.custom_dialog_btn2).performClick();
        assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("type", 0));
        // tapping the overlay closes it and starts the image-text check
        shadowOf(app()).clearStartedServices();
        home.findViewById(R.id.ab_ly).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.ab_ly).getVisibility());
        assertEquals("action_check_img_info", shadowOf(app()).getNextStartedService().getAction());
        // collect the bundled image, share it: the share earns points
        home.findViewById(R.id.img_icon_sc).performClick();
        assertTrue(app().getSharedPreferences().getBoolean("localImgCfg_" + R.drawable.fine_img_01, false));
        home.findViewById(R.id.img_icon_fx).performClick();
        waitFor(() -> app().getAccount().getScore() == 2);
        assertEquals(2, backend.account(dyId).score);
        // community selector: the approved house's community, then its pop-up list
        TextView district = home.findViewById(R.id.tv_district);
        assertEquals("金色家园", district.getText().toString());
        district.performClick();
        ListView rows = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listView1);
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getCount());
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        assertEquals(HouseListActivity.class.getName(), next(home));
        // red dots from unread messages, and the bottom navigation
        SysApplication.newMsgMap.clear();
        SysApplication.newMsgMap.put(2, new ArrayList<>(Arrays.asList("7")));
        app().sendBroadcast(new Intent("receive_new_msg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.red3).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.red2).getVisibility());
        SysApplication.newMsgMap.clear();
        home.findViewById(R.id.layout_xqxx).performClick();
        assertEquals(MessageCenterActivity.class.getName(), next(home));
        home.findViewById(R.id.layout_grzx).performClick();
        assertEquals(MyselfActivity.class.getName(), next(home));
    }

    /** One home screen (singleTask): a login from the guest home's 小区信息 comes back to it, logged in; a message launch still routes. */
    @Test
    public void loginFromTheGuestHomeReturnsToTheOneHomeScreen() throws Exception {
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app().getPackageManager()
                .getActivityInfo(new ComponentName(app(), FirstPageActivity.class), 0).launchMode);
        addHouse(newUser("guest"));
        app().getSharedPreferences().edit().putBoolean("isAutoLogin", false).commit();
        ActivityController<? extends Activity> guest = launch(new Intent());
        Activity home = guest.get();
        TextView district = home.findViewById(R.id.tv_district);
        assertEquals("开通安居门卫", district.getText().toString());
        home.findViewById(R.id.layout_xqxx).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_sure).performClick();
        guest.pause().stop();
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.btn_login_submit).performClick();
        waitFor(login::isFinishing);
        guest.newIntent(shadowOf(login).getNextStartedActivity()).restart().resume();
        assertEquals("金色家园", district.getText().toString());
        guest.pause().newIntent(new Intent(app(), FirstPageActivity.class).putExtra("app_launch_type", 1).putExtra("type", 1)).resume();
        assertEquals(MessageCenterActivity.class.getName(), next(home));
    }

    /** The reminder: the login count's last digit 3 names the features not yet active; 4 warns of a safety score under 90. */
    @Test
    public void reminderRules() {
        List<String> sent = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                sent.add(m.what + ":" + ((Metion) m.obj).getParentType() + "/" + ((Metion) m.obj).getChildType());
            }
        };
        SharedPreferences sp = app().getSharedPreferences();
        // SOS active, guard not; 30 + 19 points + 10 for the phone = 59
        Account a = new Gson().fromJson("{account:'r1',isActivityEmergencyHelp:1,perfPoints:19,phone:'13800000000'}", Account.class);
        for (int i = 0; i < 4; i++) CheckMetionUtil.checkWhetherMetion(handler, a, sp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("37:33/2", "37:34/0"), sent);
        // both active and an email: 99, so the 13th and 14th logins stay quiet; 10 points less is 89
        a.setIsActivityBodyguard(1);
        a.setEmail("r1@example.com");
        sp.edit().putInt("login_count_r1", 12).commit();
        CheckMetionUtil.checkWhetherMetion(handler, a, sp);
        CheckMetionUtil.checkWhetherMetion(handler, a, sp);
        a.setPerfPoints(9);
        sp.edit().putInt("login_count_r1", 23).commit();
        CheckMetionUtil.checkWhetherMetion(handler, a, sp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("37:33/2", "37:34/0", "37:34/0"), sent);
        assertEquals(24, sp.getInt("login_count_r1", 0));
    }
}
