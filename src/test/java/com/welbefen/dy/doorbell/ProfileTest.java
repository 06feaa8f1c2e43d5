package com.welbefen.dy.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.activities.MyselfActivity;
import com.welbefen.dy.doorbell.activities.PersonGuardActivity;
import com.welbefen.dy.doorbell.activities.PersonalInfoActivity;
import com.welbefen.dy.doorbell.application.SysApplication;
import com.welbefen.dy.doorbell.util.MD5Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.backend.BackendServer;

/** Personal centre (sign-in, PersonGuard) and the account edits, from an auto-login start. */
public class ProfileTest extends BackendTestCase {

    /** Registers a fresh user name on the backend, lets the app start with auto-login and returns the home screen. */
    static Activity loggedInHome(String user) throws Exception {
        SysApplication app = (SysApplication) RuntimeEnvironment.getApplication();
        HttpURLConnection c = (HttpURLConnection) new URL(app.getUrlCommand().POST_REGISTER).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("type=2&account=" + URLEncoder.encode(user, "UTF-8") + "&pwd=" + MD5Util.string2MD5("pw1234"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        app.getSharedPreferences().edit().putBoolean("isFirstRunning", false).putString("userName", user)
                .putString("userPwd", "pw1234").commit();
        return start(true);
    }

    /** Starts the launcher's splash (not a first run) and returns the home screen it leads to. */
    static Activity start(boolean login) {
        SysApplication app = (SysApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(AppStartTest.launchClass(launch), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // the login reply reaches the main thread after the finish callback has started the home screen
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null && (!login || app.getAccount() != null));
        return next(splash);
    }

    /** Builds the screen the activity started last and steps the clock past the double-tap guard. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        T screen = (T) Robolectric.buildActivity(AppStartTest.launchClass(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the app's last custom toast (plain or bonus). */
    @Test
    public void personalCentreSignsInOnceAndOpensPersonGuard() throws Exception {
        String user = "self" + System.nanoTime() % 1000000;
        Activity home = loggedInHome(user);
        assertEquals(FirstPageActivity.class, home.getClass());
        click(home, R.id.layout_grzx);
        MyselfActivity me = next(home);
        BackendServer.Acc acc = backend.account(user);
        assertEquals("(" + acc.dyId + ")", ((TextView) me.findViewById(R.id.tv_user_name)).getText().toString());
        TextView right = me.findViewById(R.id.rightBtn);
        assertEquals("签到", right.getText().toString());
        click(me, R.id.rightBtn);
        waitFor(() -> "已签到".contentEquals(right.getText()));
        assertEquals("5", toast());
        assertEquals("积分5", ((TextView) me.findViewById(R.id.tv_integral)).getText().toString());
        assertEquals(5, acc.score);
        click(me, R.id.layout_my_security_site);
        assertEquals(PersonGuardActivity.class, next(me).getClass());
    }

    /** Opens an edit screen from the account screen, fills its text field (if any), saves and waits until it closes. */
    static void edit(Activity info, int row, String text, int... taps) {
        click(info, row);
        Activity screen = next(info);
        if (text != null) {
            ((EditText) screen.findViewById(R.id.et_content)).setText(text);
        }
        for (int id : taps) {
            click(screen, id);
        }
        waitFor(screen::isFinishing);
    }

    @Test
    public void accountEditsAndAvatarUploadReachTheServer() throws Exception {
        String user = "self" + System.nanoTime() % 1000000;
        Activity home = loggedInHome(user);
        click(home, R.id.layout_grzx);
        Activity me = next(home);
        click(me, R.id.layout_user);
        Intent open = shadowOf(me).getNextStartedActivity();
        ActivityController<PersonalInfoActivity> ctl = Robolectric.buildActivity(PersonalInfoActivity.class, open).setup();
        PersonalInfoActivity info = ctl.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        edit(info, R.id.layout_user_nickname, "小明", R.id.btn_save);
        edit(info, R.id.layout_user_sex, null, R.id.layout_remale, R.id.rightBtn);
        edit(info, R.id.layout_user_signature, "邻里互助", R.id.btn_save);
        BackendServer.Acc acc = backend.account(user);
        assertEquals("小明", acc.nickName);
        assertEquals(2, acc.sex);
        assertEquals("邻里互助", acc.signature);
        ctl.pause().resume();
        assertEquals("小明", ((TextView) info.findViewById(R.id.tv_user_nickname)).getText().toString());
        assertEquals("女", ((TextView) info.findViewById(R.id.tv_user_sex)).getText().toString());

        // avatar: the pop-up's gallery button, then the gallery and the crop app hand back their results
        click(info, R.id.layout_user_photo);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.btn_pick_photo).performClick();
        assertFalse(pop.isShowing());
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(picture.toPath(), jpeg);
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(picture), crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(out.getPath()).toPath(), jpeg);
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, null);
        SysApplication app = (SysApplication) RuntimeEnvironment.getApplication();
        waitFor(() -> app.getAccount().getImagePath() != null);
        assertEquals(acc.imagePath, app.getAccount().getImagePath());
        assertArrayEquals(jpeg, backend.state.files.get(acc.imagePath.substring(acc.imagePath.indexOf("/files/") + 7)));
        assertEquals("修改成功", toast());
    }
}
