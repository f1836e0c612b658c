/*
 * Robolectric tests for the list of the user's own assessments of place 1, checked against the
 * stub store. One test loads the list, submits a draft, narrows the list with the search screen's
 * result and deletes a row. The other opens a row on the edit screen and checks that the edit
 * appears once the list receives that screen's result. The text helper reads views through
 * AssessTestKit.cell, so rows are laid out before they are read, and confirm answers the latest
 * confirmation alert.
 */
package com.cyrofen.cams.assess;

import static com.cyrofen.cams.assess.AssessTestKit.cell;
import static com.cyrofen.cams.assess.AssessTestKit.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.main.my.place.MyPlaceAssessListActivity;
import com.cyrofen.cams.main.my.place.MyPlaceAssessPostNewActivity;
import com.cyrofen.cams.main.my.place.MyPlaceAssessSearchActivity;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class MyPlaceAssessListActivityTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    private static Store store() {
        return StubServerRule.server().store();
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) cell(list, position).findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsFiltersSubmitsAndDeletesMyAssessments() {
        login();
        MyPlaceAssessListActivity a = Robolectric.buildActivity(MyPlaceAssessListActivity.class,
                new Intent().putExtra("placeId", "1")).setup().get();
        RecyclerView list = a.findViewById(R.id.list_rv);
        // The stub holds two assessments for this place, and the list shows the one with id 2
        // first. That is why row 0 is later checked against store row 2.
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("服务态度", text(list, 0, R.id.cat_tv));
        assertTrue(text(list, 0, R.id.info_tv).contains("未提交"));
        assertTrue(text(list, 1, R.id.info_tv).contains("复核通过"));

        // Submitting requires confirmation. The wait then requires both the stored reviewStatus of
        // 1 and the row's new status text, so the store write and the list refresh are checked
        // together.
        cell(list, 0).findViewById(R.id.submit_btn).performClick();
        confirm();
        StubServerRule.await(() -> store().find("myPlaceAssessments", "2").get("reviewStatus").getAsInt() == 1
                && text(list, 0, R.id.info_tv).contains("待复核"));

        shadowOf(a).clickMenuItem(R.id.assess_filter);
        ShadowActivity.IntentForResult filter = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MyPlaceAssessSearchActivity.class.getName(), filter.intent.getComponent().getClassName());
        // The answer carries a date range in epoch milliseconds, an empty category, and review
        // status 2 with its display text. It must both narrow the list to one row and label the
        // filter bar.
        shadowOf(a).receiveResult(filter.intent, Activity.RESULT_OK, new Intent()
                .putExtra("startDateLong", 1704067200000L).putExtra("endDateLong", 1706659200000L)
                .putExtra("catName", "").putExtra("reviewStatus", 2).putExtra("reviewStatusText", "复核通过"));
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 1 && text(list, 0, R.id.cat_tv).equals("地面清洁"));
        assertTrue(((TextView) a.findViewById(R.id.filter_tv)).getText().toString().contains("复核通过"));

        // Deleting the only remaining row after confirming empties the list and removes row 1, the
        // row the filter left, from the store.
        cell(list, 0).findViewById(R.id.delete_btn).performClick();
        confirm();
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 0);
        assertNull(store().find("myPlaceAssessments", "1"));
    }

    @Test
    public void openingOneEditsIt() {
        login();
        MyPlaceAssessListActivity a = Robolectric.buildActivity(MyPlaceAssessListActivity.class,
                new Intent().putExtra("placeId", "1")).setup().get();
        RecyclerView list = a.findViewById(R.id.list_rv);
        StubServerRule.await(() -> list.getAdapter().getItemCount() == 2);
        cell(list, 0).performClick();
        // Opening a row starts the edit screen for a result, with the row's id as a string
        // assessId.
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MyPlaceAssessPostNewActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("2", edit.intent.getStringExtra("assessId"));

        // The edit screen is built from the very intent the list started, so it sees the same
        // extras.
        MyPlaceAssessPostNewActivity post = MyPlaceAssessPostNewActivityTest.open(edit.intent);
        assertEquals("编辑测评", ((TextView) post.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("服务态度", ((TextView) post.findViewById(R.id.select_cat_tv)).getText().toString());
        ((EditText) post.findViewById(R.id.content_ev)).setText("改过的内容");
        post.findViewById(R.id.send_btn).performClick();
        // The edit screen finishes once the send completes, and the stored contents confirm the
        // server took the change.
        StubServerRule.await(post::isFinishing);
        assertEquals("改过的内容", store().find("myPlaceAssessments", "2").get("contents").getAsString());

        // A RESULT_OK with null data is enough for the list to reload and show the edited contents
        // in row 0.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, null);
        StubServerRule.await(() -> text(list, 0, R.id.contents_tv).equals("改过的内容"));
    }
}
