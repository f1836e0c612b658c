package com.cyrofen.cams.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.home.MainPagerActivity;
import com.cyrofen.cams.main.my.comment.CommentListActivity;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.testutil.StubServerRule;
import com.cyrofen.cams.util.CryptoUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnedex.jsbridge.BridgeWebView;
import com.ralnedex.sdk.ZGleWebView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import stub.Store;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleDetailActivityTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * An explicit intent for the screen, carrying only an article id.
     */
    private static Intent article(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class).putExtra("articleId", id);
    }

    private static ArticleDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf((ZGleWebView) a.findViewById(R.id.web_view));
    }

    /** Opens article 1 (template) and waits until its page is built. */
    private static ArticleDetailActivity openTemplateArticle() {
        ArticleDetailActivity a = open(article("1"));
        // A template article counts as ready once its generated HTML has been handed to
        // loadDataWithBaseURL.
        StubServerRule.await(() -> web(a).getLastLoadDataWithBaseURL() != null);
        return a;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reports the page as loaded, as the WebView does; returns the last script then run in it. */
    private static String scriptRunWhenPageFinishes(Activity a) {
        ZGleWebView view = a.findViewById(R.id.web_view);
        // Calls the client registered on the view directly. With ZGleWebViewClient, onPageFinished
        // evaluates the view's extensionScript, which the shadow records as the last evaluated
        // JavaScript.
        web(a).getWebViewClient().onPageFinished(view, web(a).getLastLoadedUrl());
        return web(a).getLastEvaluatedJavascript();
    }

    private static SharedPreferences webPrefs() {
        // The file where the app caches the fetched JS extension, under the key "WebJsExContent".
        return RuntimeEnvironment.getApplication().getSharedPreferences("WebPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void deepLink_fillsTemplate_appliesFlags_andBackReturnsHome() {
        // The query flags are checked below: footerHide=1 hides the footer, menuEnable=0 hides the
        // more icon, and quitEnable=1 shows the quit icon.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cams://article?articleId=1&footerHide=1&menuEnable=0&quitEnable=1"));
        assertEquals(ArticleDetailActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ArticleDetailActivity a = open(link);
        StubServerRule.await(() -> web(a).getLastLoadDataWithBaseURL() != null);

        ShadowWebView.LoadDataWithBaseURL page = web(a).getLastLoadDataWithBaseURL();
        // The base URL points at the app's html assets, so relative paths in the template resolve
        // there.
        assertEquals("file:///android_asset/html/", page.baseUrl);
        for (String part : new String[]{"<h1 class=\"title\">场馆开放时间调整</h1>", "<span>办公室</span>", "<span>阅读 128</span>",
                "<p>本周起场馆开放时间调整为 8:00-21:00。</p>", "<p>咨询电话 12345</p>", "版权所有 CAMS",
                "<link rel=\"stylesheet\" href=\"https://static.example.com/article.css\">",
                "<script type=\"text/javascript\" src=\"https://static.example.com/article.js\"></script>"}) {
            assertTrue(part, page.data.contains(part));
        }
        assertEquals(View.GONE, a.findViewById(R.id.footer_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.headerMore_iv).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.headerQuit_iv).getVisibility());

        // Opened from a deep link, back goes to the home screen and finishes this one.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainPagerActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void deepLink_opensOnlyTheServersPages_andTakesAnEmptyFlag() {
        String own = StubServerRule.server().url() + "/article/1";
        // An empty footerHide value must not stop the screen. A webLink on the stub server's own
        // host is loaded.
        ArticleDetailActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("cams://article?footerHide=&webLink=" + Uri.encode(own))));
        assertEquals(own, web(a).getLastLoadedUrl());
        ArticleDetailActivity b = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("cams://article?webLink=" + Uri.encode("https://www.example.com/news.html"))));
        // A link to any other host is never loaded.
        assertNull(web(b).getLastLoadedUrl());
    }

    @Test
    public void webLinkArticle_loadsLink_andCachesAndRunsItsJsExtension() {
        ArticleDetailActivity a = open(article("2"));
        StubServerRule.await(() -> web(a).getLastLoadedUrl() != null);
        assertEquals("https://www.example.com/guide.html", web(a).getLastLoadedUrl());
        // The extension fetched for article 2 is cached, and the same text runs when the page
        // finishes.
        assertEquals("window.camsEx = {version: 1};", webPrefs().getString("WebJsExContent", null));
        assertEquals("window.camsEx = {version: 1};", scriptRunWhenPageFinishes(a));
    }

    @Test
    public void failedJsExtensionFetch_keepsTheCachedExtension() {
        // commit writes synchronously, so the cached value exists before the screen reads it.
        webPrefs().edit().putString("WebJsExContent", "window.cached = 1;").commit();
        RequestQueue queue = ReflectionHelpers.callStaticMethod(ApiClient.class, "getQueue",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        AtomicBoolean fetchHandled = new AtomicBoolean();
        // Marks the point when the request for the removed script finishes, so the test can wait
        // until the app has dealt with the failure.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("/removed-script.js")) {
                fetchHandled.set(true);
            }
        });
        ArticleDetailActivity a = open(article("3"));
        StubServerRule.await(fetchHandled::get);  // the app has handled the failed fetch of the removed script

        assertEquals("window.cached = 1;", webPrefs().getString("WebJsExContent", null));
        assertEquals("window.cached = 1;", scriptRunWhenPageFinishes(a));
    }

    @Test
    public void pageOpenedByLink_showsTheWebPageTitle() {
        ArticleDetailActivity a = open(new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class)
                .putExtra("webLink", "https://www.example.com/news.html").putExtra("webTitleEnable", "1"));
        assertEquals("https://www.example.com/news.html", web(a).getLastLoadedUrl());
        ZGleWebView view = a.findViewById(R.id.web_view);
        // The title callback is fired by hand. Because webTitleEnable is "1", the toolbar title
        // follows the page title.
        view.getmZGleWebChromeClient().onReceivedTitle(view, "场馆新闻");
        assertEquals("场馆新闻", ((TextView) a.findViewById(R.id.toolbar_title_tv)).getText().toString());
    }

    @Test
    public void like_togglesCountIconAndServerRow() {
        // Logs in stub user 1 before the screen opens.
        StubServerRule.login("1");
        ArticleDetailActivity a = openTemplateArticle();
        TextView like = a.findViewById(R.id.article_like_btn_tv);
        Store db = StubServerRule.server().store();

        // The count and icon change at once on click. The server row is checked afterwards with a
        // wait.
        click(a, R.id.article_like_btn_tv);
        assertEquals("1", like.getText().toString());
        assertEquals(R.drawable.ic_like_full, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
        StubServerRule.await(() -> db.count("likes", "topicId", "1", "userId", "1") == 1);

        click(a, R.id.article_like_btn_tv);
        assertEquals("0", like.getText().toString());
        assertEquals(R.drawable.ic_like_line, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
        StubServerRule.await(() -> db.count("likes", "topicId", "1") == 0);
    }

    @Test
    public void likeLoggedOut_goesToLoginFirst_thenReloadsTheLikeState() {
        Store db = StubServerRule.server().store();
        // An existing like row makes the logged-out screen show a count of 1 even though the like
        // icon is not filled.
        db.insert("likes", StubServer.obj("topicType", 1, "topicId", "1", "userId", "1"));  // liked before, on another device
        ArticleDetailActivity a = openTemplateArticle();
        TextView like = a.findViewById(R.id.article_like_btn_tv);
        click(a, R.id.article_like_btn_tv);
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(999, login.intent.getIntExtra("QUESID", 0));
        // A logged-out like starts login for a result with QUESID 999 and request code 1001, and
        // leaves the count unchanged.
        assertEquals(1001, login.requestCode);
        assertEquals("1", like.getText().toString());

        StubServerRule.login("1");
        // After login, returning the result makes the screen reload its like state, filling the
        // icon. The next click therefore unlikes.
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("QUESID", 999));
        StubServerRule.await(() -> shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.ic_like_full);
        click(a, R.id.article_like_btn_tv);
        assertEquals("0", like.getText().toString());
        StubServerRule.await(() -> db.count("likes", "topicId", "1") == 0);
    }

    private static View commentDialog(ArticleDetailActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling commits the fragment transaction so that the dialog's view exists.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("commentFragment")).getView();
    }

    @Test
    public void comment_keepsTheDraft_postsIt_andOpensTheList() {
        StubServerRule.login("1");
        ArticleDetailActivity a = openTemplateArticle();
        Store db = StubServerRule.server().store();

        click(a, R.id.article_comment_write_btn);
        ((EditText) commentDialog(a).findViewById(R.id.message_et)).setText("草稿");
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("commentFragment")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        click(a, R.id.article_comment_write_btn);
        EditText message = commentDialog(a).findViewById(R.id.message_et);
        assertEquals("草稿", message.getText().toString());
        message.setText("写得好");
        commentDialog(a).findViewById(R.id.submit_btn).performClick();
        // Once the server stores the comment, the screen opens the comment list for this topic.
        StubServerRule.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        JsonObject comment = db.first("comments");
        assertEquals("写得好", comment.get("message").getAsString());
        assertEquals("1", comment.get("topicId").getAsString());
        assertEquals(1, comment.get("topicType").getAsInt());
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("1", list.getStringExtra("topicId"));
    }

    private static void menu(ArticleDetailActivity a, String item) {
        click(a, R.id.headerMore_iv);
        // Menu items are matched by their visible text, and every child with that text is clicked.
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.menu_layout);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (item.equals(((Button) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreMenu_copiesItsOwnLink_andSharesThroughWeChat() {
        ArticleDetailActivity a = openTemplateArticle();
        // Article 2 is opened after article 1 to show that the copied link is article 1's own, not
        // that of the last screen opened.
        ArticleDetailActivity other = open(article("2"));  // opened from this one, then back here
        StubServerRule.await(() -> web(other).getLastLoadedUrl() != null);
        menu(a, "复制链接");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(StubServerRule.server().url() + "/article/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制成功", ShadowToast.getTextOfLatestToast());
        Dialog menuDialog = ShadowDialog.getLatestDialog();
        // Choosing an item closes the menu dialog.
        assertTrue(!menuDialog.isShowing());

        menu(a, "朋友圈");
        assertEquals("用户未安装微信", ShadowToast.getTextOfLatestToast());
    }

    /** The bridge's answer to the page: WebViewJavascriptBridge._handleResponse(id, data). */
    private static JsonObject answer(ShadowWebView web) throws Exception {
        String js = web.getLastEvaluatedJavascript();
        // Takes the text between the first '(' and the last ')' and parses it as a JSON array
        // whose second element is a JSON string. For example, _handleResponse("cb_1",
        // "{\"code\":0}") gives the object {"code":0}.
        String args = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
        return JsonParser.parseString(new JSONArray("[" + args + "]").getString(1)).getAsJsonObject();
    }

    @Test
    public void webBridge_answersUserInfo_logsIn_andOpensArticles() throws Exception {
        String token = StubServerRule.login("1");
        ArticleDetailActivity a = openTemplateArticle();
        // The object registered under JS_OBJECT; calling send with a handler name, JSON data and a
        // callback id stands in for a call from the page.
        BridgeWebView.JsInterface page = (BridgeWebView.JsInterface) web(a).getJavascriptInterface(BridgeWebView.JS_OBJECT);

        page.send("getUserInfo", "{\"object\":true}", "cb_1");
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject info = answer(web(a));
        assertEquals(0, info.get("code").getAsInt());
        assertEquals(token, info.getAsJsonObject("data").getAsJsonObject("account").get("token").getAsString());
        // The bridge encodes the secret the same way as the login result does in
        // LoginActivityTest.
        assertEquals(CryptoUtil.encode("secret", true), info.getAsJsonObject("data").getAsJsonObject("account").get("secret").getAsString());
        assertEquals("test", info.getAsJsonObject("data").getAsJsonObject("userInfo").get("userName").getAsString());

        page.send("login", "{\"loginState\":\"s1\"}", "cb_2");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // A login requested by the page uses request code 5005, and its loginState comes back as
        // the answer's state.
        assertEquals(5005, login.requestCode);
        assertEquals("s1", login.intent.getStringExtra("loginState"));
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("token", "t2").putExtra("secret", "k2").putExtra("loginState", "s1"));
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject loggedIn = answer(web(a)).getAsJsonObject("data");
        assertEquals("t2", loggedIn.get("token").getAsString());
        assertEquals("k2", loggedIn.get("secret").getAsString());
        assertEquals("s1", loggedIn.get("state").getAsString());

        // With an empty callback id no answer is checked; only the started article screen with its
        // id and title is.
        page.send("openArticle", "{\"code\":\"2\",\"title\":\"场馆预约指南\"}", "");
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("articleId"));
        assertEquals("场馆预约指南", opened.getStringExtra("title"));
    }
}
