/*
 * Drives the place screens under Robolectric against the server that StubServerRule runs. One test
 * opens place 1's home page, waits for its rank and address, taps the bookings entry and checks
 * the started intent's target and extras. The other test opens the ranking screen and reads each
 * place's rank from its row.
 */
package com.cyrofen.cams.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrofen.cams.PlaceTopActivity;
import com.cyrofen.cams.main.place.PlaceHomeActivity;
import com.cyrofen.cams.main.place.PlaceOrderListActivity;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
    /**
     * The rule starts the server before each test, so place 1, its name and the scores below come
     * from the server's seeded data.
     */
    @Rule public final StubServerRule stub = new StubServerRule();

    @Test
    public void placeHomeShowsThePlaceAndItsRankAndOpensItsBookings() {
        PlaceHomeActivity activity = Robolectric.buildActivity(PlaceHomeActivity.class,
                new Intent().putExtra("placeId", "1")).setup().get();
        HomeTests.await(activity, "排名：第2名");
        HomeTests.await(activity, "地址：东村路8号");
        HomeTests.find(activity.getWindow().getDecorView(), "预约").performClick();
        // Pops the intent that the tap started, so the extras checked are exactly the ones handed
        // to the booking list.
        Intent orders = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceOrderListActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals("1", orders.getStringExtra("placeId"));
        assertEquals("幸福村文化礼堂", orders.getStringExtra("placeName"));
    }

    @Test
    public void rankingListsPlacesBestFirst() {
        PlaceTopActivity activity = Robolectric.buildActivity(PlaceTopActivity.class).setup().get();
        HomeTests.await(activity, "东山村文化礼堂");
        // scores 东山村 95, 幸福村 92.5, 西湖村 88
        assertEquals("1", rankOf(activity, "东山村文化礼堂"));
        assertEquals("2", rankOf(activity, "幸福村文化礼堂"));
        assertEquals("3", rankOf(activity, "西湖村文化礼堂"));
    }

    /**
     * Relies on the row layout: the name's parent holds the rank as its first child. If that
     * layout changes, this lookup fails with a cast or null error.
     */
    private static String rankOf(PlaceTopActivity activity, String name) {
        ViewGroup row = (ViewGroup) HomeTests.find(activity.getWindow().getDecorView(), name).getParent();
        return ((TextView) row.getChildAt(0)).getText().toString();
    }
}
