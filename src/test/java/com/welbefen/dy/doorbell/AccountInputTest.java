package com.welbefen.dy.doorbell;

import static com.welbefen.dy.doorbell.AccountTest.click;
import static com.welbefen.dy.doorbell.AccountTest.error;
import static com.welbefen.dy.doorbell.AccountTest.open;
import static com.welbefen.dy.doorbell.AccountTest.phone;
import static com.welbefen.dy.doorbell.AccountTest.signUp;
import static com.welbefen.dy.doorbell.AccountTest.toast;
import static com.welbefen.dy.doorbell.AccountTest.type;
import static com.welbefen.dy.doorbell.AccountTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.CheckBox;

import com.welbefen.dy.doorbell.activities.PwdModifyActivity;
import com.welbefen.dy.doorbell.activities.RegisterActivity;
import com.welbefen.dy.doorbell.activities.RetrievePwdActivity;
import com.welbefen.dy.doorbell.activities.VerificaPhoneActivity;
import com.welbefen.dy.doorbell.activities.VerificalEmailActivity;
import com.welbefen.dy.doorbell.util.MD5Util;

import org.junit.Test;

/** Checked mistakes on the account screens: refused before the server is asked, or by the server with its message. */
public class AccountInputTest extends BackendTestCase {

    @Test
    public void registerRefusesBadInputAndTheAgreementGatesTheButton() {
        RegisterActivity reg = open(RegisterActivity.class);
        String user = "1" + user();
        type(reg, R.id.et_username_register, user);
        type(reg, R.id.et_pwd_username_register, "abc123");
        click(reg, R.id.btn_register);
        assertEquals("用户名必须是英文数字下划线组合，长度5-25位，且不能以数字开头", error(reg, R.id.et_username_register));
        click(reg, R.id.btn_username_nextview);
        type(reg, R.id.et_phone_register, "12345678901");
        click(reg, R.id.btn_sms_code_btn);
        assertEquals("电话号码不正确", error(reg, R.id.et_phone_register));
        assertNull(backend.lastSmsCode("12345678901"));
        ((CheckBox) reg.findViewById(R.id.checkbox_agreement)).setChecked(false);
        assertFalse(reg.findViewById(R.id.btn_register).isEnabled());
        assertNull(backend.account(user));
    }

    @Test
    public void registerShowsTheServersRefusalOfAWrongSmsCode() {
        String phone = phone();
        RegisterActivity reg = open(RegisterActivity.class);
        click(reg, R.id.btn_username_nextview);
        type(reg, R.id.et_phone_register, phone);
        click(reg, R.id.btn_sms_code_btn);
        waitFor(() -> "发送成功".equals(toast()));
        type(reg, R.id.etValidateCode, "000000".equals(backend.lastSmsCode(phone)) ? "111111" : "000000");
        type(reg, R.id.et_pwd_phone_register, "abc123");
        click(reg, R.id.btn_register);
        waitFor(() -> "验证码错误或已过期".equals(toast()));
        assertNull(backend.account(phone));
    }

    @Test
    public void retrieveRefusesABadPhoneAnEmptyCodeAndABadEmail() {
        Activity r = open(RetrievePwdActivity.class);
        type(r, R.id.et_phone_retrieve, "1234");
        click(r, R.id.btn_sms_code_btn);
        assertEquals("手机号码格式不正确", error(r, R.id.et_phone_retrieve));
        type(r, R.id.et_phone_retrieve, phone());
        click(r, R.id.btn_retrieve_pwd_by_phone_next);
        assertEquals("验证码不能为空", error(r, R.id.etValidateCode));
        click(r, R.id.btn_link_goto_email_retrieve_pwd);
        type(r, R.id.et_retrieve_pwd_by_email, "a@b");
        click(r, R.id.btn_retrieve_pwd_by_email_submit);
        assertEquals("邮箱格式不正确", error(r, R.id.et_retrieve_pwd_by_email));
        assertFalse(r.isFinishing());
    }

    @Test
    public void passwordChangeRefusesMismatchedPasswordsAndAWrongOldOne() {
        String user = user();
        signUp(user, "abc123");
        PwdModifyActivity m = open(PwdModifyActivity.class);
        type(m, R.id.original_pwd_edit, "abc123");
        type(m, R.id.new_pwd_edit, "new456");
        type(m, R.id.pwd_valid_edit, "new457");
        click(m, R.id.btn_submit);
        assertEquals("确认密码与新密码不相同", error(m, R.id.pwd_valid_edit));
        type(m, R.id.original_pwd_edit, "wrong1");
        type(m, R.id.pwd_valid_edit, "new456");
        click(m, R.id.btn_submit);
        waitFor(() -> "原密码错误".equals(toast()));
        assertFalse(m.isFinishing());
        assertEquals(MD5Util.string2MD5("abc123"), backend.account(user).pwd);
    }

    @Test
    public void verificationRefusesABadPhoneAndAnEmptyOrBadEmail() {
        Activity v = open(VerificaPhoneActivity.class);
        type(v, R.id.et_phone, "1234");
        click(v, R.id.btn_sms_code_btn);
        assertEquals("电话号码不正确", error(v, R.id.et_phone));
        Activity e = open(VerificalEmailActivity.class);
        click(e, R.id.rightBtn);
        assertEquals("请输入邮箱！", toast());
        type(e, R.id.verify_et_mail, "abc");
        click(e, R.id.rightBtn);
        assertEquals("邮箱格式不正确，请重新输入！", toast());
        assertFalse(e.isFinishing());
    }
}
