/*
 * Tests ZoneHomeActivity's topic list. Each row shows an update count beside its title. A refresh
 * adds only new items, and a tap opens the topic's page through the router and clears its count.
 * Rows are found by their title text, and the count is read from the row's second child. Refresh
 * is triggered by calling SwipeRefreshLayout's private listener, because the swipe gesture itself
 * is not driven.
 */
package com.cyrofen.cams.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrofen.cams.PlaceTopActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.article.ArticleListPagerActivity;
import com.cyrofen.cams.main.article.ArticleSpecialActivity;
import com.cyrofen.cams.main.asset.AssetHomeActivity;
import com.cyrofen.cams.main.place.PlaceHomeActivity;
import com.cyrofen.cams.main.zone.ZoneHomeActivity;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ZoneHomeActivityTest {
    @Rule public final StubServerRule stub = new StubServerRule();

    /**
     * Waits for the first topic's title, so every caller starts with the list loaded.
     */
    private static ZoneHomeActivity start() {
        ZoneHomeActivity activity = Robolectric.buildActivity(ZoneHomeActivity.class, new Intent()).setup().get();
        HomeTests.await(activity, "资产点单专题");
        return activity;
    }

    /** The update badge beside a topic's title (null when hidden). */
    private static String badge(ZoneHomeActivity activity, String title) {
        // Assumes the count sits second in the row, after the title. A hidden count reads as null
        // rather than as its old text.
        TextView count = (TextView) ((ViewGroup) HomeTests.find(activity.getWindow().getDecorView(), title).getParent()).getChildAt(1);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    private static void pullToRefresh(ZoneHomeActivity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh);
        // Gets the private mListener by reflection and calls it, starting the same refresh a swipe
        // would. It then waits until the layout stops refreshing, so the counts reflect the
        // reloaded data.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        StubServerRule.await(() -> !layout.isRefreshing());
    }

    @Test
    public void refreshAddsOnlyNewUpdatesOnce() throws Exception {
        ZoneHomeActivity activity = start();
        assertEquals("2", badge(activity, "资产点单专题"));
        assertEquals("1", badge(activity, "活动文章专题"));
        pullToRefresh(activity);
        // A refresh with nothing new leaves the counts at 2 and 1 instead of adding them again.
        assertEquals("2", badge(activity, "资产点单专题"));
        assertEquals("1", badge(activity, "活动文章专题"));

        // One new item for special 2 raises 活动文章专题 from 1 to 2, while 资产点单专题 stays at 2.
        StubServerRule.server().store().insert("zoneSpecialItems", StubServer.obj("specialId", "2", "version", 1700000300000L));
        pullToRefresh(activity);
        assertEquals("2", badge(activity, "资产点单专题"));
        assertEquals("2", badge(activity, "活动文章专题"));
    }

    @Test
    public void tapOpensTopicThroughRouterAndClearsItsBadgeAcrossVisits() {
        ZoneHomeActivity activity = start();
        ((View) HomeTests.find(activity.getWindow().getDecorView(), "资产点单专题").getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssetHomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("资产点单专题", intent.getStringExtra("spcTitle"));
        assertEquals("资产点单", intent.getStringExtra("title"));
        // The count clears after the tap rather than at once, so the test waits for it.
        StubServerRule.await(() -> badge(activity, "资产点单专题") == null);

        // A second activity still shows no count for the opened topic, so the cleared state
        // outlives the first screen, while the untouched topic keeps its count.
        ZoneHomeActivity again = start();
        assertNull(badge(again, "资产点单专题"));
        assertEquals("1", badge(again, "活动文章专题"));
    }

    /** Each page the router knows is reached by one seeded topic. */
    @Test
    public void topicsReachEveryPageOfTheRouter() {
        ZoneHomeActivity activity = start();
        Object[][] topics = {{"活动文章专题", ArticleDetailActivity.class}, {"文章频道专题", ArticleListPagerActivity.class},
                {"特别专题", ArticleSpecialActivity.class}, {"礼堂主页专题", PlaceHomeActivity.class}, {"礼堂排名专题", PlaceTopActivity.class}};
        // Each tap's intent is popped before the next tap, so each title stays paired with its
        // page.
        for (Object[] topic : topics) {
            ((View) HomeTests.await(activity, (String) topic[0]).getParent()).performClick();
            assertEquals(((Class<?>) topic[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
