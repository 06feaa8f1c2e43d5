package com.welbefen.dy.doorbell;

import static com.welbefen.dy.doorbell.AccountTest.app;
import static com.welbefen.dy.doorbell.AccountTest.click;
import static com.welbefen.dy.doorbell.AccountTest.phone;
import static com.welbefen.dy.doorbell.AccountTest.signUp;
import static com.welbefen.dy.doorbell.AccountTest.text;
import static com.welbefen.dy.doorbell.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.welbefen.authorization_lib.AuthorizationActivity;
import com.welbefen.authorization_lib.WaitDialog;
import com.welbefen.dy.doorbell.activities.LoginActivity;
import com.welbefen.dy.doorbell.util.MD5Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Another app signs its user in with this app's account (authorization_lib.AuthorizationActivity). */
public class AuthorizationTest extends BackendTestCase {

    private static String resolve(Intent intent) {
        return app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
    }

    /** The caller's part: starts the authorization for a result as another app would; builds the screen it reaches. */
    private static ActivityController<AuthorizationActivity> callerStarts(Intent extras) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        caller.startActivityForResult(new Intent("com.welbefen.authorization").putExtras(extras), 1);
        Intent sent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(AuthorizationActivity.class.getName(), resolve(sent));
        return Robolectric.buildActivity(AuthorizationActivity.class, sent).setup();
    }

    /** The login that the authorization started for a result when no account is stored. */
    private static Intent loginRequest(Activity auth) {
        Intent login = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), resolve(login));
        return login;
    }

    private static LoginActivity loginFor(Intent request) {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(request)).setup().get();
    }

    @Test
    public void signsInThroughLoginReturnsTheAccountThenReauthorizesSilently() {
        String phone = phone();
        signUp(phone, "abc123");
        backend.registerApp("g7", "用小区管家帐号登录示例游戏", null);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "示例游戏";
        shadowOf(app().getPackageManager()).installPackage(game);

        ActivityController<AuthorizationActivity> c = callerStarts(new Intent().putExtra("game_gid", "g7").putExtra("packageName", game.packageName));
        AuthorizationActivity auth = c.get();
        Intent request = loginRequest(auth);
        LoginActivity login = loginFor(request);
        type(login, R.id.edUserName, phone);
        type(login, R.id.edPassword, "abc123");
        click(login, R.id.btn_login_submit);
        waitFor(login::isFinishing);
        c.pause();
        shadowOf(auth).receiveResult(request, shadowOf(login).getResultCode(), null);
        c.resume();
        waitFor(() -> text(auth, R.id.tv_game_describe).length() > 0);
        assertEquals("用小区管家帐号登录示例游戏", text(auth, R.id.tv_game_describe));
        assertEquals("示例游戏", text(auth, R.id.tv_game_name));
        assertEquals(phone, text(auth, R.id.tv_user_phone));

        click(auth, R.id.bt_enter);
        assertEquals(AuthorizationActivity.GAME_AUTHORIZATION_REQUEST_SUCCESS, shadowOf(auth).getResultCode());
        Intent back = shadowOf(auth).getResultIntent();
        String dyId = backend.account(phone).dyId;
        assertEquals(dyId, back.getStringExtra("game_dy_id"));
        assertEquals(phone, back.getStringExtra("game_dy_phone"));
        assertEquals(MD5Util.string2MD5(dyId + MD5Util.string2MD5("abc123")), back.getStringExtra("game_dy_token"));

        AuthorizationActivity again = callerStarts(back).get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WaitDialog && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(AuthorizationActivity.GAME_SECONDARY_AUTHORIZATION_RESULT_SUCCESS, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void leavingTheLoginOrCancellingReturnsMinusOne() {
        AuthorizationActivity auth = callerStarts(new Intent()).get();
        Intent request = loginRequest(auth);
        LoginActivity login = loginFor(request);
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(auth).receiveResult(request, shadowOf(login).getResultCode(), null);
        assertEquals(AuthorizationActivity.GAME_AUTHORIZATION_RESULT_FAIL, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());

        AuthorizationActivity other = callerStarts(new Intent()).get();
        click(other, R.id.bt_cancel);
        assertEquals(-1, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }
}
