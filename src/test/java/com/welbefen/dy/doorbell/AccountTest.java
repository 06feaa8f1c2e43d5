package com.welbefen.dy.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbefen.dy.doorbell.activities.AboutClientActivity;
import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.activities.LoginActivity;
import com.welbefen.dy.doorbell.activities.PersonalSecurityDegreeActivity;
import com.welbefen.dy.doorbell.activities.PwdModifyActivity;
import com.welbefen.dy.doorbell.activities.RegisterActivity;
import com.welbefen.dy.doorbell.activities.RetrievePwdActivity;
import com.welbefen.dy.doorbell.activities.SelectCityActivity;
import com.welbefen.dy.doorbell.activities.WebViewActivity;
import com.welbefen.dy.doorbell.activities.WelcomeActivity;
import com.welbefen.dy.doorbell.util.MD5Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.time.Duration;

/** Account jobs: register, retrieve and change the password, auto-login at start, security score, agreements. */
public class AccountTest extends BackendTestCase {
    private static int seq = (int) (System.nanoTime() / 1000 % 1000000);

    static String user() { return "acct_" + seq++; }
    static String phone() { return String.format("1390%07d", seq++); }
    static <T extends Activity> T open(Class<T> c) { return Robolectric.buildActivity(c).setup().get(); }
    static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static String error(Activity a, int id) { return String.valueOf(((TextView) a.findViewById(id)).getError()); }
    /** A user's tap, a second after the last one (the app ignores taps 500 ms apart). */
    static void click(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
    /** The intent of the screen started last; forgets the earlier ones (recorded app-wide, newest first). */
    static Intent last() {
        Intent last = shadowOf(app()).getNextStartedActivity();
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        return last;
    }
    /** Builds the screen started last. */
    static Activity next() {
        Intent i = last();
        return Robolectric.buildActivity(AppStartTest.launchClass(i), i).setup().get();
    }

    /** Registers through RegisterActivity: the phone panel (with its SMS code) for digits, email for '@', else username. */
    static RegisterActivity signUp(String login, String pwd) {
        RegisterActivity reg = open(RegisterActivity.class);
        if (login.contains("@")) {
            click(reg, R.id.btn_username_previousview);
            type(reg, R.id.et_email_register, login);
            type(reg, R.id.et_pwd_email_register, pwd);
        } else if (login.matches("\\d+")) {
            click(reg, R.id.btn_username_nextview);
            type(reg, R.id.et_phone_register, login);
            click(reg, R.id.btn_sms_code_btn);
            waitFor(() -> backend.lastSmsCode(login) != null);
            type(reg, R.id.etValidateCode, backend.lastSmsCode(login));
            type(reg, R.id.et_pwd_phone_register, pwd);
        } else {
            type(reg, R.id.et_username_register, login);
            type(reg, R.id.et_pwd_username_register, pwd);
        }
        click(reg, R.id.btn_register);
        waitFor(reg::isFinishing);
        return reg;
    }

    /** Starts the app from its splash (not the first run) and builds the screen it leads to. */
    static Activity startApp() {
        app().getSharedPreferences().edit().putBoolean("isFirstRunning", false).commit();
        last();
        open(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return next();
    }

    @Test
    public void registerByPhoneWithSmsCodeThenSelectCity() {
        String phone = phone();
        RegisterActivity reg = signUp(phone, "abc123");
        assertEquals(View.VISIBLE, reg.findViewById(R.id.layout_register_phone).getVisibility());
        assertEquals(View.GONE, reg.findViewById(R.id.layout_register_username).getVisibility());
        TextView sms = reg.findViewById(R.id.btn_sms_code_btn);
        assertTrue(sms.getText().toString().matches("\\d+ 秒后重发") && !sms.isClickable());
        assertEquals("注册成功！", toast());
        assertEquals(backend.account(phone).dyId, app().getAccount().getAccount());
        assertEquals(phone, app().getSharedPreferences().getString("userName", ""));
        Intent city = last();
        assertEquals(SelectCityActivity.class.getName(), city.getComponent().getClassName());
        assertEquals(1, city.getIntExtra("launchType", 0));
        click(reg, R.id.agreement_link_btn);
        assertEquals(1, last().getIntExtra("type", 0));
    }

    @Test
    public void retrievePasswordByPhoneWithSmsCode() {
        String phone = phone();
        signUp(phone, "old123");
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.bnt_forget_password);
        Activity r = next();
        type(r, R.id.et_phone_retrieve, phone);
        click(r, R.id.btn_sms_code_btn);
        waitFor(() -> "发送成功".equals(toast()));
        type(r, R.id.etValidateCode, backend.lastSmsCode(phone));
        click(r, R.id.btn_retrieve_pwd_by_phone_next);
        waitFor(() -> r.findViewById(R.id.layout_retrieve_pwd_modify_pwd).getVisibility() == View.VISIBLE);
        type(r, R.id.new_pwd_edit, "new456");
        type(r, R.id.pwd_valid_edit, "new456");
        click(r, R.id.btn_modify_pwd_submit);
        waitFor(r::isFinishing);
        assertEquals(MD5Util.string2MD5("new456"), backend.account(phone).pwd);
    }

    @Test
    public void retrievePasswordByEmailSendsTheMail() {
        String mail = user() + "@example.com";
        signUp(mail, "old123");
        Activity r = open(RetrievePwdActivity.class);
        click(r, R.id.btn_link_goto_email_retrieve_pwd);
        assertEquals(View.VISIBLE, r.findViewById(R.id.layout_retrieve_pwd_by_email).getVisibility());
        type(r, R.id.et_retrieve_pwd_by_email, mail);
        click(r, R.id.btn_retrieve_pwd_by_email_submit);
        waitFor(r::isFinishing);
        assertTrue(toast().startsWith("我们已经发送了一封验证邮件"));
        assertNotNull(backend.lastMailLink(mail));
    }

    @Test
    public void changedPasswordIsUsedByAutoLoginAtTheNextStart() {
        String user = user();
        signUp(user, "old123");
        PwdModifyActivity m = open(PwdModifyActivity.class);
        type(m, R.id.original_pwd_edit, "old123");
        type(m, R.id.new_pwd_edit, "new456");
        type(m, R.id.pwd_valid_edit, "new456");
        click(m, R.id.btn_submit);
        waitFor(m::isFinishing);
        assertEquals("密码修改成功", toast());
        // neither the registration's password nor the new one is kept, only what auto-login sends
        assertFalse(app().getSharedPreferences().getAll().containsValue("old123") || app().getSharedPreferences().getAll().containsValue("new456"));
        app().setAccount(null);
        assertEquals(FirstPageActivity.class, startApp().getClass());
        assertTrue(app().isAccountLogin());
        assertEquals(backend.account(user).dyId, app().getAccount().getAccount());
    }

    @Test
    public void startWithAStaleSavedAccountArrivesAsVisitor() {
        app().getSharedPreferences().edit().putString("userName", user()).putString("userPwd", "abc123").commit();
        assertEquals(FirstPageActivity.class, startApp().getClass());
        assertFalse(app().isAccountLogin());
    }

    @Test
    public void verifiedPhoneAndEmailRaiseTheSecurityScore() {
        String user = user(), phone = phone(), mail = user + "@example.com";
        signUp(user, "abc123");
        ActivityController<PersonalSecurityDegreeActivity> c = Robolectric.buildActivity(PersonalSecurityDegreeActivity.class).setup();
        Activity s = c.get();
        assertEquals("0分", text(s, R.id.tv_total));
        click(s, R.id.security_btn_phone);
        Activity v = next();
        type(v, R.id.et_phone, phone);
        click(v, R.id.btn_sms_code_btn);
        waitFor(() -> "发送成功".equals(toast()));
        type(v, R.id.et_sms_code, backend.lastSmsCode(phone));
        click(v, R.id.rightBtn);
        waitFor(v::isFinishing);
        click(s, R.id.security_btn_email);
        Activity e = next();
        type(e, R.id.verify_et_mail, mail);
        click(e, R.id.rightBtn);
        waitFor(e::isFinishing);
        c.pause().resume();
        assertEquals("20分", text(s, R.id.tv_total));
        assertEquals(20, ((SeekBar) s.findViewById(R.id.security_seekBar)).getProgress());
        assertEquals(phone, backend.account(user).phone);
        assertNotNull(backend.lastMailLink(mail));
    }

    @Test
    public void aboutAndAgreementsLoadTheirAssets() throws Exception {
        String[] assets = {null, "register_service_agreement.htm", "integral_instruction.htm",
                "pprotect_service_agreement.htm", "sos_service_agreement.htm"};
        Activity about = open(AboutClientActivity.class);
        int[][] rows = {{R.id.layout_ajb_software_license, 1}, {R.id.layout_sos_service_agreement, 4},
                {R.id.layout_protect_service_agreement, 3}, {0, 2}};
        for (int[] row : rows) {
            WebViewActivity w;
            if (row[0] != 0) {
                click(about, row[0]);
                w = (WebViewActivity) next();
            } else {
                w = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("type", 2)).setup().get();
            }
            assertEquals(row[1], w.getIntent().getIntExtra("type", 0));
            assertEquals("file:///android_asset/" + assets[row[1]], shadowOf(w.webView).getLastLoadedUrl());
            try (InputStream in = w.getAssets().open(assets[row[1]])) {
                assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body>"));
            }
        }
    }
}
