/*
 * Tests the two assessment filter screens and the work-places filter. open builds a screen and
 * waits until its main layout is visible, which happens once the search config has loaded. The
 * tests then tap status toggles, quick date ranges or the date dialog. confirm clicks the confirm
 * menu item and returns the result intent of the finishing screen. pick, find, text, alertMessage
 * and millis are shared helpers; WeMediaPostTest reuses text and alertMessage. millis turns a
 * local date and hour into epoch milliseconds, the form in which the assessment screens return
 * their range.
 */
package com.cyrofen.cams.search;

import static com.cyrofen.cams.testutil.StubServerRule.await;
import static com.cyrofen.cams.testutil.StubServerRule.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyrofen.cams.R;
import com.cyrofen.cams.main.common.AssessSearchActivity;
import com.cyrofen.cams.main.common.viewmodels.AssessSearchViewModel;
import com.cyrofen.cams.main.my.place.MyPlaceAssessSearchActivity;
import com.cyrofen.cams.main.my.place.viewmodels.MyPlaceAssessSearchViewModel;
import com.cyrofen.cams.model.response.AssessSearchModel;
import com.cyrofen.cams.main.work.WorkPlacesSearchActivity;
import com.cyrofen.cams.testutil.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Calendar;

/** The filters: assessments (AssessSearchActivity, MyPlaceAssessSearchActivity, against the search config) and work places. */
@RunWith(RobolectricTestRunner.class)
public class SearchFiltersTest {
    @Rule public final StubServerRule stub = new StubServerRule();
    /**
     * March 2024 in local time, from 1 March 00:00 to one millisecond before 1 April 00:00, which
     * is the last instant of 31 March.
     */
    private final long marchStart = millis(2024, 3, 1, 0), marchEnd = millis(2024, 4, 1, 0) - 1;

    @Test
    public void configTogglesTypedFieldsAndConfirmReturnTheFilter() {
        Activity a = open(AssessSearchActivity.class, new Intent());
        MutableLiveData<AssessSearchModel> config = ViewModelProviders.of((FragmentActivity) a).get(AssessSearchViewModel.class).getSearchResult();
        config.setValue(config.getValue());  // delivered again, as to a recreated screen
        ViewGroup status = a.findViewById(R.id.reviewStatus_layout);
        // Five status toggles: child 0 is the all choice, child 1 is 未提交, and so on.
        assertEquals(5, status.getChildCount());
        assertEquals("未提交", ((TextView) status.getChildAt(1)).getText().toString());
        assertTrue(((ToggleButton) status.getChildAt(0)).isChecked());  // -1 = 全部 restored
        // Tapping child 2 unchecks the all toggle; on confirm it gives status 1 with the text 待复核.
        status.getChildAt(2).performClick();
        assertFalse(((ToggleButton) status.getChildAt(0)).isChecked());
        ((ViewGroup) a.findViewById(R.id.date_quick_layout)).getChildAt(0).performClick();  // 本月
        // The expected 本月 range runs from the first of the current month to its last day; for
        // example, in February 2024 it runs from 2024-02-01 to 2024-02-29.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        assertEquals(month.toString(), text(a, R.id.statDate_tv));
        assertEquals(month.plusMonths(1).minusDays(1).toString(), text(a, R.id.endDate_tv));
        ((EditText) a.findViewById(R.id.placeNameValue_et)).setText("食堂");
        ((EditText) a.findViewById(R.id.conKeywordValue_et)).setText("卫生");

        Intent out = confirm(a);
        // The range comes back as longs: the month's start at local midnight, and the next month's
        // start minus one millisecond as the end. In December, month + 1 is 13, which still works
        // because Calendar is lenient by default and rolls over into January of the next year.
        long monthStart = millis(month.getYear(), month.getMonthValue(), 1, 0);
        assertEquals(monthStart, out.getLongExtra("startDateLong", 0));
        assertEquals(millis(month.getYear(), month.getMonthValue() + 1, 1, 0) - 1, out.getLongExtra("endDateLong", 0));
        assertEquals("食堂", out.getStringExtra("catName"));
        assertEquals("卫生", out.getStringExtra("conKeyword"));
        // The -9 default tells a missing extra apart from the -1 that means all.
        assertEquals(1, out.getIntExtra("reviewStatus", -9));
        assertEquals("待复核", out.getStringExtra("reviewStatusText"));
    }

    @Test
    public void pickedDatesOneEndedRangeAndEndBeforeStartAreRefused() {
        Activity a = open(AssessSearchActivity.class, new Intent());
        // Only the start is picked, so confirm must be refused with an alert and the screen must
        // stay open.
        pick(a, R.id.statDate_tv, 2024, 5, 10);
        assertEquals("2024-05-10", text(a, R.id.statDate_tv));
        shadowOf(a).clickMenuItem(R.id.common_confirm_menu);
        assertEquals("请选择结束时间", alertMessage());
        assertFalse(a.isFinishing());

        // An end of 1 May falls before the 10 May start, so it is refused and the end field is
        // cleared; the later pick of 20 May is accepted.
        pick(a, R.id.endDate_tv, 2024, 5, 1);
        assertEquals("结束时间不能小于开始时间，请重新选择", alertMessage());
        assertEquals("", text(a, R.id.endDate_tv));
        pick(a, R.id.endDate_tv, 2024, 5, 20);
        Intent out = confirm(a);
        assertEquals(millis(2024, 5, 10, 0), out.getLongExtra("startDateLong", 0));
        // A picked end comes back at that day's midnight, not at its last millisecond as the quick
        // month range does.
        assertEquals(millis(2024, 5, 20, 0), out.getLongExtra("endDateLong", 0));
    }

    @Test
    public void myFilterRestoresItsExtrasAndRefusesAnEndBeforeTheStart() {
        // Extras from an earlier filter, which the screen must show and return unchanged.
        Intent in = new Intent().putExtra("startDateLong", marchStart).putExtra("endDateLong", marchEnd).putExtra("catName", "操场");
        Activity a = open(MyPlaceAssessSearchActivity.class, in);
        // the config again, as a recreated screen gets it from the retained view model and then from its request
        MutableLiveData<AssessSearchModel> config = ViewModelProviders.of((FragmentActivity) a).get(MyPlaceAssessSearchViewModel.class).getSearchResult();
        config.setValue(config.getValue());
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.reviewStatus_layout)).getChildCount());
        assertEquals("2024-03-01", text(a, R.id.statDate_tv));
        assertEquals("操场", text(a, R.id.placeNameValue_et));

        // An end of 1 February falls before the 1 March start, so it is refused and the original
        // March range survives to the confirm.
        pick(a, R.id.endDate_tv, 2024, 2, 1);
        assertEquals("结束时间不能小于开始时间，请重新选择", alertMessage());
        Intent out = confirm(a);
        assertEquals(marchStart, out.getLongExtra("startDateLong", 0));
        assertEquals(marchEnd, out.getLongExtra("endDateLong", 0));
        assertEquals("操场", out.getStringExtra("catName"));
    }

    @Test
    public void aStatusTappedAgainIsUncheckedAndMeansAll() {
        // Both assessment screens share this toggle behaviour, so one loop checks each of them.
        for (Class<? extends Activity> screen : new Class[]{AssessSearchActivity.class, MyPlaceAssessSearchActivity.class}) {
            Activity a = open(screen, new Intent());
            View status = ((ViewGroup) a.findViewById(R.id.reviewStatus_layout)).getChildAt(1);
            status.performClick();
            status.performClick();
            assertFalse(((ToggleButton) status).isChecked());
            Intent out = confirm(a);
            assertEquals(-1, out.getIntExtra("reviewStatus", -9));
            assertEquals("全部", out.getStringExtra("reviewStatusText"));
        }
    }

    @Test
    public void aFailedConfigRequestClosesTheLoader() {
        server().stop();  // the next test's rule starts it again
        for (Class<? extends Activity> screen : new Class[]{AssessSearchActivity.class, MyPlaceAssessSearchActivity.class}) {
            Activity a = Robolectric.buildActivity(screen, new Intent()).setup().get();
            // With the server stopped, the config request fails. The test waits until no progress
            // dialog is showing and expects the main layout to stay hidden.
            await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
            assertEquals(View.GONE, a.findViewById(R.id.main_layout).getVisibility());
        }
    }

    @Test
    public void quickRangesEndOnTheQuarterAndMonthEdgesAndConfirmReturnsTheFilter() {
        // This screen takes and returns its dates as yyyy-MM-dd strings rather than longs.
        Intent in = new Intent().putExtra("startDate", "2024-01-05").putExtra("endDate", "2024-02-10")
                .putExtra("catName", "餐饮").putExtra("conKeyword", "卫生");
        Activity a = Robolectric.buildActivity(WorkPlacesSearchActivity.class, in).setup().get();
        assertEquals("2024-01-05", text(a, R.id.statDate_tv));
        assertEquals("餐饮", text(a, R.id.catNameValue_et));

        LocalDate today = LocalDate.now();
        // The quarter's first month is (month - 1) / 3 * 3 + 1; for example, May gives 4 / 3 * 3 +
        // 1 = 4, so the quarter starts on 1 April.
        LocalDate quarter = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
        LocalDate month = today.withDayOfMonth(1);
        String[] labels = {"全年", "本季度", "上季度", "本月", "上月"};
        // Ranges in label order. The previous quarter and the previous month end the day before
        // the current one starts; for example, with today in May 2024, 上季度 is 2024-01-01 to
        // 2024-03-31 and 上月 is 2024-04-01 to 2024-04-30.
        LocalDate[][] ranges = {{today.withDayOfYear(1), today}, {quarter, today},
                {quarter.minusMonths(3), quarter.minusDays(1)}, {month, today}, {month.minusMonths(1), month.minusDays(1)}};
        ViewGroup quick = a.findViewById(R.id.date_quick_layout);
        for (int i = 0; i < 5; i++) {
            ToggleButton button = (ToggleButton) quick.getChildAt(i);
            assertEquals(labels[i], button.getText().toString());
            button.performClick();
            assertEquals(labels[i], ranges[i][0].toString(), text(a, R.id.statDate_tv));
            assertEquals(labels[i], ranges[i][1].toString(), text(a, R.id.endDate_tv));
            // Quick ranges exclude one another: after each tap, only the tapped toggle is checked.
            for (int j = 0; j < 5; j++) assertEquals(i == j, ((ToggleButton) quick.getChildAt(j)).isChecked());
        }
        ((EditText) a.findViewById(R.id.conKeywordValue_et)).setText("油烟");

        // 上月 was the last quick range tapped, so it is the range returned.
        Intent out = confirm(a);
        assertEquals(ranges[4][0].toString(), out.getStringExtra("startDate"));
        assertEquals(ranges[4][1].toString(), out.getStringExtra("endDate"));
        assertEquals("餐饮", out.getStringExtra("catName"));
        assertEquals("油烟", out.getStringExtra("conKeyword"));
    }

    private static Activity open(Class<? extends Activity> screen, Intent in) {
        Activity a = Robolectric.buildActivity(screen, in).setup().get();
        // The main layout becomes visible only after the config has loaded, so callers start with
        // the toggles in place.
        await(() -> a.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
        return a;
    }

    private static Intent confirm(Activity a) {
        shadowOf(a).clickMenuItem(R.id.common_confirm_menu);
        // Confirm must finish the screen with RESULT_OK; a refused confirm fails here instead of
        // returning an empty intent.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    /** Taps the date field and picks the day in the PickerView stand-in's dialog. */
    static void pick(Activity a, int field, int year, int month, int day) {
        a.findViewById(field).performClick();
        // The latest shown dialog is taken as the date dialog; DatePicker months are zero-based,
        // hence month - 1.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(root, DatePicker.class, null).updateDate(year, month - 1, day);
        find(root, Button.class, "确定").performClick();
    }

    /**
     * Searches depth-first from v for the first view of the given type that, when text is not
     * null, has exactly that text; it returns null if nothing matches. A non-null text requires
     * the type to be a TextView, or the cast throws.
     */
    public static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String alertMessage() {
        // Reads the latest alert's message and dismisses the alert so it does not stay over the
        // screen for the next steps.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        d.dismiss();
        return msg;
    }

    static long millis(int year, int month, int day, int hour) {
        // clear() drops the seconds and milliseconds that getInstance takes from the current time,
        // so equal dates always give equal millis in the default time zone.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }
}
