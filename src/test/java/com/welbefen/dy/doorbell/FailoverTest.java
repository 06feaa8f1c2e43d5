package com.welbefen.dy.doorbell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.welbefen.dy.doorbell.activities.LoginActivity;
import com.welbefen.dy.doorbell.util.UrlCommand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import standin.backend.BackendServer;

/** Server failover: the main address goes down while the app is in the background; back in front it moves to the standby. */
public class FailoverTest extends BackendTestCase {

    @Test
    public void mainDownMovesToStandbyAndAsksToLogInAgain() throws Exception {
        UrlCommand urls = HomeTest.app().getUrlCommand();
        String base = urls.BASE_URL, main = urls.BASE_MAIN_URL, standbyUrl = urls.BASE_STANDBY_URL;
        // a main and a standby of our own, sharing the backend's state, so the shared backend stays up
        BackendServer mainServer = backend.startStandby(0), standby = backend.startStandby(0);
        try {
            urls.switchBaseUrl(mainServer.baseUrl());
            urls.BASE_MAIN_URL = mainServer.baseUrl();
            urls.BASE_STANDBY_URL = standby.baseUrl();
            HomeTest.newUser("failover");
            ActivityController<? extends Activity> c = HomeTest.launch(new Intent());
            Activity home = c.get();
            assertNotNull(HomeTest.app().getAccount());
            // to the background, the main address goes down, back to the front
            ActivityManager am = (ActivityManager) HomeTest.app().getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(am).setProcesses(new ArrayList<>());
            c.pause().stop();
            mainServer.stop();
            c.restart().start().resume();
            waitFor(() -> shadowOf(home).peekNextStartedActivity() != null && ShadowToast.getLatestToast() != null);
            Intent login = shadowOf(home).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            assertEquals(2, login.getIntExtra("launchType", 0));
            assertEquals("服务器异常，请重新登录", HomeTest.toast());
            assertNull(HomeTest.app().getAccount());
            assertFalse(HomeTest.app().getSharedPreferences().getBoolean("isAutoLogin", true));
            assertEquals(standby.baseUrl() + "/guardWs/account/guardLogin", urls.POST_LOGIN);
            // logging in again reaches the standby (the main is down)
            LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
            ((EditText) screen.findViewById(R.id.edUserName)).setText(
                    HomeTest.app().getSharedPreferences().getString("userName", ""));
            ((EditText) screen.findViewById(R.id.edPassword)).setText("123456");
            screen.findViewById(R.id.btn_login_submit).performClick();
            waitFor(() -> HomeTest.app().getAccount() != null);
        } finally {
            urls.switchBaseUrl(base);
            urls.BASE_MAIN_URL = main;
            urls.BASE_STANDBY_URL = standbyUrl;
            mainServer.stop();
            standby.stop();
        }
    }
}
