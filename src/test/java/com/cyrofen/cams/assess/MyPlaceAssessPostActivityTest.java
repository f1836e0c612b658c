/*
 * Robolectric tests for the screen that posts or edits a place assessment, run against the stub
 * server and its store. A typical test opens the page, picks a category through chooseCategory,
 * types contents, and adds media through add plus an answer from AssessTestKit. It then sends
 * through send and inspects the newest stored row and the media tables. Sub-screens such as
 * capture, recorder, preview and trimmer are built from intents the page started, and their
 * results are fed back with receiveResult, so the chain runs in order inside the test. Further
 * tests cover a failed upload, a refused permission, a refused post, and keeping or dropping the
 * draft stored in the CamsPreferences preferences.
 */
package com.cyrofen.cams.assess;

import static com.cyrofen.cams.assess.AssessTestKit.cell;
import static com.cyrofen.cams.assess.AssessTestKit.drag;
import static com.cyrofen.cams.assess.AssessTestKit.jpeg;
import static com.cyrofen.cams.assess.AssessTestKit.login;
import static com.cyrofen.cams.assess.AssessTestKit.mp4;
import static com.cyrofen.cams.assess.AssessTestKit.next;
import static com.cyrofen.cams.assess.AssessTestKit.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.main.common.PhotoViewActivity;
import com.cyrofen.cams.main.my.place.MyPlaceAssessPostActivity;
import com.cyrofen.cams.testutil.StubServerRule;
import com.cyrofen.cams.video.SuperVideoPlayerActivity;
import com.cyrofen.cams.video.SuperVideoPreviewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.liteav.demo.videoediter.TCVideoPreprocessActivity;
import com.tencent.liteav.demo.videorecord.ZgTCVideoRecordActivity;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepShadow.class)
public class MyPlaceAssessPostActivityTest {
    /**
     * The category picker's answer: a JSON array with one item, whose id 12 is the catId later
     * checked on stored rows.
     */
    private static final String ITEM_12 = "[{\"id\":\"12\",\"name\":\"垃圾分类\",\"notes\":\"分类投放\",\"frontWeight\":2}]";

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private static Store store() {
        return StubServerRule.server().store();
    }

    /**
     * Built through setup, so the page is created, started and resumed before a test touches its
     * views.
     */
    private static MyPlaceAssessPostActivity open(Intent intent) {
        return Robolectric.buildActivity(MyPlaceAssessPostActivity.class, intent).setup().get();
    }

    /**
     * A fresh post for place 1. Edit tests add assessId and the stored fields to this base intent.
     */
    private static Intent newPost() {
        return new Intent(RuntimeEnvironment.getApplication(), MyPlaceAssessPostActivity.class).putExtra("placeId", "1");
    }

    /** Root from MyPlaceAssessPostActivity's bottom menu (once the config has filled it), items from the picker's answer. */
    private static void chooseCategory(Activity a, int rootRow, String items) {
        a.findViewById(R.id.select_root_tv).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        RecyclerView roots = menu.findViewById(R.id.list_rv);
        // The bottom menu's rows arrive asynchronously, so the test waits for both of them before
        // tapping one.
        StubServerRule.await(() -> roots.getAdapter().getItemCount() == 2);
        cell(roots, rootRow).performClick();
        // The category selector starts its picker for a result, which is answered at once with
        // items under the result extra.
        a.findViewById(R.id.select_cat_tv).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("result", items));
    }

    private static void add(Activity a, int kind) {
        // Row 0 of the media list is the add cell while nothing is attached. Its chooser alert is
        // used here with images at index 0 and video at index 1.
        cell((RecyclerView) a.findViewById(R.id.list_rv), 0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
    }

    /** A photo as Matisse's camera leaves it: under Pictures/, handed over as a FileProvider URI. */
    private static Uri captured(String name, int color) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        dir.mkdirs();
        File file = new File(dir, name);
        // The generated JPEG is moved into Pictures/ so that the FileProvider URI points at
        // external storage, as a camera capture would.
        jpeg(name, color).renameTo(file);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.cyrofen.cams.provider", file);
    }

    @Test
    public void postsImagesInOneUpload() throws Exception {
        login();
        MyPlaceAssessPostActivity a = open(newPost());
        chooseCategory(a, 0, ITEM_12);
        ((EditText) a.findViewById(R.id.content_ev)).setText("分类垃圾桶齐全");
        add(a, 0);
        // Three photos arrive in one answer as ClipData. Together with the add cell, the list then
        // holds four rows.
        pick(a, captured("p1.jpg", Color.RED), captured("p2.jpg", Color.GREEN), captured("p3.jpg", Color.BLUE));
        RecyclerView list = a.findViewById(R.id.list_rv);
        assertEquals(4, list.getAdapter().getItemCount());

        // Dragging cell 0 onto cell 1 swaps the first two photos, so p2 precedes p1. A tap on cell
        // 1 then opens the viewer at index 1 over the three photo URIs in their new order.
        drag(list, 0, 1);
        cell(list, 1).performClick();
        Intent photos = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(1, photos.getIntExtra("index", -1));
        List<String> shown = photos.getStringArrayListExtra("uris");
        assertEquals(3, shown.size());
        assertTrue(shown.get(0).endsWith("p2.jpg") && shown.get(1).endsWith("p1.jpg"));
        // Deleting cell 1 drops p1 and leaves p2, p3 and the add cell. The stored row must
        // therefore hold two image URLs.
        cell(list, 1).findViewById(R.id.delete_btn).performClick();
        assertEquals(3, list.getAdapter().getItemCount());

        a.findViewById(R.id.send_btn).performClick();
        StubServerRule.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonArray rows = store().table("myPlaceAssessments");
        JsonObject row = rows.get(rows.size() - 1).getAsJsonObject();
        assertEquals("12", row.get("catId").getAsString());
        JsonArray images = row.getAsJsonArray("images");
        assertEquals(2, images.size());
        // Robolectric decodes every picture to the same blank bitmap, so both uploads have one identity.
        JsonObject image = store().first("mediaImages", "url", images.get(1));
        assertEquals("p2.jpg", image.get("name").getAsString());
        // The upload records the photo's original file name and a positive capture time.
        assertTrue(image.get("photoTime").getAsLong() > 0);
    }

    /**
     * Waits for an alert with this message that is not the given one, so a second alert with the
     * same text can be told apart from the first. String.valueOf turns a missing message into the
     * text null, which never matches.
     */
    private static AlertDialog awaitAlert(String message, AlertDialog after) {
        StubServerRule.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != after && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean anyDialogShowing() {
        // Every dialog recorded as shown is checked, not only the latest, so an earlier dialog
        // still open is caught too.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) return true;
        }
        return false;
    }

    /** Sends and waits until the page closes; the newest stored assessment. */
    private static JsonObject send(Activity a) {
        a.findViewById(R.id.send_btn).performClick();
        StubServerRule.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The newest row is taken to be the table's last element.
        JsonArray rows = store().table("myPlaceAssessments");
        return rows.get(rows.size() - 1).getAsJsonObject();
    }

    @Test
    public void recordsPreviewsUploadsAndPlaysAVideo() throws Exception {
        login();
        MyPlaceAssessPostActivity a = open(newPost());
        chooseCategory(a, 0, ITEM_12);
        ((EditText) a.findViewById(R.id.content_ev)).setText("录了一段视频");
        add(a, 1);
        // The picker offers capture next to the content picker; choosing it asks the screen to record.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The capture option is the first of the chooser's initial intents. Building
        // MatisseActivity from it and forwarding its result code and intent plays out what
        // choosing capture returns to the page.
        Intent offer = (Intent) picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Activity capture = Robolectric.buildActivity(MatisseActivity.class, offer).setup().get();
        shadowOf(a).receiveResult(picker.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The page answers by starting the recorder with a maximum duration of 30000.
        Intent record = next(a, ZgTCVideoRecordActivity.class);
        assertEquals(30000, record.getIntExtra("record_config_max_duration", 0));
        Activity recorder = Robolectric.buildActivity(ZgTCVideoRecordActivity.class, record).setup().get();
        // The 12-second clip is padded so its exact byte length can be matched against the
        // uploaded size.
        File clip = mp4("camera.mp4", 12000, 300_000);
        pick(recorder, clip);
        // A recorded clip goes to the preview screen for a result. Accepting there and forwarding
        // the result attaches the video, leaving one row in the list.
        ShadowActivity.IntentForResult previewRequest = shadowOf(a).getNextStartedActivityForResult();
        Activity preview = Robolectric.buildActivity(SuperVideoPreviewActivity.class, previewRequest.intent).setup().get();
        preview.findViewById(R.id.accept_btn).performClick();
        shadowOf(a).receiveResult(previewRequest.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.list_rv)).getAdapter().getItemCount());

        JsonObject row = send(a);
        // The clip is stored as one video file whose name starts with the asserted prefix. Its
        // file id becomes the assessment's videoId, and exactly one album entry refers to it.
        JsonObject file = store().list("vodFiles").get(0);
        assertEquals(clip.length(), file.get("size").getAsLong());
        assertTrue(file.get("name").getAsString().startsWith("中心广场_record_"));
        assertEquals(file.get("fileId"), row.get("videoId"));
        assertEquals(1, store().count("albumVideos", "fileId", file.get("fileId")));

        // Editing it shows the cover; a tap plays the posted video by its file id.
        Intent edit = newPost().putExtra("assessId", row.get("id").getAsString()).putExtra("catId", "12")
                .putExtra("contents", "录了一段视频").putExtra("videoId", file.get("fileId").getAsString())
                .putStringArrayListExtra("images", new ArrayList<>(Collections.singletonList(file.get("coverUrl").getAsString())));
        // The edit intent rebuilds the posted state from the stored row, with the cover URL as the
        // only image and the video's file id.
        MyPlaceAssessPostActivity e = open(edit);
        cell((RecyclerView) e.findViewById(R.id.list_rv), 0).performClick();
        Activity player = Robolectric.buildActivity(SuperVideoPlayerActivity.class, next(e, SuperVideoPlayerActivity.class)).setup().get();
        VideoView view = player.findViewById(R.id.video_view);
        // The test waits until the player's VideoView URI equals the stored videoUrl for that file
        // id.
        StubServerRule.await(() -> file.get("videoUrl").getAsString().equals(shadowOf(view).getVideoURIString()));
    }

    @Test
    public void refusesATooShortVideoAndTrimsATooLongOne() throws Exception {
        login();
        // Kept as a controller so the page can be destroyed at the end.
        ActivityController<MyPlaceAssessPostActivity> page = Robolectric.buildActivity(MyPlaceAssessPostActivity.class, newPost()).setup();
        MyPlaceAssessPostActivity a = page.get();
        chooseCategory(a, 0, ITEM_12);
        ((EditText) a.findViewById(R.id.content_ev)).setText("剪过的视频");
        add(a, 1);
        // A 1000 ms clip is refused with an alert, and nothing is added.
        pick(a, mp4("short.mp4", 1000, 1000));
        assertEquals("视频时长不能少于3秒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        add(a, 1);
        pick(a, mp4("long.mp4", 40000, 1000));
        // A 40000 ms clip is sent to the trim screen instead of being attached.
        Intent trim = next(a, TCVideoPreprocessActivity.class);
        Activity trimmer = Robolectric.buildActivity(TCVideoPreprocessActivity.class, trim).setup().get();
        File cut = mp4("cut.mp4", 25000, 150_000);
        // The trimmer answers with a 25000 ms cut. The size check after sending shows that the cut
        // file, not long.mp4, is uploaded.
        pick(trimmer, cut);
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.list_rv)).getAdapter().getItemCount());

        send(a);
        assertEquals(cut.length(), store().list("vodFiles").get(0).get("size").getAsLong());
        page.destroy();  // the send's network receiver goes with the page
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void aFailedVideoUploadLeavesTheScreenUsable() throws Exception {
        login();
        MyPlaceAssessPostActivity a = open(newPost());
        chooseCategory(a, 0, ITEM_12);
        ((EditText) a.findViewById(R.id.content_ev)).setText("会话过期");
        add(a, 1);
        pick(a, mp4("ok.mp4", 10000, 1000));
        StubServerRule.server().reset();  // the session ends: the upload signature is refused
        a.findViewById(R.id.send_btn).performClick();
        // The refused upload surfaces as a login alert. Dismissing it must leave the page open, so
        // the same page can send again after logging back in.
        awaitAlert("请先登录", null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        login();
        send(a);
        // Exactly one stored video file shows that the failed attempt stored none and the retry
        // stored one.
        assertEquals(1, store().list("vodFiles").size());
    }

    @Test
    public void editingWithOnlyItsOwnImagesKeepsThem() {
        login();
        // An image already hosted on the stub server, passed in as the edit's only existing image.
        String image = StubServerRule.server().url() + "/own.jpg";
        MyPlaceAssessPostActivity a = open(newPost().putExtra("assessId", "1").putExtra("catId", "11").putExtra("contents", "地面干净")
                .putStringArrayListExtra("images", new ArrayList<>(Collections.singletonList(image))));
        // catId 11 is resolved to its category name asynchronously, and waiting for that label
        // keeps the send from running before the category is known.
        StubServerRule.await(() -> "地面清洁".equals(((TextView) a.findViewById(R.id.select_cat_tv)).getText().toString()));
        send(a);
        // The stored images are exactly the original URL, unchanged and not duplicated.
        assertEquals("[\"" + image + "\"]", store().find("myPlaceAssessments", "1").get("images").toString());
    }

    @Test
    public void storageRefusedForGoodIsNotAskedAgain() {
        // Only the camera is granted and nobody is logged in, so choosing photos asks for
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MyPlaceAssessPostActivity a = open(newPost());
        add(a, 0);
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Android grant results use 0 for granted and -1 for denied. The three entries answer the
        // requested permissions in the order they were asked.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1, -1});  // camera granted, storage not
        // assertSame proves that no further permission request was recorded after the refusal.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void aRefusedPostKeepsTheScreenAndTheDraft() {
        login();
        // An edit of assessment 99, which the stub refuses with an alert.
        MyPlaceAssessPostActivity a = open(newPost().putExtra("assessId", "99").putExtra("catId", "11")
                .putExtra("contents", "已被删除").putStringArrayListExtra("images", new ArrayList<String>()));
        StubServerRule.await(() -> "地面清洁".equals(((TextView) a.findViewById(R.id.select_cat_tv)).getText().toString()));
        // A marker draft is written before sending. It must survive the refusal unchanged, which
        // shows that a refused send neither clears nor rewrites the draft.
        a.getSharedPreferences("CamsPreferences", 0).edit().putString("AssessPostDraft", "{}").commit();
        a.findViewById(R.id.send_btn).performClick();
        AlertDialog refused = awaitAlert("测评不存在", null);
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the dismissal, no dialog may remain showing, yet the page must stay open.
        StubServerRule.await(() -> !anyDialogShowing());
        assertFalse(a.isFinishing());
        assertEquals("{}", a.getSharedPreferences("CamsPreferences", 0).getString("AssessPostDraft", null));
        a.findViewById(R.id.send_btn).performClick();
        // A second send raises a new alert distinct from the first, so the page can still send
        // after a refusal.
        awaitAlert("测评不存在", refused);
    }

    @Test
    public void keepsOrDropsTheDraftOnLeaving() {
        MyPlaceAssessPostActivity a = open(newPost());
        ((EditText) a.findViewById(R.id.content_ev)).setText("先存草稿");
        // Leaving with text asks whether to keep it, and the positive answer keeps the draft and
        // finishes the page.
        a.findViewById(R.id.back_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // A new page restores the kept text from the stored draft.
        MyPlaceAssessPostActivity b = open(newPost());
        assertEquals("先存草稿", ((EditText) b.findViewById(R.id.content_ev)).getText().toString());
        ((EditText) b.findViewById(R.id.content_ev)).setText("不要了");
        b.findViewById(R.id.back_btn).performClick();
        // The negative answer also finishes the page, but it removes the AssessPostDraft key
        // entirely.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
        assertNull(b.getSharedPreferences("CamsPreferences", 0).getString("AssessPostDraft", null));
    }
}
