package com.welbefen.dy.doorbell;

import static com.welbefen.dy.doorbell.AccountTest.app;
import static com.welbefen.dy.doorbell.AccountTest.click;
import static com.welbefen.dy.doorbell.AccountTest.error;
import static com.welbefen.dy.doorbell.AccountTest.last;
import static com.welbefen.dy.doorbell.AccountTest.next;
import static com.welbefen.dy.doorbell.AccountTest.open;
import static com.welbefen.dy.doorbell.AccountTest.signUp;
import static com.welbefen.dy.doorbell.AccountTest.text;
import static com.welbefen.dy.doorbell.AccountTest.type;
import static com.welbefen.dy.doorbell.AccountTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welbefen.dy.doorbell.activities.FirstPageActivity;
import com.welbefen.dy.doorbell.activities.LoginActivity;

import org.junit.Test;

/** Logging in (LoginActivity) against the backend stand-in. */
public class LoginTest extends BackendTestCase {

    /** A registered account that has logged out, and a fresh login screen. */
    private static LoginActivity loggedOut(String user) {
        signUp(user, "abc123");
        app().setAccount(null);
        app().getSharedPreferences().edit().clear().commit();
        last();
        return open(LoginActivity.class);
    }

    @Test
    public void registeredAccountLandsOnTheHomeScreenLoggedIn() {
        String user = user();
        LoginActivity login = loggedOut(user);
        type(login, R.id.edUserName, user);
        type(login, R.id.edPassword, "abc123");
        click(login, R.id.btn_login_submit);
        waitFor(login::isFinishing);
        assertEquals(FirstPageActivity.class, next().getClass());
        assertEquals(backend.account(user).dyId, app().getAccount().getAccount());
        assertEquals(user, app().getSharedPreferences().getString("userName", ""));
        assertFalse(app().getSharedPreferences().getAll().containsValue("abc123")); // the password itself is not kept
    }

    @Test
    public void wrongPasswordShowsTheServersMessageThenVisitorGoesHome() {
        String user = user();
        LoginActivity login = loggedOut(user);
        type(login, R.id.edUserName, user);
        type(login, R.id.edPassword, "wrong1");
        click(login, R.id.btn_login_submit);
        waitFor(() -> !text(login, R.id.tv_login_fail_tip).isEmpty());
        assertEquals("密码错误", text(login, R.id.tv_login_fail_tip));
        assertFalse(login.isFinishing());
        click(login, R.id.btn_visitor_login);
        assertEquals(FirstPageActivity.class, next().getClass());
        assertFalse(app().isAccountLogin());
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.btn_login_submit);
        assertEquals("请填写登录帐号", error(login, R.id.edUserName));
        type(login, R.id.edUserName, user());
        click(login, R.id.btn_login_submit);
        assertEquals("密码不能为空", error(login, R.id.edPassword));
        assertNull(last());
    }
}
