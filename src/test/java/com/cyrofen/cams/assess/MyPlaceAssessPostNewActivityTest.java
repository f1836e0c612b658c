/*
 * Drives the new place-assessment screen under Robolectric against the stub server, whose Store is
 * read afterwards to check what a post wrote. Each test opens the screen through open, which waits
 * for the first load. It then fills the form the way a user would with chooseCategory and add,
 * presses send and waits for the activity to finish. The posting tests check the stored rows, the
 * uploaded media and where the screen goes next. The others cover validation alerts, draft saving,
 * upload failure and the category picker on its own.
 */
package com.cyrofen.cams.assess;

import static com.cyrofen.cams.assess.AssessTestKit.cell;
import static com.cyrofen.cams.assess.AssessTestKit.drag;
import static com.cyrofen.cams.assess.AssessTestKit.get;
import static com.cyrofen.cams.assess.AssessTestKit.jpeg;
import static com.cyrofen.cams.assess.AssessTestKit.login;
import static com.cyrofen.cams.assess.AssessTestKit.mp4;
import static com.cyrofen.cams.assess.AssessTestKit.next;
import static com.cyrofen.cams.assess.AssessTestKit.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrofen.cams.AssessCategorySelectActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.helper.FileUtils;
import com.cyrofen.cams.main.common.PhotoViewActivity;
import com.cyrofen.cams.main.my.place.MyPlaceAssessListActivity;
import com.cyrofen.cams.main.my.place.MyPlaceAssessPostNewActivity;
import com.cyrofen.cams.testutil.StubServerRule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class MyPlaceAssessPostNewActivityTest {
    /**
     * One-item JSON arrays in the shape the category picker hands back, as the last test shows for
     * id 12. They are fed in as the picker's result, and the posting tests expect the id to come
     * back as the row's catId.
     */
    private static final String ITEM_12 = "[{\"id\":\"12\",\"name\":\"垃圾分类\",\"notes\":\"分类投放\",\"frontWeight\":2}]";
    private static final String ITEM_21 = "[{\"id\":\"21\",\"name\":\"服务态度\",\"notes\":\"热情\",\"frontWeight\":3}]";

    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * The stub server's data store, read after a post to see which rows and files the screen's
     * requests created.
     */
    private static Store store() {
        return StubServerRule.server().store();
    }

    /**
     * Every test posts to place "1"; the list screen opened after a fast post is expected to carry
     * the same id back.
     */
    private static Intent newPost() {
        return new Intent(RuntimeEnvironment.getApplication(), MyPlaceAssessPostNewActivity.class).putExtra("placeId", "1");
    }

    /**
     * setup() runs the activity up to resumed, but its first load is asynchronous, so callers must
     * wait for main_layout to become visible before touching the form.
     */
    static MyPlaceAssessPostNewActivity open(Intent intent) {
        MyPlaceAssessPostNewActivity a = Robolectric.buildActivity(MyPlaceAssessPostNewActivity.class, intent).setup().get();
        StubServerRule.await(() -> a.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Picks the root in the bottom sheet, then hands back the item picker's answer. */
    private static void chooseCategory(Activity a, String root, String items) {
        // The root picker is a bottom-sheet dialog of buttons; the one whose text equals root is
        // clicked, and if none matches nothing is chosen and later assertions fail.
        a.findViewById(R.id.select_root_tv).performClick();
        LinearLayout menu = ShadowDialog.getLatestDialog().findViewById(R.id.menu_layout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((Button) menu.getChildAt(i)).getText().toString().equals(root)) menu.getChildAt(i).performClick();
        }
        a.findViewById(R.id.select_cat_tv).performClick();
        // The item picker must be started for a result; the helper answers it directly with
        // RESULT_OK and the given JSON under "result", without running
        // AssessCategorySelectActivity.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AssessCategorySelectActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("result", items));
    }

    /** Taps the add cell and picks 图片 (0) or 视频 (1). */
    private static void add(Activity a, int kind, File... files) {
        // The add cell follows the media, so position 0 is the add cell only while the list is
        // empty, which holds at every call here because rejected videos are never added.
        cell((RecyclerView) a.findViewById(R.id.list_rv), 0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
        pick(a, files);
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The last row of myPlaceAssessments is the one appended by the post under test.
     */
    private static JsonObject newestAssessment() {
        JsonArray rows = store().table("myPlaceAssessments");
        return rows.get(rows.size() - 1).getAsJsonObject();
    }

    @Test
    public void postsImagesAndReturnsOk() throws Exception {
        login();
        MyPlaceAssessPostNewActivity a = open(newPost());
        chooseCategory(a, "环境卫生", ITEM_12);
        // Choosing a category leaves the mark-news box ticked, and the posted row is expected to
        // carry markNews true.
        assertTrue(((CheckBox) a.findViewById(R.id.mark_news_cb)).isChecked());
        ((EditText) a.findViewById(R.id.content_ev)).setText("垃圾桶分类清楚");
        add(a, 0, jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE), jpeg("c.jpg", Color.GREEN));
        RecyclerView list = a.findViewById(R.id.list_rv);
        // Three images plus the trailing add cell give 4 items.
        assertEquals(4, list.getAdapter().getItemCount());
        // Idling the main looper lets the RecyclerView lay out all four cells; drag and
        // findViewHolderForAdapterPosition need laid-out view holders.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the add cell is laid out", list.findViewHolderForAdapterPosition(3));
        // Dragging position 0 onto 1 swaps a.jpg and b.jpg, so the viewer and the upload should
        // both see b.jpg first.
        drag(list, 0, 1);
        cell(list, 0).performClick();
        Intent photos = next(a, PhotoViewActivity.class);
        assertTrue(photos.getStringArrayListExtra("uris").get(0).endsWith("b.jpg"));

        a.findViewById(R.id.send_btn).performClick();
        // Sending uploads on other threads, so the test waits for the activity to finish rather
        // than asserting straight after the click.
        StubServerRule.await(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonObject row = newestAssessment();
        assertEquals("12", row.get("catId").getAsString());
        assertEquals("垃圾桶分类清楚", row.get("contents").getAsString());
        assertTrue(row.get("markNews").getAsBoolean());
        JsonArray images = row.getAsJsonArray("images");
        assertEquals(3, images.size());
        assertEquals(3, store().list("mediaImages").size());
        // The first URL in the row maps to the mediaImages entry named b.jpg, so uploads keep the
        // dragged order rather than the picking order.
        assertEquals("b.jpg", store().first("mediaImages", "url", images.get(0)).get("name").getAsString());
        HttpURLConnection image = get(images.get(0).getAsString());
        assertEquals("image/jpeg", image.getContentType());
        // The stored URL ends with the MD5 of the bytes the server serves plus ".jpg", so files
        // are named by their content.
        assertTrue(images.get(0).getAsString().endsWith(FileUtils.bytesToMD5(image.getInputStream().readAllBytes()) + ".jpg"));
        // A successful post must clear the saved draft, or the next screen would reopen with old
        // text.
        assertEquals(null, a.getSharedPreferences("CamsPreferences", 0).getString("AssessPostDraft", null));
    }

    @Test
    public void postsVideoAndOpensTheListOnAFastPost() throws Exception {
        login();
        // With "fast" set, a successful post opens MyPlaceAssessListActivity for the place instead
        // of only returning a result.
        MyPlaceAssessPostNewActivity a = open(newPost().putExtra("fast", true));
        chooseCategory(a, "服务质量", ITEM_21);
        ((EditText) a.findViewById(R.id.content_ev)).setText("视频里服务很好");
        // The 8000 given here lies between the 1000 and 40000 that the refusal test shows being
        // turned away by the duration checks.
        File video = mp4("clip.mp4", 8000, 200_000);
        add(a, 1, video);
        // A single video leaves one item and no add cell, so a video fills the list alone.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.list_rv)).getAdapter().getItemCount());

        a.findViewById(R.id.send_btn).performClick();
        StubServerRule.await(a::isFinishing);

        Intent next = next(a, MyPlaceAssessListActivity.class);
        assertNotNull(next);
        assertEquals("1", next.getStringExtra("placeId"));
        JsonObject file = store().list("vodFiles").get(0);
        assertEquals(video.length(), file.get("size").getAsLong());
        assertEquals(1, store().count("albumVideos", "fileId", file.get("fileId")));
        // The vodFiles entry, the album video and the assessment's videoId must all share one
        // fileId.
        assertEquals(file.get("fileId"), newestAssessment().get("videoId"));
        HttpURLConnection played = get(file.get("videoUrl").getAsString());
        assertEquals("video/mp4", played.getContentType());
        assertEquals(video.length(), played.getInputStream().readAllBytes().length);
        // Changing the file name yields 404, so the server only serves the name it recorded.
        assertEquals(404, get(file.get("videoUrl").getAsString().replace(".mp4", "0.mp4")).getResponseCode());
    }

    /**
     * The category and content checks fire on send, and the duration checks fire when a video is
     * picked, each raising an alert.
     */
    @Test
    public void refusesMissingCategoryContentAndATooShortVideo() throws Exception {
        login();
        MyPlaceAssessPostNewActivity a = open(newPost());
        a.findViewById(R.id.send_btn).performClick();
        assertEquals("测评分类必需选择", alertMessage());
        chooseCategory(a, "环境卫生", ITEM_12);
        a.findViewById(R.id.send_btn).performClick();
        assertEquals("请输入测评内容", alertMessage());

        add(a, 1, mp4("short.mp4", 1000, 1000));
        assertEquals("视频时长不能少于3秒", alertMessage());
        add(a, 1, mp4("long.mp4", 40000, 1000));
        assertEquals("视频时长不能超过30秒", alertMessage());
        // Both videos were refused, so only the add cell remains.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.list_rv)).getAdapter().getItemCount());
        // The table still holds 2 rows, so no refusal reached the server.
        assertEquals(2, store().table("myPlaceAssessments").size());
    }

    @Test
    public void keepsADraftOnLeavingAndRestoresIt() throws Exception {
        // No login yet: the draft is built while logged out.
        MyPlaceAssessPostNewActivity a = open(newPost());
        chooseCategory(a, "环境卫生", "[{\"id\":\"11\",\"name\":\"地面清洁\"},{\"id\":\"12\",\"name\":\"垃圾分类\"}]");
        ((EditText) a.findViewById(R.id.content_ev)).setText("还没写完");
        cell((RecyclerView) a.findViewById(R.id.list_rv), 0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Empty grant results stand for a cancelled permission prompt; the next assertion checks
        // the screen does not ask again.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);  // cancelled: nothing granted
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        login();
        add(a, 0, jpeg("draft.jpg", Color.GREEN));
        a.findViewById(R.id.back_btn).performClick();
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否保留本次编辑？", shadowOf(keep).getMessage().toString());
        // Choosing to keep the edit stores the draft and finishes the screen; the looper is idled
        // so the finish goes through.
        keep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // A fresh screen for the same place restores the draft. The two chosen item names are
        // joined as "地面清洁|垃圾分类", and the list holds the image plus the add cell.
        MyPlaceAssessPostNewActivity b = open(newPost());
        assertEquals("还没写完", ((EditText) b.findViewById(R.id.content_ev)).getText().toString());
        assertEquals("地面清洁|垃圾分类", ((TextView) b.findViewById(R.id.select_cat_tv)).getText().toString());
        assertEquals("环境卫生", ((TextView) b.findViewById(R.id.select_root_tv)).getText().toString());
        assertEquals(2, ((RecyclerView) b.findViewById(R.id.list_rv)).getAdapter().getItemCount());
    }

    @Test
    public void anUploadFailureLeavesTheScreenUsable() throws Exception {
        MyPlaceAssessPostNewActivity a = open(newPost());
        chooseCategory(a, "环境卫生", ITEM_12);
        ((EditText) a.findViewById(R.id.content_ev)).setText("未登录时上传");
        login();
        add(a, 0, jpeg("c.jpg", Color.YELLOW));
        // Resetting the stub server ends the session, so the image upload is refused and the
        // screen shows its login alert.
        StubServerRule.server().reset();  // the session ends: the upload is refused
        a.findViewById(R.id.send_btn).performClick();
        StubServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "请先登录".equals(alertMessage()));

        // After the failure the send button is back to its idle text and enabled, so the user can
        // retry, and no row was added.
        Button send = a.findViewById(R.id.send_btn);
        assertEquals("提交", send.getText().toString());
        assertTrue(send.isEnabled());
        assertEquals(2, store().table("myPlaceAssessments").size());
    }

    @Test
    public void categoryPickerReturnsTheCheckedItems() {
        // Under parent "10" the picker lists two items. Ticking the second and confirming returns
        // only that item, with its frontWeight intact.
        Activity c = Robolectric.buildActivity(AssessCategorySelectActivity.class,
                new Intent().putExtra("parId", "10")).setup().get();
        RecyclerView list = c.findViewById(R.id.list_rv);
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 2);
        cell(list, 1).findViewById(R.id.name_cb).performClick();
        shadowOf(c).clickMenuItem(R.id.common_confirm_menu);

        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        JsonArray result = JsonParser.parseString(shadowOf(c).getResultIntent().getStringExtra("result")).getAsJsonArray();
        assertEquals(1, result.size());
        assertEquals("12", result.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(2, result.get(0).getAsJsonObject().get("frontWeight").getAsInt());
    }
}
