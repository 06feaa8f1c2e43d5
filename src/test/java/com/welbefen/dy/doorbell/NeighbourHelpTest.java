package com.welbefen.dy.doorbell;

import static com.welbefen.dy.doorbell.GuardTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.welbefen.dy.doorbell.activities.*;
import com.welbefen.dy.doorbell.activities.customview.pullreflash.PullToRefreshListView;
import com.welbefen.dy.doorbell.activities.customview.wheelview.WheelView;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.jpushreceiver.MyReceiver;

import org.junit.After;
import org.junit.Test;

import java.time.LocalTime;
import java.util.Collections;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;

import cn.jpush.android.api.JPushInterface;
import standin.backend.BackendServer;

/** Neighbour help: the settings and the time range, a neighbour's request pushed to the app, the map, the records. */
public class NeighbourHelpTest extends BackendTestCase {

    static SiteForHelpActivity settings(Activity home) {
        click(home, R.id.layout_grzx);
        Activity me = next(home);
        click(me, R.id.layout_my_help_site);
        return next(me);
    }

    @After
    public void forgetLocation() {
        app().getLocationUtil().setBdLocation(null);
    }

    @Test
    public void settingsAndTheCustomTimeRangeAreStoredAndSent() throws Exception {
        Activity home = home();
        String dyId = app().getAccount().getAccount();
        BackendServer.Acc acc = backend.account(dyId);
        SiteForHelpActivity site = settings(home);
        assertEquals("全天", text(site, R.id.tv_time_show));
        CheckBox receive = site.findViewById(R.id.cb_for_help_switch);
        assertTrue(receive.isChecked());
        click(site, R.id.layout_for_help_site);
        assertFalse(receive.isChecked() || shown(site, R.id.layout_time_site));
        waitFor(() -> acc.isVolunteers == 0);
        click(site, R.id.layout_for_help_site);
        waitFor(() -> acc.isVolunteers == 1);
        click(site, R.id.layout_voice_site);
        assertFalse(app().getSharedPreferences().getBoolean(dyId + "_forhelp_voice", true));
        click(site, R.id.layout_activation_sos);
        assertEquals(1, next(site).getIntent().getIntExtra("type", 0));

        click(site, R.id.layout_time_site);
        SiteTimeActivity time = next(site);
        click(time, R.id.layout_time_custom);
        assertTrue(shown(time, R.id.layout_custom_time_site));
        ((WheelView) time.findViewById(R.id.wheel1)).setSelection(20, true);
        ((WheelView) time.findViewById(R.id.wheel2)).setSelection(23, true);
        idle(1);
        assertEquals("20:00-23:00", text(time, R.id.tv_custom_start_time) + "-" + text(time, R.id.tv_custom_end_time));
        click(time, R.id.rightBtn);
        waitFor(time::isFinishing);
        assertEquals("保存成功", toast());
        assertArrayEquals(new String[] {"2", "20:00", "23:00"}, acc.helpTime);
        assertEquals("20:00-23:00", text(settings(home), R.id.tv_time_show));
    }

    /** Saves a custom receive range of these hours on SiteTimeActivity. */
    static void range(Activity home, int from, int to) {
        SiteForHelpActivity site = settings(home);
        click(site, R.id.layout_time_site);
        SiteTimeActivity time = next(site);
        click(time, R.id.layout_time_custom);
        ((WheelView) time.findViewById(R.id.wheel1)).setSelection(from % 24, true);
        ((WheelView) time.findViewById(R.id.wheel2)).setSelection(to % 24, true);
        idle(1);
        click(time, R.id.rightBtn);
        waitFor(time::isFinishing);
    }

    @Test
    public void aRequestIsNoticedOnlyToVolunteersWithSosWhoseRangeHoldsItsTime() throws Exception {
        Activity home = home();
        String me = app().getAccount().getAccount(), neighbour = register("r" + System.nanoTime() % 100000000);
        credit(neighbour, 1, 4);
        IntPredicate noticed = help -> backend.state.helpNotices.stream().anyMatch(n -> n.helpId == help && n.dyId.equals(me));
        IntSupplier ask = () -> backend.addHelpRequest(neighbour, 1, 39.9, 116.4, null, 0);
        assertFalse(noticed.test(ask.getAsInt())); // the SOS service is not open
        post("/guardWs/guard/userbase/activate", "dyId", me, "type", "1");
        int hour = LocalTime.now().getHour();
        range(home, hour + 2, hour + 4);
        assertFalse(noticed.test(ask.getAsInt()));
        range(home, hour + 23, hour + 2); // past midnight when the hour is 22, 23 or 0
        assertTrue(noticed.test(ask.getAsInt()));
        click(settings(home), R.id.layout_for_help_site);
        waitFor(() -> backend.account(me).isVolunteers == 0);
        assertFalse(noticed.test(ask.getAsInt()));
    }

    @Test
    public void aPushedRequestIsAnsweredShownOnTheMapAndRecorded() throws Exception {
        app().getLocationUtil().setBdLocation(new BDLocation(BDLocation.TypeGpsLocation, 39.91, 116.40, "北京市", null));
        Activity home = home();
        String me = app().getAccount().getAccount();
        String neighbour = register("n" + System.nanoTime() % 100000000);
        post("/guardWs/guard/userbase/activate", "dyId", me, "type", "1");
        credit(neighbour, 1, 1);
        int help = backend.addHelpRequest(neighbour, 1, 39.912, 116.401, "我家门口有可疑人员", 0);
        BackendServer.HelpNotice push = backend.state.helpNotices.stream().filter(n -> n.helpId == help && n.dyId.equals(me)).findAny().get();

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app(), FirstPageActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        new MyReceiver().onReceive(app(), new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .putExtra(JPushInterface.EXTRA_ALERT, push.alert).putExtra(JPushInterface.EXTRA_EXTRA, push.extras));
        assertTrue(SysApplication.newMsgMap.get(4).contains("" + help));
        ForHelpDialogActivity ask = started(shadowOf(app()).getNextStartedActivity());
        assertEquals("邻居求助：我家门口有可疑人员|拒绝|前往帮助", text(ask, R.id.custom_dialog_message) + "|"
                + text(ask, R.id.custom_dialog_cancle) + "|" + text(ask, R.id.custom_dialog_sure));
        click(ask, R.id.custom_dialog_sure);
        assertNull(SysApplication.newMsgMap.get(4));
        waitFor(() -> backend.state.helps.stream().anyMatch(h -> h.id == help && h.helpers.contains(me)));
        MapActivity map = next(ask);
        assertEquals("" + help, map.getIntent().getStringExtra("requestId"));
        MapView view = map.findViewById(R.id.bmapView);
        waitFor(() -> view.findViewById(R.id.content) != null);
        assertEquals("邻居求助|" + neighbour + "：我家门口有可疑人员", text(view, R.id.title) + "|" + text(view, R.id.content));
        click(map, R.id.layout_mark_type_isneed);
        assertFalse(((CheckBox) map.findViewById(R.id.checkbox_mark_type_isneed)).isChecked());
        assertNull(view.findViewById(R.id.content));

        SiteForHelpActivity site = settings(home);
        click(site, R.id.layout_help_record);
        NeighborRecordActivity records = next(site);
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.record_listview)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getCount() - list.getFooterViewsCount());
        assertEquals(neighbour + "：我家门口有可疑人员", text(list.getAdapter().getView(0, null, list), R.id.tv_help_item_content));
    }
}
