package com.welbefen.dy.doorbell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welbefen.callplug.activity.utlis.CommonUtils;
import com.welbefen.callplug.service.KeepAliveService;
import com.welbefen.dy.doorbell.activities.*;
import com.welbefen.dy.doorbell.activities.customview.CustomDialog;
import com.welbefen.dy.doorbell.activities.customview.MyLetterListView;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.modle.Account;
import com.welbefen.dy.doorbell.modle.City;
import com.welbefen.dy.doorbell.modle.Community;
import com.welbefen.dy.doorbell.modle.House;
import com.welbefen.dy.doorbell.util.LaunchActByMsgUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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
import java.util.function.Predicate;

import standin.backend.BackendServer;

/** Houses: my houses, bind a house, pending/refused applications, approved house, SMS validation. */
public class HouseTest extends BackendTestCase {
    // the tests share one backend: each uses rooms of its own floors (01-02 list, 03 and 12 detail, 05 rule, 06 approved, 07 SMS, 08-09 messages)
    static int seq;

    /** Posts a form to the backend as the app would and returns the reply. */
    static JSONObject post(String path, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "/guardWs" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A new account (no phone), signed in as the app keeps it. */
    static Account login() throws Exception {
        JSONObject d = post("/account/guardRegister", "account", "house" + System.nanoTime(), "pwd", "e10adc3949ba59abbe56e057f20f883e", "type", "2").getJSONObject("data");
        return use(new Gson().fromJson(d.toString(), Account.class));
    }

    static Account use(Account a) {
        ((SysApplication) RuntimeEnvironment.getApplication()).setAccount(a);
        return a;
    }

    /** Files an application for a room through the backend's add path; returns the reply's data. */
    static JSONObject apply(Account a, int community, int building, String room) throws Exception {
        return post("/guard/house/add", "access_token", a.getToken(), "communityId", "" + community, "buildingId", "" + building,
                "houseCode", room, "name", "户主" + a.getAccount(), "phone", "138" + (10000000 + seq++)).getJSONObject("data");
    }

    static <T extends Activity> T open(Class<T> c, Intent i) { return Robolectric.buildActivity(c, i).setup().get(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void clickDialog(int id) { ShadowDialog.getLatestDialog().findViewById(id).performClick(); }

    /** Opens the unit picker once the screen's building list has arrived, and picks a unit. */
    static void pickUnit(Activity a, int unit) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            // a click while the list is still loading asks for it again; give the reply time to land
            long end = System.currentTimeMillis() + 200;
            waitFor(() -> System.currentTimeMillis() > end);
            if (!ShadowDialog.getLatestDialog().isShowing()) a.findViewById(R.id.layout_unit_select).performClick();
        }
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, unit, unit);
    }

    static Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(AppStartTest.launchClass(i), i).setup().get();
    }

    /** Scrolls the list to its top and drags it down as a user would, which asks for a refresh. */
    static void pullDown(PullToRefreshListView v) {
        v.getRefreshableView().setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{0, 5}, {2, 300}, {2, 600}, {1, 600}})
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
    }

    /**
     * Scrolls the list to its last row as a user would, which asks for the next page. A refresh's end runs on the HTTP
     * worker (the app's sendFinishMessage), where its layout request can miss the window, so the window is asked again.
     */
    static void scrollToEnd(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        waitFor(() -> {
            list.getRootView().requestLayout();
            list.setSelection(list.getCount() - 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getLastVisiblePosition() == list.getCount() - 1;
        });
        pull.onScrollStateChanged(list, 0);
    }

    @Test
    public void myHousesAreGroupedByCommunityWithStatesAndCanBeDeleted() throws Exception {
        Account owner = login(), a = login();
        backend.approveHouse(apply(owner, 1, 2, "0201").getInt("houseId"));
        int approved = apply(a, 1, 2, "0101").getInt("houseId"), refused = apply(a, 5, 6, "0101").getInt("houseId");
        backend.approveHouse(approved);
        backend.refuseHouse(refused);
        apply(a, 1, 3, "0102");
        int auth = Integer.parseInt(apply(a, 1, 2, "0201").getString("authId"));
        backend.requireHouseSms(apply(a, 8, 9, "0101").getInt("houseId"));
        SysApplication.newMsgMap.put(2, new ArrayList<>(List.of("" + approved)));

        HouseListActivity list = open(HouseListActivity.class, new Intent());
        LinearLayout rows = list.findViewById(R.id.listView);
        waitFor(() -> rows.getChildCount() == 10);
        String[] expect = {"阳光花园已通过", "阳光花园待物业审核", "阳光花园待业主审核", "翠湖小区物业拒绝", "金色家园待短信验证"};
        for (int i = 0; i < 5; i++) {
            View row = rows.getChildAt(2 * i);
            assertEquals(expect[i], ((TextView) row.findViewById(R.id.tv_community_name)).getText() + "" + ((TextView) row.findViewById(R.id.tv_house_state)).getText());
            assertEquals(i == 0, row.findViewById(R.id.red).getVisibility() == View.VISIBLE);
        }
        assertEquals(1, ((SysApplication) list.getApplication()).getAccount().getHouseList().size());
        rows.getChildAt(0).performClick();
        assertNull(SysApplication.newMsgMap.get(2));
        assertEquals(HouseApprovedActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        list.findViewById(R.id.btn_delete_house).performClick();
        assertEquals(View.VISIBLE, rows.getChildAt(6).findViewById(R.id.iv_delete_icon).getVisibility());
        rows.getChildAt(6).performClick();
        clickDialog(R.id.custom_dialog_sure);
        waitFor(() -> rows.getChildCount() == 8);
        assertEquals("删除成功", toast());
        rows.getChildAt(4).performClick();
        clickDialog(R.id.custom_dialog_sure);
        waitFor(() -> rows.getChildCount() == 6);
        assertNull(backend.state.houses.stream().filter(h -> h.id == refused).findAny().orElse(null));
        assertNull(backend.state.auths.stream().filter(x -> x.id == auth).findAny().orElse(null));
    }

    @Test
    public void bindAHouseThroughCityCommunityAndRoom() throws Exception {
        Account a = login();
        for (int i = 1; i <= 12; i++) {
            BackendServer.Community c = new BackendServer.Community();
            c.id = 9000 + i; c.cityId = 310100; c.name = "浦江苑" + i; c.buildings = backend.state.communities.get(0).buildings;
            synchronized (backend.state) { backend.state.communities.add(c); }
        }
        SelectCommunityActivity communities = open(SelectCommunityActivity.class, new Intent());
        communities.findViewById(R.id.topbar_title).performClick();
        SelectCityActivity city = (SelectCityActivity) next(communities);
        GridView hot = city.findViewById(R.id.gv_hot_citys);
        ListView all = city.findViewById(R.id.lv_citys);
        waitFor(() -> hot.getAdapter() != null && all.getAdapter() != null);
        assertEquals(4, hot.getAdapter().getCount());
        MyLetterListView letters = city.findViewById(R.id.lv_slidebar);
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 5, letters.getHeight() * 18.5f / 26, 0));
        assertEquals("S", ((City) all.getItemAtPosition(all.getSelectedItemPosition())).getCity_character().toUpperCase());
        hot.performItemClick(null, 1, 1);
        SelectCommunityActivity shanghai = (SelectCommunityActivity) next(city);
        assertEquals("上海市", text(shanghai, R.id.topbar_title));
        PullToRefreshListView pull = shanghai.findViewById(R.id.lv_village);
        ListView villages = pull.getRefreshableView();
        waitFor(() -> villages.getAdapter() != null && villages.getAdapter().getCount() > 1);
        assertEquals(9, villages.getAdapter().getCount() - 1);
        scrollToEnd(pull);
        waitFor(() -> villages.getAdapter().getCount() - 1 == 12);
        ((TextView) shanghai.findViewById(R.id.et_content)).setText(" 浦江苑1 ");
        shanghai.findViewById(R.id.btn_search).performClick();
        waitFor(() -> villages.getAdapter().getCount() - 1 == 4);
        pullDown(pull);
        waitFor(() -> villages.getAdapter().getCount() - 1 == 4 && !shanghai.isFinishing());
        villages.performItemClick(null, 1, 1);
        HouseAddActivity add = (HouseAddActivity) next(shanghai);
        assertEquals("浦江苑10", text(add, R.id.topbar_title));
        assertEquals(View.VISIBLE, add.findViewById(R.id.layout_sms_code).getVisibility());
        pickUnit(add, 1);
        assertEquals("2栋1单元", text(add, R.id.tv_unit));
        String phone = "139" + (10000000 + seq++);
        ((TextView) add.findViewById(R.id.ed_roomnum)).setText("1804");
        ((TextView) add.findViewById(R.id.ed_house_name)).setText("张三");
        ((TextView) add.findViewById(R.id.ed_mobile)).setText(phone);
        add.findViewById(R.id.sms_code_btn).performClick();
        waitFor(() -> backend.lastSmsCode(phone) != null);
        ((TextView) add.findViewById(R.id.et_sms_code)).setText(backend.lastSmsCode(phone));
        add.findViewById(R.id.btn_submit).performClick();
        waitFor(add::isFinishing);
        assertEquals(phone, a.getPhone());
        assertTrue(backend.state.houses.stream().anyMatch(h -> h.ownerDyId.equals(a.getAccount()) && h.communityId == 9010
                && h.buildingId == 3 && h.houseCode.equals("1804") && h.status == House.STATE_AUDIT));
    }

    /** HouseAdd for 阳光花园 with unit 1 (18 floors x 4 rooms) chosen, for an account that has a phone. */
    static HouseAddActivity addScreen(Account a) {
        a.setPhone("137" + (10000000 + seq++));
        use(a);
        Community c = new Gson().fromJson("{communityId:1,communityName:'阳光花园'}", Community.class);
        HouseAddActivity add = open(HouseAddActivity.class, new Intent().putExtra("community", c));
        pickUnit(add, 0);
        ((TextView) add.findViewById(R.id.ed_house_name)).setText("李四");
        return add;
    }

    static String submitRoom(Activity add, String room) {
        TextView ed = add.findViewById(R.id.ed_roomnum);
        ed.setText(room);
        ed.setError(null);
        add.findViewById(R.id.btn_submit).performClick();
        return ed.getError() == null ? null : ed.getError().toString();
    }

    @Test
    public void roomNumberRuleAndTheHouseCheckBranches() throws Exception {
        Account owner = login(), a = login();
        backend.approveHouse(apply(owner, 1, 2, "0504").getInt("houseId"));
        HouseAddActivity add = addScreen(a);
        assertEquals("房号至少填写3位数字", submitRoom(add, "12"));
        for (String bad : new String[]{"1905", "1805", "0001", "0100"})
            assertEquals(bad, "房号不存在", submitRoom(add, bad));
        assertNull(submitRoom(add, "504"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        assertEquals("该房子已有业主，您可以向业主申请开门授权或者向物业部门投诉",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message)).getText().toString());
        clickDialog(R.id.custom_dialog_sure);
        waitFor(add::isFinishing);
        assertTrue(backend.state.auths.stream().anyMatch(x -> x.dyId.equals(a.getAccount()) && x.status == 3));

        HouseAddActivity again = addScreen(owner);
        submitRoom(again, "0504");
        waitFor(() -> "您已经是该房子的业主，不能重复添加!".equals(toast()));
        assertFalse(again.isFinishing());
    }

    /** The intent a push of this type opens (LaunchActByMsgUtil), as the receiver starts it. */
    static Intent push(int type, Object id) {
        LaunchActByMsgUtil.startActivityForMsg(RuntimeEnvironment.getApplication(), type, "" + id, null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static House myHouse(Account a, Predicate<House> p) throws Exception {
        String data = post("/guard/house/myHouseList", "access_token", a.getToken()).getString("data");
        return Arrays.stream(new Gson().fromJson(data, House[].class)).filter(p).findFirst().get();
    }

    @Test
    public void pendingOrRefusedApplicationIsResubmittedOrCancelled() throws Exception {
        Account owner = login(), a = login();
        int h = apply(a, 1, 2, "0301").getInt("houseId");
        Intent pushed = push(9, h);
        ActivityController<HouseDetailActivity> c = Robolectric.buildActivity(HouseDetailActivity.class, pushed).setup();
        HouseDetailActivity detail = c.get();
        waitFor(() -> "待物业审核".equals(text(detail, R.id.tv_state)));
        assertEquals("取消申请", text(detail, R.id.rightBtn));
        backend.refuseHouse(h);
        c.newIntent(pushed);
        waitFor(() -> "物业拒绝".equals(text(detail, R.id.tv_state)) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("重新申请", text(detail, R.id.rightBtn));
        pickUnit(detail, 2);
        ((TextView) detail.findViewById(R.id.ed_roomnum)).setText("1203");
        detail.findViewById(R.id.rightBtn).performClick();
        waitFor(detail::isFinishing);
        assertEquals("申请已提交!", toast());
        assertTrue(backend.state.houses.stream().anyMatch(x -> x.id == h && x.buildingId == 4 && x.houseCode.equals("1203") && x.status == House.STATE_AUDIT));

        backend.approveHouse(apply(owner, 5, 6, "0301").getInt("houseId"));
        int auth = Integer.parseInt(apply(a, 5, 6, "0301").getString("authId"));
        use(a);
        HouseDetailActivity pending = open(HouseDetailActivity.class, new Intent().putExtra("house", myHouse(a, x -> x.getOwnerStatus() == 2)));
        assertEquals("待业主审核", text(pending, R.id.tv_state));
        pending.findViewById(R.id.rightBtn).performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message)).getText().toString().contains("开门授权申请"));
        clickDialog(R.id.custom_dialog_sure);
        waitFor(pending::isFinishing);
        assertTrue(backend.state.auths.stream().noneMatch(x -> x.id == auth));
    }

    /** Runs the DoorBellService commands the app has started; returns the call plug-in's actions they led to. */
    static List<String> runServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> plug = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(DoorBellService.class.getName()))
                Robolectric.buildService(DoorBellService.class, i).create().startCommand(0, 1);
            else plug.add(i.getAction());
        return plug;
    }

    static View row(ListView list, int i) { return list.getAdapter().getView(i, null, list); }

    @Test
    public void approvedHouseDoorbellSwitchAndAuthorizers() throws Exception {
        Account a = login();
        int h = apply(a, 1, 2, "0601").getInt("houseId");
        backend.approveHouse(h);
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) { Account c = login(); names[i] = "户主" + c.getAccount(); apply(c, 1, 2, "0601"); }
        use(a);
        House house = myHouse(a, x -> x.getHouseId() == h);
        a.getHouseList().add(house);
        ActivityController<HouseApprovedActivity> c = Robolectric.buildActivity(HouseApprovedActivity.class, new Intent().putExtra("house", house)).setup();
        HouseApprovedActivity screen = c.get();
        ListView auths = screen.findViewById(R.id.listview_authoriza);
        waitFor(() -> auths.getAdapter() != null);
        assertEquals("物业审核通过", text(screen, R.id.tv_state));
        assertEquals(5, auths.getAdapter().getCount());

        for (int i = 0; i < 4; i++) {
            row(auths, i).findViewById(R.id.btn_sure).performClick();
            int n = i + 1;
            waitFor(() -> row(auths, n - 1).findViewById(R.id.tv_authoriza_num) != null);
        }
        assertEquals("第四授权人", ((TextView) row(auths, 3).findViewById(R.id.tv_authoriza_num)).getText());
        row(auths, 4).findViewById(R.id.btn_sure).performClick();
        assertEquals("每个房子最多允许授权4人,请删除授权人后再添加!", toast());
        row(auths, 4).findViewById(R.id.btn_refuse).performClick();
        waitFor(() -> auths.getAdapter().getCount() == 4);
        assertEquals(1, backend.state.auths.stream().filter(x -> x.houseId == h && x.status == 2).count());

        row(auths, 0).findViewById(R.id.btn_down).performClick();
        waitFor(() -> names[1].equals(((TextView) row(auths, 0).findViewById(R.id.et_authoriza_name)).getText().toString()));
        row(auths, 1).findViewById(R.id.btn_up).performClick();
        waitFor(() -> names[0].equals(((TextView) row(auths, 0).findViewById(R.id.et_authoriza_name)).getText().toString()));
        row(auths, 3).findViewById(R.id.btn_del).performClick();
        clickDialog(R.id.custom_dialog_sure);
        waitFor(() -> auths.getAdapter().getCount() == 3);
        assertEquals(3, backend.state.auths.stream().filter(x -> x.houseId == h && x.status == 1).count());

        runServices();
        ((CheckBox) screen.findViewById(R.id.cb_bell_switch)).performClick();
        assertFalse(((SysApplication) screen.getApplication()).getSharedPreferences().getBoolean("bell_site_" + h, true));
        assertEquals(List.of(KeepAliveService.ACTION_STOP_REQUEST_SERVER), runServices());
        ((CheckBox) screen.findViewById(R.id.cb_bell_switch)).performClick();
        assertEquals(KeepAliveService.ACTION_START_REQUEST_SERVER, runServices().get(1));
        assertEquals(house.getCommunityNum() + house.getBuildNum() + "0601", CommonUtils.getHouseNo(screen));

        apply(login(), 1, 2, "0601");
        use(a);
        c.newIntent(push(4, h));
        waitFor(() -> auths.getAdapter().getCount() == 4);
        assertNotNull(row(auths, 3).findViewById(R.id.btn_sure));
    }

    @Test
    public void houseSmsValidationOpenedByPushAndReloadedByTheNext() throws Exception {
        Account a = login();
        int h = apply(a, 1, 2, "0701").getInt("houseId"), h2 = apply(a, 1, 2, "0702").getInt("houseId");
        backend.requireHouseSms(h);
        String code = backend.requireHouseSms(h2);
        ActivityController<HouseSMSActivity> c = Robolectric.buildActivity(HouseSMSActivity.class, push(2, h)).setup();
        HouseSMSActivity sms = c.get();
        waitFor(() -> text(sms, R.id.tv_house_name).equals("房号 ：0701"));
        c.newIntent(push(2, h2));
        waitFor(() -> text(sms, R.id.tv_house_name).equals("房号 ：0702"));
        ((TextView) sms.findViewById(R.id.et_sms)).setText(code.equals("000000") ? "111111" : "000000");
        sms.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(sms.isFinishing());
        ((TextView) sms.findViewById(R.id.et_sms)).setText(code);
        sms.findViewById(R.id.btn_submit).performClick();
        waitFor(sms::isFinishing);
        assertEquals("验证成功", toast());
        assertEquals(House.STATE_APPROVED, backend.state.houses.stream().filter(x -> x.id == h2).findAny().get().status);
    }
}
