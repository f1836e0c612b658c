/*
 * Robolectric tests of password recovery. The setup opens the SMS screen for a remembered but
 * logged-out user and requests a code. One test checks the code, sets a new password on the next
 * screen, and proves that login accepts the new password and rejects the old one. The other checks
 * the resend countdown and the back buttons. It reuses LoginActivityTest's helpers and
 * RegisterTest.lastAlert.
 */
package com.cyrofen.cams.account;

import static com.cyrofen.cams.account.RegisterTest.lastAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.account.RecoverPasswordSetPasswordActivity;
import com.cyrofen.cams.main.account.RecoverPasswordSmsVerifyActivity;
import com.cyrofen.cams.model.GUserModel;
import com.cyrofen.cams.testutil.StubServerRule;
import com.cyrofen.cams.util.JsonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * Opened by openAndSendCode before each test, with a code already requested.
     */
    private RecoverPasswordSmsVerifyActivity sms;

    /** The screen opened by a user whose account the app remembers (logged out), code requested. */
    @Before
    public void openAndSendCode() {
        // A null token and secret with a known phone number model a logged-out user. The screen
        // prefills the account field from this user info.
        MyApplication.getInstance().setUserInfo(null, null, JsonUtil.fromJson("{\"userName\":\"test\",\"phoneNumber\":\"13800138000\"}", GUserModel.class), 0);
        sms = Robolectric.buildActivity(RecoverPasswordSmsVerifyActivity.class).setup().get();
        assertEquals("13800138000", ((EditText) sms.findViewById(R.id.account_et)).getText().toString());
        sms.findViewById(R.id.get_captcha_btn).performClick();
        // Waits for any "sent" tip, then checks the exact text. The number is masked down to its
        // first three and last four digits, so 13800138000 becomes 138****8000.
        StubServerRule.await(() -> tips().startsWith("验证码已发送"));
        assertEquals("验证码已发送至 138****8000", tips());
    }

    private String tips() {
        return ((TextView) sms.findViewById(R.id.error_tips_tv)).getText().toString();
    }

    @Test
    public void codeCheckedThenNewPasswordLogsIn() {
        // Reads the code from the stub store instead of an SMS, selecting the row by phone number
        // and module 3.
        String code = StubServerRule.server().store().first("captchas", "phoneNumber", "13800138000", "module", 3)
                .get("captcha").getAsString();
        ((EditText) sms.findViewById(R.id.captcha_et)).setText(code);
        sms.findViewById(R.id.submit_btn).performClick();
        // peekNextStartedActivity waits without consuming the intent; the following
        // getNextStartedActivity consumes it.
        StubServerRule.await(() -> shadowOf(sms).peekNextStartedActivity() != null);
        Intent next = shadowOf(sms).getNextStartedActivity();
        assertEquals(RecoverPasswordSetPasswordActivity.class.getName(), next.getComponent().getClassName());

        RecoverPasswordSetPasswordActivity set = Robolectric.buildActivity(RecoverPasswordSetPasswordActivity.class, next).setup().get();
        ((EditText) set.findViewById(R.id.password_et)).setText("newpass1");
        set.findViewById(R.id.submit_btn).performClick();
        StubServerRule.await(() -> lastAlert().length() > 0);
        assertEquals("密码设置成功，请重新登陆", lastAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the dialog button run before the next started
        // screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

        LoginActivity login = LoginActivityTest.open(new Intent());
        LoginActivityTest.typeAndLogin(login, "13800138000", "123456");
        // The old password "123456" is now refused by the server.
        StubServerRule.await(() -> LoginActivityTest.tips(login).length() > 0);
        assertEquals("账号或密码错误", LoginActivityTest.tips(login));
        LoginActivityTest.typeAndLogin(login, "13800138000", "newpass1");
        StubServerRule.await(login::isFinishing);
        // The stub user row 1 holds the new password as typed.
        assertEquals("newpass1", StubServerRule.server().store().find("users", "1").get("password").getAsString());
    }

    @Test
    public void resendAfterCountdownAndBackButtons() {
        Button resend = sms.findViewById(R.id.get_captcha_btn);
        // The button stays disabled at 59 seconds and is enabled by 61, which brackets the
        // countdown at about a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("重新发送", resend.getText().toString());
        assertTrue(resend.isEnabled());

        sms.findViewById(R.id.back_btn).performClick();
        assertTrue(sms.isFinishing());
        // Opened directly with only a phone number extra, since this test does not pass the code
        // check.
        RecoverPasswordSetPasswordActivity set = Robolectric.buildActivity(RecoverPasswordSetPasswordActivity.class,
                new Intent().putExtra("phoneNumber", "13800138000")).setup().get();
        set.findViewById(R.id.back_btn).performClick();
        assertTrue(set.isFinishing());
    }
}
