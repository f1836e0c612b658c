/*
 * Tests the issue order list for issue "2" shown as type 2, which displays a vote panel of counts.
 * open waits until the row for "东山村文化礼堂" is listed. A vote by a logged-in user is checked on
 * screen and in the votes table. A vote while logged out must start LoginActivity for result 1001
 * and carry QUESID 21. Tapping a place row opens PlaceHomeActivity with that place's id and name.
 */
package com.cyrofen.cams.asset;

import static com.cyrofen.cams.asset.AssetTestSupport.click;
import static com.cyrofen.cams.asset.AssetTestSupport.text;
import static com.cyrofen.cams.asset.AssetTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cyrofen.cams.R;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.asset.AssetIssueOrderListActivity;
import com.cyrofen.cams.main.place.PlaceHomeActivity;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stub.Store;

@RunWith(RobolectricTestRunner.class)
public class AssetIssueOrderListActivityTest {
    @Rule
    public final StubServerRule stub = new StubServerRule();

    private final Store store = StubServerRule.server().store();

    private AssetIssueOrderListActivity open() {
        Intent intent = new Intent().putExtra("issueId", "2").putExtra("issueOrderType", 2);
        AssetIssueOrderListActivity a = Robolectric.buildActivity(AssetIssueOrderListActivity.class, intent).setup().get();
        StubServerRule.await(() -> texts(a).contains("东山村文化礼堂"));
        return a;
    }

    @Test
    public void voteIssueShowsThePanelAndAVoteCounts() {
        StubServerRule.login("1");
        AssetIssueOrderListActivity a = open();
        // The panel shows participants, total votes and visitors, each as a number over its label.
        assertEquals(View.VISIBLE, a.findViewById(R.id.vote_top_layout).getVisibility());
        assertEquals("2\n参与数", text(a, R.id.vote_itemCount_valut_vt));
        assertEquals("1\n投票累计", text(a, R.id.vote_totalCount_value_tv));
        assertEquals("7\n访问人数", text(a, R.id.vote_hitsCount_value_tv));

        click(a, "投票");
        // The total moves from 1 to 2 only after the server answers, so the test waits for the
        // panel text.
        StubServerRule.await(() -> text(a, R.id.vote_totalCount_value_tv).equals("2\n投票累计"));
        // The vote is stored for topic "1" and user "1", and the row's own tally reads "2票".
        assertEquals(1, store.count("votes", "topicId", "1", "userId", "1"));
        assertTrue(texts(a).contains("2票"));

        click(a, "西湖村文化礼堂");
        Intent place = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaceHomeActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("3", place.getStringExtra("placeId"));
        assertEquals("西湖村文化礼堂", place.getStringExtra("placeName"));
    }

    @Test
    public void voteLoggedOutGoesThroughLogin() {
        AssetIssueOrderListActivity a = open();
        click(a, "投票");
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(21, login.intent.getIntExtra("QUESID", 0));
        assertEquals(1001, login.requestCode);
        // Logged out, no vote is written: the votes table keeps its single existing row.
        assertEquals(1, store.count("votes"));
    }
}
