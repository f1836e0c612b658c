/*
 * Covers the place booking list and its add/edit form against the stub store. The code shows the
 * store holds two bookings for place 1, ids 1 and 2: deleting both empties the list, and after one
 * add the count is 3. The list tests wait for the server's rows, then delete after confirmation,
 * refresh, gate the add button behind login, and open the form on an empty list. The last test
 * adds and edits a booking directly through PlaceOrderPostActivity.
 */
package com.cyrofen.cams.asset;

import static com.cyrofen.cams.asset.AssetTestSupport.click;
import static com.cyrofen.cams.asset.AssetTestSupport.confirmLatestAlert;
import static com.cyrofen.cams.asset.AssetTestSupport.latestAlert;
import static com.cyrofen.cams.asset.AssetTestSupport.pick;
import static com.cyrofen.cams.asset.AssetTestSupport.text;
import static com.cyrofen.cams.asset.AssetTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;

import com.cyrofen.cams.PlaceOrderPostActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.place.PlaceOrderListActivity;
import com.cyrofen.cams.testutil.StubServerRule;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class PlaceOrderListActivityTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    private final Store store = StubServerRule.server().store();

    private static PlaceOrderListActivity open() {
        // The place name passed here also forms the list title "幸福村文化礼堂预约记录".
        Intent intent = new Intent().putExtra("placeId", "1").putExtra("placeName", "幸福村文化礼堂");
        return Robolectric.buildActivity(PlaceOrderListActivity.class, intent).setup().get();
    }

    @Test
    public void listsBookingsAndDeletesOneAfterConfirm() {
        StubServerRule.login("1");
        PlaceOrderListActivity a = open();
        // The rows come from an asynchronous request, so the test waits for one of them before
        // checking the rest.
        StubServerRule.await(() -> texts(a).contains("村民议事会"));
        assertTrue(texts(a).containsAll(Arrays.asList("幸福村文化礼堂预约记录", "书法培训", "2030-05-03 14:00 至 2030-05-03 16:00")));

        // newest first: row 0 is 书法培训
        click(a, "删除");
        // Deleting asks first; confirming the alert sends the delete for row 0, which is booking
        // 2.
        assertEquals("确定要删除吗？不可恢复哦！", latestAlert());
        confirmLatestAlert();
        StubServerRule.await(() -> !texts(a).contains("书法培训"));
        // Only booking 2 is gone from the store, and the other row stays on screen.
        assertNull(store.find("placeOrders", "2"));
        assertTrue(texts(a).contains("村民议事会"));
    }

    @Test
    public void refreshShowsWhatTheServerHolds() {
        StubServerRule.login("1");
        PlaceOrderListActivity a = open();
        StubServerRule.await(() -> texts(a).contains("村民议事会"));
        // both bookings were removed elsewhere; pull to refresh
        store.delete("placeOrders", "1");
        store.delete("placeOrders", "2");
        // The refresh listener is read by reflection from the SwipeRefreshLayout's mListener field
        // and called directly, as a swipe would. The spinner stopping marks the reload as done.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(a.findViewById(R.id.swipe_refresh), "mListener");
        refresh.onRefresh();
        StubServerRule.await(() -> !((SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh)).isRefreshing());
        assertFalse(texts(a).contains("村民议事会"));
        // With no rows the list shows the empty placeholder.
        assertTrue(texts(a).contains("暂无数据"));
    }

    @Test
    public void addIsLoginGatedAndEditOpensTheForm() {
        // Not logged in: the add button starts LoginActivity for a result with QUESID 41 instead
        // of the form.
        PlaceOrderListActivity a = open();
        a.findViewById(R.id.add_fab).performClick();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(41, login.intent.getIntExtra("QUESID", 0));

        StubServerRule.login("1");
        // A fresh list is built after login, because the first one was opened while logged out.
        PlaceOrderListActivity b = open();
        StubServerRule.await(() -> texts(b).contains("村民议事会"));
        b.findViewById(R.id.add_fab).performClick();
        ShadowActivity.IntentForResult add = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(PlaceOrderPostActivity.class.getName(), add.intent.getComponent().getClassName());
        // Add and edit both use request code 101. Editing the first row, booking 2, passes its id
        // as orderId.
        assertEquals(101, add.requestCode);
        assertEquals("幸福村文化礼堂", add.intent.getStringExtra("placeName"));
        click(b, "编辑");
        ShadowActivity.IntentForResult edit = shadowOf(b).getNextStartedActivityForResult();
        assertEquals("2", edit.intent.getStringExtra("orderId"));
        assertEquals(101, edit.requestCode);
    }

    @Test
    public void emptyListOpensTheAddForm() {
        // Both bookings are removed before opening, so the empty answer makes the list start the
        // add form itself. The test polls because that start happens only after the response.
        store.delete("placeOrders", "1");
        store.delete("placeOrders", "2");
        StubServerRule.login("1");
        PlaceOrderListActivity a = open();
        StubServerRule.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PlaceOrderPostActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(texts(a).contains("暂无数据"));
    }

    @Test
    public void postFormAddsAndEditsABooking() {
        StubServerRule.login("1");
        Intent addIntent = new Intent().putExtra("placeId", "1").putExtra("placeName", "幸福村文化礼堂");
        PlaceOrderPostActivity add = Robolectric.buildActivity(PlaceOrderPostActivity.class, addIntent).setup().get();
        // An empty title is refused first, before the times are checked.
        add.findViewById(R.id.submit_btn).performClick();
        assertEquals("活动名称必需填写", latestAlert());
        ((EditText) add.findViewById(R.id.title_et)).setText("文艺排练");
        pick(add, R.id.start_time_tv, 2030, 6, 1, 19, 0);
        pick(add, R.id.end_time_tv, 2030, 6, 1, 21, 30);
        add.findViewById(R.id.submit_btn).performClick();
        StubServerRule.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JsonObject row = store.first("placeOrders", "title", "文艺排练");
        // Here the stored times are the displayed strings, not epoch milliseconds.
        assertEquals("2030-06-01 19:00", row.get("startTime").getAsString());
        assertEquals("2030-06-01 21:30", row.get("endTime").getAsString());

        // The edit intent carries no place name, so the name on screen comes from the loaded
        // booking data.
        Intent editIntent = new Intent().putExtra("orderId", row.get("id").getAsString()).putExtra("placeId", "1");
        PlaceOrderPostActivity edit = Robolectric.buildActivity(PlaceOrderPostActivity.class, editIntent).setup().get();
        StubServerRule.await(() -> text(edit, R.id.title_et).equals("文艺排练"));
        assertEquals("幸福村文化礼堂", text(edit, R.id.place_name_tv));
        ((EditText) edit.findViewById(R.id.title_et)).setText("文艺汇演");
        edit.findViewById(R.id.submit_btn).performClick();
        StubServerRule.await(edit::isFinishing);
        assertEquals("文艺汇演", store.find("placeOrders", row.get("id")).get("title").getAsString());
        // Three rows are the two seeded bookings plus the one added; the edit changed a row
        // instead of adding one.
        assertEquals(3, store.count("placeOrders"));
    }
}
