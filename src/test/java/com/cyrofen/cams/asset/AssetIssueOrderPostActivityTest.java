/*
 * Drives the issue-order form through Robolectric against the stub server. Each test logs a seed
 * user in and opens the screen through open(), which waits until every pull request to the
 * issue-order endpoint has finished. The test then fills the time pickers and the reason, and
 * checks what the store received and how the screen ends. The edit case starts from the my-orders
 * list, so the form gets the intent that list builds. The form's result is then fed back to the
 * list to check its refresh and its own back result.
 */
package com.cyrofen.cams.asset;

import static com.cyrofen.cams.asset.AssetTestSupport.confirmLatestAlert;
import static com.cyrofen.cams.asset.AssetTestSupport.latestAlert;
import static com.cyrofen.cams.asset.AssetTestSupport.pending;
import static com.cyrofen.cams.asset.AssetTestSupport.pick;
import static com.cyrofen.cams.asset.AssetTestSupport.text;
import static com.cyrofen.cams.asset.AssetTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.StubServer.obj;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrofen.cams.MyAssetIssueOrderListActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.asset.AssetIssueOrderPostActivity;
import com.cyrofen.cams.testutil.StubServerRule;
import com.cyrofen.cams.util.DateUtil;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class AssetIssueOrderPostActivityTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * Tests read and seed rows through this store. Rows inserted before a screen opens are what
     * that screen's requests return.
     */
    private final Store store = StubServerRule.server().store();

    /**
     * The counter is registered before the activity is built, so the queued events of the screen's
     * first requests are counted. Waiting for zero therefore means every pull has finished. A
     * visible main layout then shows the form is filled and ready.
     */
    private static AssetIssueOrderPostActivity open(Intent intent) {
        AtomicInteger pulls = pending("/api/asset/asset-issue-order-pull");
        AssetIssueOrderPostActivity a = Robolectric.buildActivity(AssetIssueOrderPostActivity.class, intent).setup().get();
        StubServerRule.await(() -> pulls.get() == 0);  // the screen asks twice; each answer refills the form
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_layout).getVisibility());
        return a;
    }

    private static AssetIssueOrderPostActivity openNew() {
        // All three extras describe a new order for issue 1 at place 1. The place name passed here
        // is one of the texts checked on screen.
        return open(new Intent().putExtra("issueId", "1").putExtra("placeId", "1").putExtra("placeName", "幸福村文化礼堂"));
    }

    /**
     * Uses the same pattern the date fields display, so a field text like "2030-04-10 09:30" can
     * be compared with the stored epoch-millisecond values.
     */
    private static long ms(String text) {
        return DateUtil.stringToLong(text, "yyyy-MM-dd HH:mm");
    }

    @Test
    public void ordersAnIssueAndReturnsOk() {
        StubServerRule.login("1");
        AssetIssueOrderPostActivity a = openNew();
        assertTrue(texts(a).containsAll(Arrays.asList("文化资源点单", "送戏下乡", "每个礼堂限点一场", "幸福村文化礼堂", "按需预约")));

        // Months are given 1-based here; pick subtracts one for the DatePicker, so the stored
        // startTime equals ms("2030-04-10 09:30").
        pick(a, R.id.order_start_date_value_tv, 2030, 4, 10, 9, 30);
        pick(a, R.id.order_end_date_value_tv, 2030, 4, 10, 11, 0);
        ((EditText) a.findViewById(R.id.order_reason_value_et)).setText("重阳节演出");
        a.findViewById(R.id.send_btn).performClick();
        // Sending is asynchronous, so the test polls the store until exactly one row for issue 1
        // exists before reading it.
        StubServerRule.await(() -> store.count("assetIssueOrders", "issueId", "1") == 1);
        JsonObject order = store.first("assetIssueOrders", "issueId", "1");
        assertEquals(ms("2030-04-10 09:30"), order.get("startTime").getAsLong());
        assertEquals(ms("2030-04-10 11:00"), order.get("endTime").getAsLong());
        assertEquals("重阳节演出", order.get("reason").getAsString());
        assertEquals("1", order.get("placeId").getAsString());

        // The success alert arrives after the store is updated. Only confirming it finishes the
        // screen with RESULT_OK.
        StubServerRule.await(() -> "数据提交成功！".equals(latestAlert()));
        confirmLatestAlert();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void emptyTimeOrReasonIsRefused() {
        StubServerRule.login("1");
        AssetIssueOrderPostActivity a = openNew();
        // Tapping the end field before any start is picked shows an alert instead of the picker.
        a.findViewById(R.id.order_end_date_value_tv).performClick();
        assertEquals("请先选择开始时间", latestAlert());
        // The send button checks start, end and reason in that order. Each click reports only the
        // first missing field, so each test step supplies one more value.
        a.findViewById(R.id.send_btn).performClick();
        assertEquals("开始时间必需填写", latestAlert());
        pick(a, R.id.order_start_date_value_tv, 2030, 4, 10, 9, 30);
        a.findViewById(R.id.send_btn).performClick();
        assertEquals("结束时间必需填写", latestAlert());
        pick(a, R.id.order_end_date_value_tv, 2030, 4, 10, 11, 0);
        a.findViewById(R.id.send_btn).performClick();
        assertEquals("申请理由必需填写", latestAlert());
        // None of the refused sends reached the server.
        assertEquals(0, store.count("assetIssueOrders", "issueId", "1"));
    }

    @Test
    public void endStaysAfterStart() {
        StubServerRule.login("1");
        AssetIssueOrderPostActivity a = openNew();
        pick(a, R.id.order_start_date_value_tv, 2030, 4, 10, 9, 30);
        // an end before the start is moved up to the start
        pick(a, R.id.order_end_date_value_tv, 2030, 4, 9, 8, 0);
        assertEquals("2030-04-10 09:30", text(a, R.id.order_end_date_value_tv));
        pick(a, R.id.order_end_date_value_tv, 2030, 4, 10, 11, 0);
        // a start after the end takes the end along
        pick(a, R.id.order_start_date_value_tv, 2030, 4, 12, 8, 0);
        assertEquals("2030-04-12 08:00", text(a, R.id.order_end_date_value_tv));
    }

    @Test
    public void myOrdersOpenAnOrderForEditingAndReportTheChange() {
        // Seeds order 9, owned by user 1, before the list opens, so the list's request returns it.
        // Its row text is start "至" end, a newline, then the reason.
        store.insert("assetIssueOrders", obj("id", "9", "issueId", "1", "placeId", "1", "userId", "1",
                "startTime", ms("2030-04-10 09:30"), "endTime", ms("2030-04-10 11:00"), "reason", "老人节演出"));
        StubServerRule.login("1");
        Intent mineIntent = new Intent().putExtra("issueId", "1").putExtra("placeId", "1").putExtra("placeName", "幸福村文化礼堂");
        MyAssetIssueOrderListActivity mine = Robolectric.buildActivity(MyAssetIssueOrderListActivity.class, mineIntent).setup().get();
        StubServerRule.await(() -> texts(mine).contains("2030-04-10 09:30 至 2030-04-10 11:00\n老人节演出"));

        ListView list = mine.findViewById(R.id.order_lv);
        // Clicking row 0 starts the form for a result with orderId 9. The same intent is then used
        // to build the form.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals("9", edit.intent.getStringExtra("orderId"));

        AssetIssueOrderPostActivity a = open(edit.intent);
        // The reason and place name shown come from the stored order the pulls loaded.
        assertEquals("老人节演出", text(a, R.id.order_reason_value_et));
        assertEquals("幸福村文化礼堂", text(a, R.id.order_place_value_tv));
        pick(a, R.id.order_end_date_value_tv, 2030, 4, 10, 12, 0);
        a.findViewById(R.id.send_btn).performClick();
        // Editing changes order 9's endTime in place; the count check right after shows no second
        // row was added.
        StubServerRule.await(() -> store.find("assetIssueOrders", "9").get("endTime").getAsLong() == ms("2030-04-10 12:00"));
        assertEquals(1, store.count("assetIssueOrders", "issueId", "1"));
        StubServerRule.await(() -> "数据提交成功！".equals(latestAlert()));
        confirmLatestAlert();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // Feeding RESULT_OK back to the list makes it reload, so the row shows the new 12:00 end.
        shadowOf(mine).receiveResult(edit.intent, Activity.RESULT_OK, null);
        StubServerRule.await(() -> texts(mine).contains("2030-04-10 09:30 至 2030-04-10 12:00\n老人节演出"));
        // After a reported change, leaving the list returns RESULT_OK with the extra type set to
        // 1.
        mine.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        assertEquals(1, shadowOf(mine).getResultIntent().getIntExtra("type", 0));
    }
}
