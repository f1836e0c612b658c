/*
 * Checks what each of MainPagerActivity's three tabs shows from the server and which screen each
 * tap starts. Every test builds a new pager with start(). Login and the stored place are set up
 * before start, through StubServerRule.login or the shared preferences, so the pager loads as that
 * user. Each tap is checked by popping the next started intent from the shadow activity and
 * reading its component and extras, one intent per tap in order.
 */
package com.cyrofen.cams.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.common.PhotoViewActivity;
import com.cyrofen.cams.main.home.MainPagerActivity;
import com.cyrofen.cams.main.my.place.MyPlaceAssessPostNewActivity;
import com.cyrofen.cams.main.wemedia.WeMediaPostNewActivity;
import com.cyrofen.cams.main.zone.ZoneHomeActivity;
import com.cyrofen.cams.testutil.StubServerRule;
import com.cyrofen.cams.util.DateUtil;
import com.ralnedex.ninegridview.NineGridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import stub.StubServer;

/** The three tabs: what each shows from the server and the intents each hands to the pager. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    @Rule public final StubServerRule stub = new StubServerRule();

    /**
     * Builds the pager with an intent that carries no extras and runs it through setup to the
     * resumed state.
     */
    private static MainPagerActivity start() {
        return Robolectric.buildActivity(MainPagerActivity.class, new Intent()).setup().get();
    }

    @Test
    public void homeTabOpensArticlesFromListAndBanner() {
        MainPagerActivity activity = start();
        ((View) HomeTests.await(activity, "场馆开放时间调整").getParent()).performClick();  // the stored article's own title
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("1", article.getStringExtra("articleId"));
        ((View) HomeTests.await(activity, "欢迎使用文化礼堂").getParent()).performClick();
        // The banner leads to the same article 1 as the list entry above.
        assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("articleId"));
        HomeTests.find(activity.getWindow().getDecorView(), "专题").performClick();
        assertEquals(ZoneHomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeTabListsPostsAndLoggedInUserWritesDirectly() {
        // Login comes before start so the pager loads as user 1; the last step then expects 写随手拍
        // to open WeMediaPostNewActivity directly.
        StubServerRule.login("1");
        MainPagerActivity activity = start();
        HomeTests.await(activity, "广场上的晚会很热闹");
        assertNotNull(HomeTests.find(activity.getWindow().getDecorView(), "随手拍用户"));  // author's nick name
        // the author of post 2 chose not to show the address
        View root = activity.getWindow().getDecorView();
        // Post 1's line is its formatted time, two spaces and its address, while post 2's line is
        // its time alone. Using DateUtil.format keeps the expected text in the same time zone the
        // screen uses.
        assertNotNull(HomeTests.find(root, DateUtil.format(1700000000000L, "yyyy-MM-dd HH:mm") + "  人民路1号"));
        assertNotNull(HomeTests.find(root, DateUtil.format(1700000100000L, "yyyy-MM-dd HH:mm")));
        HomeTests.find(activity.getWindow().getDecorView(), "写随手拍").performClick();
        assertEquals(WeMediaPostNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeTabShowsAPostsImagesAndOpensTheTappedOne() {
        // Image addresses are built on the app's configured server, so the grid loads them from
        // the running server.
        String image = MyApplication.getInstance().getServerConfig().getServer() + "/media/images/";
        // Inserted before start so the first load already lists this post. imageUrls is one
        // comma-separated string, which the grid shows as two cells.
        StubServerRule.server().store().insert("weMediaPosts", StubServer.obj("userId", "1", "contents", "两张图",
                "imageUrls", image + "1.jpg," + image + "2.jpg", "created", 1700000200000L, "version", 1700000200000L));
        MainPagerActivity activity = start();
        NineGridView grid = ((View) HomeTests.await(activity, "两张图").getParent()).findViewById(R.id.image_grid);
        assertEquals(2, grid.getChildCount());
        // Tapping cell 1 must open the viewer at index 1 with both addresses in their stored
        // order.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(1, photo.getIntExtra("index", -1));
        assertEquals(Arrays.asList(image + "1.jpg", image + "2.jpg"), photo.getStringArrayListExtra("uris"));
        // Building the viewer from the captured intent fails the test if the viewer cannot start
        // with those extras.
        Robolectric.buildActivity(PhotoViewActivity.class, photo).setup();  // the viewer takes what the list hands it
    }

    @Test
    public void myTabLogsInAndRefreshes() {
        MainPagerActivity activity = start();
        HomeTests.await(activity, "未登录");
        HomeTests.find(activity.getWindow().getDecorView(), "登录").performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The request carries QUESID 2; sending that value back in the result below is what moves
        // the pager to page 2.
        assertEquals(2, login.intent.getIntExtra("QUESID", 0));

        // The user logs in while the login screen would be open, so the refresh triggered by the
        // result sees user 1.
        StubServerRule.login("1");
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("QUESID", 2));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        HomeTests.await(activity, "我的随手拍：1");
        assertNotNull(HomeTests.find(activity.getWindow().getDecorView(), "测试用户"));
        assertNull(HomeTests.find(activity.getWindow().getDecorView(), "登录"));
        assertNull(HomeTests.find(activity.getWindow().getDecorView(), "场所测评"));  // the user runs no place
    }

    @Test
    public void myTabOpensANewAssessmentOfThePlaceItsUserRuns() {
        // The place that the user runs is read from CamsPreferences, so it is written before the
        // pager starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("CamsPreferences", 0).edit().putString("placeId", "1").commit();
        StubServerRule.login("41");
        MainPagerActivity activity = start();
        HomeTests.await(activity, "场所测评").performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPlaceAssessPostNewActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("1", post.getStringExtra("placeId"));
        assertTrue(post.getBooleanExtra("fast", false));
        // The assessment screen receives the place id, the fast flag and user 41's role, level_10.
        assertEquals("level_10", post.getStringExtra("role"));
    }
}
