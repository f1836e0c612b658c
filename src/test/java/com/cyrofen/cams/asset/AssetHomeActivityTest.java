/*
 * Tests the asset home list against the stub server: the login redirect, paging in pages of 20
 * with a footer, a page retried after a failure, and the order actions. open stores place 1 in
 * CamsPreferences before launching, and StubServerRule.login sets the user session first where a
 * test needs it. Results are fed back with receiveResult to check that the screen reloads.
 */
package com.cyrofen.cams.asset;

import static com.cyrofen.cams.asset.AssetTestSupport.click;
import static com.cyrofen.cams.asset.AssetTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.StubServer.obj;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.cyrofen.cams.MyAssetIssueOrderListActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.account.LoginActivityTest;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.asset.AssetHomeActivity;
import com.cyrofen.cams.main.asset.AssetIssueOrderListActivity;
import com.cyrofen.cams.main.asset.AssetIssueOrderPostActivity;
import com.cyrofen.cams.testutil.StubServerRule;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class AssetHomeActivityTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * The stub server's store, used to add assets, orders and sessions before or during a test.
     */
    private final Store store = StubServerRule.server().store();

    /**
     * The place is written to CamsPreferences with commit before launch, so it is in place when
     * the activity starts; the title extra shows up later among the screen's texts.
     */
    private AssetHomeActivity open() {
        RuntimeEnvironment.getApplication().getSharedPreferences("CamsPreferences", 0).edit()
                .putString("placeId", "1").putString("placeName", "幸福村文化礼堂").commit();
        return Robolectric.buildActivity(AssetHomeActivity.class, new Intent().putExtra("title", "文化资源")).setup().get();
    }

    /**
     * The adapter carries one trailing extra item, the footer that shows "已经到底了", so rows counts
     * only real entries.
     */
    private static int rows(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.list_rv)).getAdapter().getItemCount() - 1;
    }

    @Test
    public void loggedOutGoesToLoginThenLoads() {
        AssetHomeActivity a = open();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1001, login.requestCode);
        assertEquals(0, rows(a));

        LoginActivity screen = LoginActivityTest.open(login.intent);
        LoginActivityTest.typeAndLogin(screen, "13800138000", "123456");
        StubServerRule.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());  // back to the asset home, not the home pager
        // The login screen's own result intent is passed back under the original request, as the
        // system would do.
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        StubServerRule.await(() -> texts(a).contains("送戏下乡"));
        assertTrue(texts(a).contains("文化资源"));
    }

    @Test
    public void pagesOfTwentyUntilTheEnd() {
        // Twenty assets are added to the two already present, for 22 in all: a full first page of
        // 20, then 2.
        for (int i = 3; i <= 22; i++) store.insert("assets", obj("name", "资产" + i));
        StubServerRule.login("1");
        AssetHomeActivity a = open();
        RecyclerView list = a.findViewById(R.id.list_rv);
        StubServerRule.await(() -> rows(a) == 20);

        list.scrollBy(0, 100000);  // a pull to refresh while page 2 is on its way loads page 1 again
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.findViewById(R.id.swipe_refresh), "mListener")).onRefresh();
        StubServerRule.await(() -> !(boolean) ReflectionHelpers.getField(a, "loading"));
        // Still 20 rather than 22 or 40, so the refresh replaced the list and the page-2 answer
        // was not appended on top.
        assertEquals(20, rows(a));

        // A small scroll up and back down fires the load-more check again.
        list.scrollBy(0, -50);
        list.scrollBy(0, 100000);
        StubServerRule.await(() -> rows(a) == 22);
        list.scrollToPosition(22);
        // Position 22 is the footer after 22 rows; it shows "已经到底了" once the last page has loaded.
        assertTrue(texts(list).contains("已经到底了"));
    }

    @Test
    public void pageThatFailedIsAskedAgain() {
        // 43 inserted plus the 2 present make 45, so page 2 is a full page of 20.
        for (int i = 3; i <= 45; i++) store.insert("assets", obj("name", "资产" + i));
        StubServerRule.login("1");
        AssetHomeActivity a = open();
        RecyclerView list = a.findViewById(R.id.list_rv);
        StubServerRule.await(() -> rows(a) == 20);

        // the session runs out while page 2 is asked for, then the user logs in again
        JsonElement session = store.table("sessions").remove(0);
        list.scrollBy(0, 100000);
        StubServerRule.await(() -> !(boolean) ReflectionHelpers.getField(a, "loading"));
        store.table("sessions").add(session);

        list.scrollBy(0, -50);
        list.scrollBy(0, 100000);
        StubServerRule.await(() -> rows(a) > 20);
        // Exactly 40 shows page 2 was asked for again. Skipping to page 3 would give 25, and
        // appending page 2 twice would give 60.
        assertEquals(40, rows(a));
    }

    @Test
    public void issueActionsOpenTheirScreensAndAResultReloads() {
        store.insert("assetIssueOrders", obj("issueId", "2", "placeId", "1", "userId", "1", "startTime", 1901599200000L,
                "endTime", 1901606400000L, "reason", "放映"));
        StubServerRule.login("1");
        AssetHomeActivity a = open();
        // The order stored for issue 2 by user 1 at place 1 makes the label read "我的点单(1)".
        StubServerRule.await(() -> texts(a).contains("我的点单(1)"));

        click(a, "点单");
        ShadowActivity.IntentForResult post = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AssetIssueOrderPostActivity.class.getName(), post.intent.getComponent().getClassName());
        // Placing an order and viewing your own orders are started for results 101 and 102; order
        // records is a plain start.
        assertEquals(101, post.requestCode);
        assertEquals("1", post.intent.getStringExtra("issueId"));
        assertEquals("1", post.intent.getStringExtra("placeId"));

        click(a, "我的点单(1)");
        ShadowActivity.IntentForResult mine = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MyAssetIssueOrderListActivity.class.getName(), mine.intent.getComponent().getClassName());
        assertEquals(102, mine.requestCode);
        assertEquals("2", mine.intent.getStringExtra("issueId"));

        click(a, "点单记录");
        Intent records = shadowOf(a).getNextStartedActivity();
        assertEquals(AssetIssueOrderListActivity.class.getName(), records.getComponent().getClassName());
        assertEquals(1, records.getIntExtra("issueOrderType", 0));

        store.insert("assetIssueOrders", obj("issueId", "1", "placeId", "1", "userId", "1", "startTime", 1901599200000L,
                "endTime", 1901606400000L, "reason", "演出"));
        // The result reloads the list, and the "点单" action disappears once user 1 has an order for
        // issue 1 at place 1.
        shadowOf(a).receiveResult(post.intent, Activity.RESULT_OK, null);
        StubServerRule.await(() -> !texts(a).contains("点单"));
    }
}
