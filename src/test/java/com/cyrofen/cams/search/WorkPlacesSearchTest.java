package com.cyrofen.cams.search;

import static com.cyrofen.cams.search.AssessSearchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.cyrofen.cams.R;
import com.cyrofen.cams.main.work.WorkPlacesSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** The work places filter: five fixed date ranges, two text fields, the filter handed back. */
@RunWith(RobolectricTestRunner.class)
public class WorkPlacesSearchTest {

    @Test
    public void quickRangesEndOnTheQuarterAndMonthEdgesAndConfirmReturnsTheFilter() {
        Intent in = new Intent().putExtra("startDate", "2024-01-05").putExtra("endDate", "2024-02-10")
                .putExtra("catName", "餐饮").putExtra("conKeyword", "卫生");
        Activity a = Robolectric.buildActivity(WorkPlacesSearchActivity.class, in).setup().get();
        assertEquals("2024-01-05", text(a, R.id.statDate_tv));
        assertEquals("餐饮", text(a, R.id.catNameValue_et));

        LocalDate today = LocalDate.now();
        LocalDate quarter = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
        LocalDate month = today.withDayOfMonth(1);
        String[] labels = {"全年", "本季度", "上季度", "本月", "上月"};
        LocalDate[][] ranges = {{today.withDayOfYear(1), today}, {quarter, today},
                {quarter.minusMonths(3), quarter.minusDays(1)}, {month, today}, {month.minusMonths(1), month.minusDays(1)}};
        ViewGroup quick = a.findViewById(R.id.date_quick_layout);
        assertEquals(5, quick.getChildCount());
        for (int i = 0; i < 5; i++) {
            ToggleButton button = (ToggleButton) quick.getChildAt(i);
            assertEquals(labels[i], button.getText().toString());
            button.performClick();
            assertEquals(labels[i], ranges[i][0].toString(), text(a, R.id.statDate_tv));
            assertEquals(labels[i], ranges[i][1].toString(), text(a, R.id.endDate_tv));
            for (int j = 0; j < 5; j++) assertEquals(i == j, ((ToggleButton) quick.getChildAt(j)).isChecked());
        }
        ((EditText) a.findViewById(R.id.conKeywordValue_et)).setText("油烟");

        shadowOf(a).clickMenuItem(R.id.common_confirm_menu);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent out = shadowOf(a).getResultIntent();
        assertEquals(ranges[4][0].toString(), out.getStringExtra("startDate"));
        assertEquals(ranges[4][1].toString(), out.getStringExtra("endDate"));
        assertEquals("餐饮", out.getStringExtra("catName"));
        assertEquals("油烟", out.getStringExtra("conKeyword"));
    }
}
