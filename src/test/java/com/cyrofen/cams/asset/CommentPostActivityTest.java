/*
 * Tests the comment-reply screen. The @Before step seeds comment 5, so the reply's parentId points
 * at a stored row, and open() passes the topic, quote and parent extras. The tests cover the
 * minimum length, the character counter and disabled button, the cut of a paste past the limit, a
 * refused post and an unanswered one, and the comment list's layout.
 */
package com.cyrofen.cams.asset;

import static com.cyrofen.cams.asset.AssetTestSupport.confirmLatestAlert;
import static com.cyrofen.cams.asset.AssetTestSupport.latestAlert;
import static com.cyrofen.cams.asset.AssetTestSupport.text;
import static com.cyrofen.cams.asset.AssetTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stub.StubServer.obj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.cyrofen.cams.R;
import com.cyrofen.cams.main.my.comment.CommentListActivity;
import com.cyrofen.cams.main.my.comment.CommentPostActivity;
import com.cyrofen.cams.testutil.StubServerRule;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommentPostActivityTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Before
    public void parentComment() {
        // Parent comment 5 under topic type 1 and topic 1, matching the extras open() passes.
        StubServerRule.server().store().insert("comments", obj("id", "5", "topicType", 1, "topicId", "1", "message", "好"));
    }

    private static CommentPostActivity open() {
        // The screen shows quoteTag and quote joined by a space, "原文 文化礼堂建设". The parent user name
        // becomes the hint "回复张三".
        Intent intent = new Intent().putExtra("topicType", 1).putExtra("topicId", "1").putExtra("quote", "文化礼堂建设")
                .putExtra("quoteTag", "原文").putExtra("parentId", "5").putExtra("parentUserName", "张三");
        return Robolectric.buildActivity(CommentPostActivity.class, intent).setup().get();
    }

    @Test
    public void postsAReplyAndReturnsOk() {
        StubServerRule.login("1");
        CommentPostActivity a = open();
        assertTrue(texts(a).containsAll(Arrays.asList("回复评论", "原文 文化礼堂建设")));
        assertEquals("回复张三", ((EditText) a.findViewById(R.id.message_et)).getHint().toString());

        // An empty message is refused by the length check before any request is made.
        a.findViewById(R.id.submit_btn).performClick();
        assertEquals("评论内容不得小于3个字符", latestAlert());
        ((EditText) a.findViewById(R.id.message_et)).setText("很好");
        // Two characters are still below the minimum of 3, so the counter reads 2 and the submit
        // button stays disabled.
        assertEquals("2", text(a, R.id.num_tv));
        assertFalse(a.findViewById(R.id.submit_btn).isEnabled());

        ((EditText) a.findViewById(R.id.message_et)).setText("说得很好");
        assertEquals("4", text(a, R.id.num_tv));
        a.findViewById(R.id.submit_btn).performClick();
        StubServerRule.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The reply is found by topic and parent id, so the seeded parent row is not matched.
        JsonObject row = StubServerRule.server().store().first("comments", "topicId", "1", "parentId", "5");
        assertEquals("说得很好", row.get("message").getAsString());
        assertEquals("5", row.get("parentId").getAsString());
        assertEquals(1, row.get("topicType").getAsInt());
    }

    @Test
    public void pastePastTheLimitIsCutBeforeTheCursor() {
        CommentPostActivity a = open();
        EditText edit = a.findViewById(R.id.message_et);
        // Worked case: 718 characters plus a 4-character insert at the end exceed the 720 limit.
        // Only the first two inserted characters are kept, the counter shows 720, and the cursor
        // stays at the end of the kept text.
        edit.setText("好".repeat(718));
        edit.setSelection(718);
        edit.getText().insert(718, "说得很好");
        assertEquals("好".repeat(718) + "说得", text(a, R.id.message_et));
        assertEquals("720", text(a, R.id.num_tv));
        assertEquals(720, edit.getSelectionStart());
    }

    @Test
    public void refusedOrUnansweredPostKeepsTheScreenAndText() {
        // No login here, so the server refuses the post with the login alert. The screen stays
        // open and keeps the typed text.
        CommentPostActivity a = open();
        ((EditText) a.findViewById(R.id.message_et)).setText("说得很好");
        a.findViewById(R.id.submit_btn).performClick();
        StubServerRule.await(() -> "请先登录".equals(latestAlert()));
        confirmLatestAlert();
        assertFalse(a.isFinishing());
        assertEquals("说得很好", text(a, R.id.message_et));

        // The loading dialog is captured right after the click. The test waits for it to close,
        // and the screen must still be open.
        StubServerRule.server().stop();  // no answer at all, so no error body
        a.findViewById(R.id.submit_btn).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        StubServerRule.await(() -> !loading.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void commentListShowsItsLayout() {
        // Built without extras; only the title text is checked.
        Activity a = Robolectric.buildActivity(CommentListActivity.class).setup().get();
        assertTrue(texts(a).contains("我的评论"));
    }
}
