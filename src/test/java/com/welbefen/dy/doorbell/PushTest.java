package com.welbefen.dy.doorbell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.welbefen.authorization_lib.util.DataSpUtil;
import com.welbefen.dy.doorbell.activities.*;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.util.LaunchActByMsgUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import cn.jpush.android.api.JPushInterface;

/** Push messages: counted as unread, and a tap opens the screen the message type names. */
public class PushTest extends BackendTestCase {

    /** A broadcast as the push SDK sends it. */
    static Intent push(String action, int type, String id) {
        return new Intent(action).addCategory("com.welbefen.dy.doorbell").setPackage("com.welbefen.dy.doorbell")
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 100 + type)
                .putExtra(JPushInterface.EXTRA_ALERT, "消息" + type)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":" + type + ",\"id\":\"" + id + "\"}");
    }

    static void send(Intent push) {
        HomeTest.app().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app has a task on the device. */
    static void running(boolean yes) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = task.baseActivity = new ComponentName(HomeTest.app(), FirstPageActivity.class);
        ActivityManager am = (ActivityManager) HomeTest.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(yes ? Arrays.asList(task) : new ArrayList<>());
    }

    static Intent opened() {
        waitFor(() -> shadowOf(HomeTest.app()).peekNextStartedActivity() != null);
        return shadowOf(HomeTest.app()).getNextStartedActivity();
    }

    @Test
    public void pushIsCountedAndOpensItsScreen() throws Exception {
        SysApplication.newMsgMap.clear();
        HomeTest.newUser("push");
        FirstPageActivity home = (FirstPageActivity) HomeTest.startApp(new Intent());
        // a property-office reply arrives: unread, with the red dot
        send(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 12, "1"));
        assertEquals(Arrays.asList("1"), SysApplication.newMsgMap.get(5));
        assertEquals(View.VISIBLE, home.findViewById(R.id.red2).getVisibility());
        // tapped while the app runs: the talk screen of that community, no longer unread
        running(true);
        send(push(JPushInterface.ACTION_NOTIFICATION_OPENED, 12, "1"));
        Intent talk = opened();
        assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals("1", talk.getStringExtra("id"));
        assertNull(SysApplication.newMsgMap.get(5));
        // tapped when the app is not running: the app starts, logs in and opens the notice list
        running(false);
        HomeTest.app().setAccount(null);
        send(push(JPushInterface.ACTION_NOTIFICATION_OPENED, 1, "n1"));
        Intent launch = opened();
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        FirstPageActivity again = (FirstPageActivity) HomeTest.startApp(launch);
        Intent notices = shadowOf(again).getNextStartedActivity();
        assertEquals(MessageCenterActivity.class.getName(), notices.getComponent().getClassName());
        assertEquals(1, notices.getIntExtra("type", 0));
        Robolectric.buildActivity(MessageCenterActivity.class, notices).setup();
    }

    /** Each message type's unread key, the house-list refresh for approvals and refusals, and the screen a tap opens. */
    @Test
    public void typeRouting() throws Exception {
        SysApplication.newMsgMap.clear();
        int[][] keys = {{1, 1}, {11, 1}, {2, 2}, {4, 2}, {6, 2}, {7, 2}, {8, 2}, {9, 2}, {5, 3}, {3, 4}, {12, 5}};
        for (int[] k : keys) {
            send(push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, k[0], "m" + k[0]));
            assertTrue(k[0] + "", SysApplication.newMsgMap.get(k[1]).contains("m" + k[0]));
        }
        int refreshes = 0;
        for (Intent s; (s = shadowOf(HomeTest.app()).getNextStartedService()) != null; )
            if ("action_app_unstart".equals(s.getAction())) refreshes++;
        assertEquals(4, refreshes);
        // the refresh with the app not started: no account, the saved dyId's houses, and the screens are still told
        HomeTest.app().setAccount(null);
        DataSpUtil.putDyId(HomeTest.app(), HomeTest.newUser("unstart").getString("account"));
        Robolectric.buildService(DoorBellService.class, new Intent("action_app_unstart")).create().startCommand(0, 1);
        waitFor(() -> shadowOf(HomeTest.app()).getBroadcastIntents().stream()
                .anyMatch(i -> "house_list_received_action".equals(i.getAction())));
        assertNull(shadowOf(HomeTest.app()).getNextStartedActivity()); // a help request opens no dialog unless the app is on top
        Object[][] screens = {{7, HouseDetailActivity.class}, {9, HouseDetailActivity.class}, {8, HouseApprovedActivity.class},
                {6, HouseApprovedActivity.class}, {4, HouseApprovedActivity.class}, {5, MessageCenterActivity.class},
                {1, MessageCenterActivity.class}, {2, HouseSMSActivity.class}, {3, ForHelpDialogActivity.class},
                {12, TalkActivity.class}, {11, null}};
        for (Object[] s : screens) {
            LaunchActByMsgUtil.startActivityForMsg(HomeTest.app(), (Integer) s[0], "x", "c");
            Intent i = shadowOf(HomeTest.app()).getNextStartedActivity();
            assertEquals(s[0] + "", s[1] == null ? null : ((Class<?>) s[1]).getName(), i == null ? null : i.getComponent().getClassName());
        }
    }
}
