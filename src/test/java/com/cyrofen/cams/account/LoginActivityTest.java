/*
 * Robolectric tests of the login screen against the stub server that StubServerRule exposes. Each
 * test opens the screen through open, types an account and a password with typeAndLogin, then
 * waits for the screen to finish or for a tip to appear. It then checks the started screen or the
 * returned result, the app's stored user info and rows in the stub store. The helpers are static
 * so that RecoverPasswordTest can drive the same screen.
 */
package com.cyrofen.cams.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.cyrofen.cams.AuthHelper;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.home.MainPagerActivity;
import com.cyrofen.cams.model.GUserModel;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.testutil.StubServerRule;
import com.cyrofen.cams.util.CryptoUtil;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Provides the stub server whose store() the tests read, and which they edit to set up
     * server-side state.
     */
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /** Opens the screen and waits for its authorization. */
    public static LoginActivity open(Intent intent) {
        // Clearing the saved authorization first makes the wait below meaningful. Without it, a
        // model left by an earlier open would satisfy the wait at once, and typing could begin
        // before this screen had its own authorization.
        AuthHelper.saveAuthorizeModel(null);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        StubServerRule.await(() -> AuthHelper.getAuthorizeModel() != null);
        return a;
    }

    public static void typeAndLogin(Activity a, String account, String password) {
        ((EditText) a.findViewById(R.id.account_et)).setText(account);
        ((EditText) a.findViewById(R.id.password_et)).setText(password);
        // The click starts local validation and, if the input passes, the login request.
        a.findViewById(R.id.login_btn).performClick();
    }

    static String tips(Activity a) {
        return ((TextView) a.findViewById(R.id.error_tips_tv)).getText().toString();
    }

    @Test
    public void logsInAndOpensHome() {
        LoginActivity a = open(new Intent());
        typeAndLogin(a, "13800138000", "123456");
        // The screen finishing is the sign that the login round trip completed.
        StubServerRule.await(a::isFinishing);

        assertEquals(MainPagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        GUserModel u = MyApplication.getInstance().getUserInfo();
        // Looks up the session row by the token the app saved, proving that the client and the
        // server agree on the token and the secret.
        JsonObject session = StubServerRule.server().store().first("sessions", "token", u.getToken());
        assertEquals("1", session.get("userId").getAsString());
        assertEquals(u.getSecret(), session.get("secret").getAsString());
        assertEquals("测试用户", u.getNickName());
        // The saved timestamp must have been set during this test, within the last minute.
        assertTrue(System.currentTimeMillis() - u.getTimestamp() < 60_000);
    }

    @Test
    public void callerWithQuesIdGetsTokenAndEncodedSecret() {
        // With QUESID and loginState present, the screen returns a RESULT_OK result echoing both
        // extras instead of opening home, unlike logsInAndOpensHome.
        Intent in = new Intent().putExtra("QUESID", 5005).putExtra("loginState", "st1");
        LoginActivity a = open(in);
        typeAndLogin(a, "13800138000", "123456");
        StubServerRule.await(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent out = shadowOf(a).getResultIntent();
        GUserModel u = MyApplication.getInstance().getUserInfo();
        assertEquals(5005, out.getIntExtra("QUESID", 0));
        assertEquals("st1", out.getStringExtra("loginState"));
        assertEquals(u.getToken(), out.getStringExtra("token"));
        // The token comes back as saved, but the secret comes back passed through
        // CryptoUtil.encode with true.
        assertEquals(CryptoUtil.encode(u.getSecret(), true), out.getStringExtra("secret"));
    }

    @Test
    public void placeAdminsLoginStoresItsPlaceAndAnotherUsersLoginRemovesIt() {
        // Mode 0 is MODE_PRIVATE. The place keys checked below live in this preferences file.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CamsPreferences", 0);
        LoginActivity admin = open(new Intent());
        typeAndLogin(admin, "13800138041", "123456");  // member41 runs place 1
        StubServerRule.await(admin::isFinishing);
        assertEquals("1", prefs.getString("placeId", null));
        assertEquals("幸福村文化礼堂", prefs.getString("placeName", null));

        // The order matters: the second login, by a different account, must clear the place that
        // the admin login stored.
        LoginActivity other = open(new Intent());
        typeAndLogin(other, "13800138000", "123456");
        StubServerRule.await(other::isFinishing);
        assertNull(prefs.getString("placeId", null));
        assertNull(prefs.getString("placeName", null));
    }

    @Test
    public void badInputAndWrongPasswordShowTips() {
        LoginActivity a = open(new Intent());
        // These tips are checked right after the click with no wait, so the malformed account and
        // the too-short password are rejected before any request is sent.
        typeAndLogin(a, "abc", "123456");
        assertEquals("账号输入错误", tips(a));
        typeAndLogin(a, "13800138000", "123");
        assertEquals("密码输入错误", tips(a));

        // A well-formed but wrong password has to reach the server, so this case waits for the
        // tip.
        typeAndLogin(a, "13800138000", "654321");
        StubServerRule.await(() -> tips(a).length() > 0);
        assertEquals("账号或密码错误", tips(a));
        assertNull(MyApplication.getInstance().getUserInfo().getToken());
        assertFalse(a.isFinishing());
    }

    @Test
    public void failedTokenLoginLetsTheUserTapLoginAgain() {
        LoginActivity a = open(new Intent());
        // Reflection reaches ApiClient's static getQueue to get the app's Volley queue, so the
        // test can watch its requests.
        RequestQueue queue = ReflectionHelpers.callStaticMethod(ApiClient.class, "getQueue",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        AtomicBoolean failed = new AtomicBoolean();
        // When the first /user-info request is queued, the listener deletes the first session row
        // so that the server rejects the new token. When that request finishes, failed is set, and
        // later /user-info requests are left alone so that the retry can succeed.
        queue.addRequestEventListener((request, event) -> {
            if (request.getUrl().endsWith("/user-info") && !failed.get()) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    StubServerRule.server().store().table("sessions").remove(0);  // the new session ended on the server
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    failed.set(true);
                }
            }
        });
        typeAndLogin(a, "13800138000", "123456");
        StubServerRule.await(failed::get);
        assertNull(MyApplication.getInstance().getUserInfo().getToken());

        // Clicks again without retyping, relying on the fields keeping their text after the failed
        // attempt.
        a.findViewById(R.id.login_btn).performClick();
        StubServerRule.await(a::isFinishing);
        assertNotNull(MyApplication.getInstance().getUserInfo().getToken());
    }

    @Test
    public void expiredAuthorizationIsRenewedAndLoginRetried() {
        LoginActivity a = open(new Intent());
        // Deleting the first authorization row invalidates the screen's authorization. The single
        // click must still end in a login, so the app has to renew the authorization and resend
        // the login itself.
        StubServerRule.server().store().table("authorizations").remove(0);  // the server forgot it (7001)
        typeAndLogin(a, "13800138000", "123456");
        StubServerRule.await(a::isFinishing);

        assertNotNull(MyApplication.getInstance().getUserInfo().getToken());
        assertEquals(MainPagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eyeToggleAgreementLinksAndWeChat() {
        LoginActivity a = open(new Intent());
        EditText pwd = a.findViewById(R.id.password_et);
        // The first click reveals the password and the second masks it again.
        a.findViewById(R.id.togglePwd_btn).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        a.findViewById(R.id.togglePwd_btn).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

        TextView agr = a.findViewById(R.id.agr_tv);
        Spanned text = (Spanned) agr.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The agreement text holds exactly two clickable spans. Each one opens
        // ArticleDetailActivity with its article id, and the page then built there must contain
        // the matching title.
        assertEquals(2, links.length);
        String[] ids = {"865adeda-e4b0-40c0-8fec-dc34f968dc1b", "0b8656f6-a8d8-4878-8c0f-6679660462f3"};
        String[] titles = {"用户协议", "个人隐私保护政策"};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(agr);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(ArticleDetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(ids[i], next.getStringExtra("articleId"));
            WebView page = Robolectric.buildActivity(ArticleDetailActivity.class, next).setup().get().findViewById(R.id.web_view);
            // The article page is loaded asynchronously after its data is fetched, so the test
            // waits for loadDataWithBaseURL.
            StubServerRule.await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(titles[i]));
        }

        // No WeChat package exists in the test environment, so the button only shows a toast.
        a.findViewById(R.id.wx_login_btn).performClick();
        assertEquals("用户未安装微信", ShadowToast.getTextOfLatestToast());
    }
}
