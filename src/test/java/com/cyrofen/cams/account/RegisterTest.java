/*
 * Robolectric tests of registration. MobileRegisterActivity checks the phone and password, asks
 * the server whether the phone is taken, and then opens MobileVerifyActivity with both values. The
 * verify screen sends an SMS code on open and creates the account and its session when the right
 * code is submitted. Tests read codes and rows directly from the stub store. lastAlert is shared
 * with RecoverPasswordTest.
 */
package com.cyrofen.cams.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.account.MobileRegisterActivity;
import com.cyrofen.cams.main.account.MobileVerifyActivity;
import com.cyrofen.cams.main.home.MainPagerActivity;
import com.cyrofen.cams.testutil.StubServerRule;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * A phone with no user row at the start, unlike 13800138000, which the tests treat as already
     * registered.
     */
    private static final String PHONE = "13900139000";

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert (not a loading dialog), or "". */
    static String lastAlert() {
        // ProgressDialog is itself an AlertDialog, so a loading dialog or a dismissed alert would
        // otherwise be read. Returning "" for these cases, and for no dialog at all, lets waits on
        // length() > 0 hold until a real message shows.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || d instanceof ProgressDialog || !d.isShowing()) return "";
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The verify screen for PHONE/abcdef, after its SMS code went out. */
    private static MobileVerifyActivity openVerify() {
        // The same extras the register screen passes, as asserted in
        // phoneAndPasswordCheckedThenVerifyOpens.
        Intent in = new Intent().putExtra("phoneNumber", PHONE).putExtra("password", "abcdef");
        MobileVerifyActivity v = Robolectric.buildActivity(MobileVerifyActivity.class, in).setup().get();
        StubServerRule.await(() -> text(v, R.id.tips_tv).startsWith("验证码已发送"));
        return v;
    }

    private static String smsCode() {
        // The code the stub server stored for PHONE under module 1; the test reads it here instead
        // of receiving an SMS.
        return StubServerRule.server().store().first("captchas", "phoneNumber", PHONE, "module", 1).get("captcha").getAsString();
    }

    @Test
    public void phoneAndPasswordCheckedThenVerifyOpens() {
        MobileRegisterActivity a = Robolectric.buildActivity(MobileRegisterActivity.class).setup().get();
        EditText phone = a.findViewById(R.id.account_et);
        Button next = a.findViewById(R.id.next_btn);
        // Seven digits are not a full phone number, so next stays disabled even with a password
        // typed.
        phone.setText("1380013");
        ((EditText) a.findViewById(R.id.password_et)).setText("abcdef");
        assertFalse(next.isEnabled());

        phone.setText("13800138000");  // has an account already
        assertTrue(next.isEnabled());
        next.performClick();
        StubServerRule.await(() -> text(a, R.id.error_tips_tv).length() > 0);
        assertEquals("该手机号已注册，请直接登录", text(a, R.id.error_tips_tv));
        // A taken phone only shows the tip; no verify screen is started.
        assertNull(shadowOf(a).getNextStartedActivity());

        phone.setText(PHONE);
        next.performClick();
        StubServerRule.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent verify = shadowOf(a).getNextStartedActivity();
        assertEquals(MobileVerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(PHONE, verify.getStringExtra("phoneNumber"));
        assertEquals("abcdef", verify.getStringExtra("password"));
    }

    @Test
    public void codeCreatesAccountAndLogsIn() {
        MobileVerifyActivity v = openVerify();
        Button submit = v.findViewById(R.id.submit_btn);
        assertFalse(submit.isEnabled());
        EditText code = v.findViewById(R.id.captcha_et);
        code.setText("123");
        // Enter with a three-digit code must neither submit nor show a loading dialog, so no
        // dialog exists at all.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));  // Enter before the code is complete
        assertNull(ShadowAlertDialog.getLatestDialog());
        code.setText(smsCode());
        // Submit becomes enabled only once the full stored code is typed.
        assertTrue(submit.isEnabled());
        submit.performClick();
        StubServerRule.await(() -> lastAlert().length() > 0);

        assertEquals("账号注册成功，欢迎访问CAMS", lastAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only confirming the success alert leads on to the home screen.
        assertEquals(MainPagerActivity.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());

        Store db = StubServerRule.server().store();
        JsonObject user = db.first("users", "phoneNumber", PHONE);
        assertEquals("abcdef", user.get("password").getAsString());
        String token = MyApplication.getInstance().getUserInfo().getToken();
        JsonObject session = db.first("sessions", "token", token);
        // The new session row belongs to the newly created user, and its secret matches the one
        // the app saved.
        assertEquals(user.get("id"), session.get("userId"));
        assertEquals(MyApplication.getInstance().getUserInfo().getSecret(), session.get("secret").getAsString());
    }

    @Test
    public void resendWaitsSixtySeconds() {
        MobileVerifyActivity v = openVerify();
        Button resend = v.findViewById(R.id.get_captcha_btn);
        String first = smsCode();
        // Idling for 59 then 2 seconds brackets the resend countdown, as in RecoverPasswordTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(resend.isEnabled());
        assertEquals("重新发送", resend.getText().toString());

        resend.performClick();
        // The click disables the button at once, before the server answers.
        assertFalse(resend.isEnabled());
        StubServerRule.await(() -> text(v, R.id.tips_tv).startsWith("验证码已发送"));
        // A resend must produce a different code from the first one.
        assertNotEquals(first, smsCode());
    }

    @Test
    public void wrongCodeShowsServerMessage() {
        MobileVerifyActivity v = openVerify();
        ((EditText) v.findViewById(R.id.captcha_et)).setText("00000");  // codes have 6 digits
        v.findViewById(R.id.submit_btn).performClick();
        StubServerRule.await(() -> lastAlert().length() > 0);
        // The alert shows the server's own message. No user row is created, and the screen stays
        // open so the user can retry.
        assertEquals("验证码错误", lastAlert());
        assertNull(StubServerRule.server().store().first("users", "phoneNumber", PHONE));
        assertFalse(v.isFinishing());
    }

    @Test
    public void expiredCodeSendsBackToLogin() {
        MobileVerifyActivity v = openVerify();
        ((EditText) v.findViewById(R.id.captcha_et)).setText(smsCode());
        // The code row is removed after typing but before submitting, so the submit meets an
        // expired code.
        StubServerRule.server().store().table("captchas").remove(0);  // the code expired on the server (7002)
        v.findViewById(R.id.submit_btn).performClick();
        StubServerRule.await(v::isFinishing);

        assertEquals("授权超时，请重新授权", lastAlert());
        Intent login = shadowOf(v).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Login is opened with QUESID -1.
        assertEquals(-1, login.getIntExtra("QUESID", 0));
    }
}
