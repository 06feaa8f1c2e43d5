package com.welbefen.dy.doorbell;

import static com.welbefen.dy.doorbell.ProfileTest.click;
import static com.welbefen.dy.doorbell.ProfileTest.next;
import static com.welbefen.dy.doorbell.ProfileTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.callplug.activity.utlis.CommonUtils;
import com.welbefen.callplug.service.KeepAliveService;
import com.welbefen.dy.doorbell.activities.AboutClientActivity;
import com.welbefen.dy.doorbell.activities.DoorBellService;
import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.application.SysApplication;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

/** Settings: the new-version dot, sharing the app, feedback, about, exiting the app; then the logout that turns auto-login off. */
public class SettingTest extends BackendTestCase {
    private BackendServer.Version seeded = backend.state.version;

    /** Puts the backend's current version back, so other tests' screens see no update. */
    @After
    public void restoreVersion() {
        backend.state.version = seeded;
    }

    @Test
    public void settingsShareFeedbackAboutExitAndLogout() throws Exception {
        String user = "self" + System.nanoTime() % 1000000;
        Activity home = ProfileTest.loggedInHome(user);
        SysApplication app = (SysApplication) RuntimeEnvironment.getApplication();
        backend.publishVersion(seeded.num + 1, "9.9", null);
        click(home, R.id.layout_grzx);
        Activity me = next(home);
        click(me, R.id.layout_set);
        Activity setting = next(me);
        assertEquals(app.getVersionName(), ((TextView) setting.findViewById(R.id.tv_current_version)).getText().toString());
        waitFor(() -> setting.findViewById(R.id.iv_has_new_version).getVisibility() == View.VISIBLE);

        click(setting, R.id.layout_share_app);
        waitFor(() -> app.getAccount().getScore() == 2);
        assertEquals("2", toast());
        assertEquals(2, backend.account(user).score);

        click(setting, R.id.layout_feedback);
        Activity feedback = next(setting);
        click(feedback, R.id.phone_layout);
        View phones = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        phones.findViewById(R.id.btn_phone).performClick();
        Intent dial = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + feedback.getString(R.string.suppory_phone), dial.getDataString());
        ((EditText) feedback.findViewById(R.id.feedback_ed)).setText("门铃声音太小");
        click(feedback, R.id.submit_btn);
        waitFor(feedback::isFinishing);
        String[] sent = backend.state.feedback.get(backend.state.feedback.size() - 1);
        assertArrayEquals(new String[]{app.getAccount().getAccount(), "4", "门铃声音太小"}, sent);

        click(setting, R.id.layout_about_app);
        assertEquals(AboutClientActivity.class, next(setting).getClass());

        // 退出应用 closes every screen and keeps the account: the next start logs in again
        assertEquals("退出应用", ((TextView) setting.findViewById(R.id.btn_user_exit)).getText().toString());
        click(setting, R.id.btn_user_exit);
        assertEquals("您确定要退出门铃助手？", GuardTest.dialog(R.id.custom_dialog_sure));
        assertTrue(home.isFinishing() && me.isFinishing() && setting.isFinishing() && app.isAccountLogin());
        home = ProfileTest.start(true);
        click(home, R.id.layout_grzx);
        me = next(home);

        // logout from the account screen: no auto-login any more, push and the door-call link told to stop
        click(me, R.id.layout_user);
        Activity info = next(me);
        shadowOf(app).clearStartedServices();
        click(info, R.id.btn_user_exit);
        assertNull(app.getAccount());
        assertFalse(app.getSharedPreferences().getBoolean("isAutoLogin", true));
        assertEquals("", app.getSharedPreferences().getString("userPwd", null));
        assertEquals(FirstPageActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        Intent link = shadowOf(app).getNextStartedService(), push = shadowOf(app).getNextStartedService();
        assertEquals("action_update_house_list", link.getAction());
        assertEquals("action_set_jpush", push.getAction());
        assertEquals(146, push.getIntExtra("tag", 0));
        Robolectric.buildService(DoorBellService.class, link).create().startCommand(0, 1);
        assertTrue(CommonUtils.getDisableService(app));
        assertEquals(KeepAliveService.ACTION_STOP_REQUEST_SERVER, shadowOf(app).getNextStartedService().getAction());
    }
}
