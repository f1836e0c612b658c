/*
 * Tests the home pager: the badge of tab 1, built from posts newer than the version stored in the
 * "WeMedia" preferences; the tabIndex extra and later intents selecting tabs; back stepping
 * through tabs before finishing; launch_options opening detail screens; and login-gated actions
 * resuming through the activity result. Tests that need the server's answers poll with
 * StubServerRule.await.
 */
package com.cyrofen.cams.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.cyrofen.cams.PlaceTopActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.home.MainPagerActivity;
import com.cyrofen.cams.main.place.PlaceHomeActivity;
import com.cyrofen.cams.main.wemedia.WeMediaPostNewActivity;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainPagerActivityTest {
    @Rule public final StubServerRule stub = new StubServerRule();

    private static MainPagerActivity start(Intent intent) {
        return Robolectric.buildActivity(MainPagerActivity.class, intent).setup().get();
    }

    private static SharedPreferences weMedia() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WeMedia", Context.MODE_PRIVATE);
    }

    @Test
    public void weMediaBadgeCountsPostsSinceStoredVersionAndClearsOnItsTab() {
        MainPagerActivity activity = start(new Intent());
        // The badge shows the server's count of newer posts, 2 here. Opening tab 1 hides the badge
        // and stores the version the server returned.
        StubServerRule.await(() -> "2".equals(HomeTests.badge(activity, 1)));
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertNull(HomeTests.badge(activity, 1));
        assertEquals(1700000100000L, weMedia().getLong("WeMediaVer", 0));

        // One post newer than the stored version is added, and a fresh pager counts only that one.
        StubServerRule.server().store().insert("weMediaPosts", StubServer.obj("userId", "1", "contents", "新的", "created", 1700000200000L, "version", 1700000200000L));
        MainPagerActivity again = start(new Intent());
        StubServerRule.await(() -> "1".equals(HomeTests.badge(again, 1)));
    }

    @Test
    public void badgeOver99IsADot() {
        // A stored count of 99 grows to 100 here. Past 99 the badge shows an empty text, drawn as
        // a dot.
        weMedia().edit().putLong("WeMediaVer", 1700000000000L).putInt("WeMediaVerUpdateCount", 99).commit();
        MainPagerActivity activity = start(new Intent());
        StubServerRule.await(() -> "".equals(HomeTests.badge(activity, 1)));
        assertEquals(100, weMedia().getInt("WeMediaVerUpdateCount", 0));
    }

    @Test
    public void tabIndexSelectsTab_newIntentAfterLoginRefreshesMyTab_andBackWalksBackThroughTabs() {
        // The controller is kept so a later intent can be delivered to this same activity.
        ActivityController<MainPagerActivity> controller = Robolectric.buildActivity(MainPagerActivity.class,
                new Intent().putExtra("tabIndex", 1)).setup();
        MainPagerActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((ViewGroup) activity.findViewById(R.id.tab)).getChildAt(1).isSelected());
        StubServerRule.await(() -> weMedia().getLong("WeMediaVer", 0) == 1700000100000L);  // the count has arrived
        // While tab 1 is open, the arriving count is stored as 0 instead of being shown.
        assertNull(HomeTests.badge(activity, 1));  // on the open 随手拍 tab it is neither shown nor stored
        assertEquals(0, weMedia().getInt("WeMediaVerUpdateCount", -1));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back from tab 1 returns to tab 0 instead of finishing.
        activity.dispatchKeyEvent(back);
        assertEquals(0, pager.getCurrentItem());
        StubServerRule.login("1");  // logged in (or registered) on the screen that then starts the pager again
        controller.pause().newIntent(new Intent().putExtra("tabIndex", 2)).resume();  // singleTask: a later start comes as a new intent
        assertEquals(2, pager.getCurrentItem());
        // After the new intent the 我的 tab reloads and shows the logged-in user's name and post
        // count.
        HomeTests.await(activity, "测试用户");
        HomeTests.await(activity, "我的随手拍：1");
        // Back walks from tab 2 to 1 to 0, and only back on tab 0 finishes the pager.
        activity.dispatchKeyEvent(back);
        assertEquals(1, pager.getCurrentItem());
        activity.dispatchKeyEvent(back);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(!activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchOptionsOpenArticlePlaceAndRanking() {
        // Each launch_options value starts one screen. The id after the colon is passed on as
        // articleId or placeId, and "ranking" takes no id.
        Intent article = shadowOf(start(new Intent().putExtra("launch_options", "article:7"))).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("7", article.getStringExtra("articleId"));
        Intent place = shadowOf(start(new Intent().putExtra("launch_options", "place:3"))).getNextStartedActivity();
        assertEquals(PlaceHomeActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("3", place.getStringExtra("placeId"));
        Intent ranking = shadowOf(start(new Intent().putExtra("launch_options", "ranking"))).getNextStartedActivity();
        assertEquals(PlaceTopActivity.class.getName(), ranking.getComponent().getClassName());
    }

    @Test
    public void roleGatedIntentGoesThroughLoginThenOpensAndRefreshesMyTab() {
        MainPagerActivity activity = start(new Intent());
        // Logged out, this button starts LoginActivity for a result, with QUESID 999 and request
        // code 1001.
        HomeTests.await(activity, "写随手拍").performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(999, login.intent.getIntExtra("QUESID", 0));
        assertEquals(1001, login.requestCode);

        StubServerRule.login("41");  // a user with the role level_10
        // Returning RESULT_OK with QUESID 999 resumes the gated action: the post screen opens and
        // the pager moves to tab 2.
        shadow.receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("QUESID", 999));
        Intent post = shadow.getNextStartedActivity();
        assertEquals(WeMediaPostNewActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // The name check waits for the 我的 tab to show the user who just logged in.
        HomeTests.await(activity, "我的随手拍：1");  // the 我的 tab loaded the new user's info from the server
        HomeTests.await(activity, "随手拍用户");
    }
}
