/*
 * Lets the user edit a search filter made of a start date, an end date and two text fields, then
 * hands it back to the calling activity. onCreate reads the current filter from intent extras.
 * initViews fills the fields and builds a row of toggle buttons for preset date ranges, and
 * initTimePicker prepares one date picker shared by both date fields. startDate and endDate are
 * the shared state: the preset buttons, the picker and the confirm menu all read or write them.
 * Confirming writes the four values back under the same extra keys and finishes with RESULT_OK,
 * while going up finishes without setting a result.
 */
package com.cyrofen.cams.main.work;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.R;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.DensityUtils;
import com.cyrofen.cams.util.DialogUtil;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WorkPlacesSearchActivity extends BaseActivity implements View.OnClickListener {

    private EditText catNameEdit;
    private EditText conKeywordEdit;
    private FlowLayout quickLayout;
    private TextView startDateView;
    private TextView endDateView;


    /**
     * Working copy of the filter. The dates change through presets and the picker, and the text
     * values are refreshed from the fields only on confirm.
     */
    private String catName;
    private String conKeyword;
    private Date startDate;
    private Date endDate;
    private TimePickerView timePicker;
    /**
     * Kept so the picker's anonymous listener can pass the activity to DialogUtil.
     */
    private Context activityContext;

    /**
     * Preset ranges in display order. Entry i belongs to the button tagged quick_btn_index_i.
     */
    private List<DateRange> quickRanges;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_places_search);
        activityContext = this;
        quickRanges = new ArrayList<>();
        Intent intent = getIntent();
        String sd = intent.getStringExtra("startDate");
        String ed = intent.getStringExtra("endDate");
        catName = intent.getStringExtra("catName");
        conKeyword = intent.getStringExtra("conKeyword");

        // onClick and the picker's range checks use these dates directly, so the caller needs to
        // pass both extras in yyyy-MM-dd form.
        startDate = DateUtil.parseDate(sd, "yyyy-MM-dd");
        endDate = DateUtil.parseDate(ed, "yyyy-MM-dd");

        initViews();
        bindListeners();
    }

    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        quickLayout = findViewById(R.id.date_quick_layout);
        startDateView = findViewById(R.id.statDate_tv);
        endDateView = findViewById(R.id.endDate_tv);
        catNameEdit = findViewById(R.id.catNameValue_et);
        conKeywordEdit = findViewById(R.id.conKeywordValue_et);


        startDateView.setText(DateUtil.formatDate(startDate));
        endDateView.setText(DateUtil.formatDate(endDate));
        catNameEdit.setText(catName);
        conKeywordEdit.setText(conKeyword);

        // The presets must exist before the loop below builds one button per entry.
        initQuickRanges();

        // A fixed pixel height for every preset button, computed once outside the loop.
        int buttonHeight = DensityUtils.dp2px(this, 38.0F);

        for (int i = 0; i < quickRanges.size(); i++) {
            final DateRange range = quickRanges.get(i);
            ToggleButton button = new ToggleButton(this);
            button.setBackgroundResource(R.drawable.btn_tag_selector);
            // The button is added before its layout params are read. addView gives a view that has
            // no params the parent's default ones, and the height override below edits those.
            quickLayout.addView(button);
            button.setTextOff(range.label);
            button.setTextOn(range.label);
            button.setText(range.label);
            // clearQuickSelection uses this tag to leave the clicked button alone and uncheck the
            // rest.
            button.setTag("quick_btn_index_" + i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picking a preset replaces both dates at once and shows them. By the time
                    // this listener runs, the ToggleButton has already flipped its own checked
                    // state.
                    startDate = range.start;
                    endDate = range.end;
                    startDateView.setText(DateUtil.formatDate(range.start));
                    endDateView.setText(DateUtil.formatDate(range.end));
                    clearQuickSelection(view.getTag());
                }
            });
            if (button.getLayoutParams() != null) {
                button.getLayoutParams().height = buttonHeight;
            }
        }
        // The picker is built after the date views exist, because onClick hands those views to it.
        initTimePicker();
    }

    public void initQuickRanges() {

        // now is read once, so every preset that runs up to the present ends at the same instant.
        Calendar now = Calendar.getInstance();
        DateRange yearRange = new DateRange();
        yearRange.label = "全年";
        yearRange.start = DateUtil.getYearStart();
        yearRange.end = now.getTime();
        quickRanges.add(yearRange);


        DateRange thisQuRange = new DateRange();
        thisQuRange.label = "本季度";
        thisQuRange.start = DateUtil.getQuarterStart();
        thisQuRange.end = now.getTime();
        quickRanges.add(thisQuRange);


        DateRange lastQuRange = new DateRange();
        lastQuRange.label = "上季度";
        lastQuRange.start = DateUtil.getPreviousQuarterStart(1);
        // The previous-period presets take both bounds from DateUtil instead of ending at now.
        lastQuRange.end = DateUtil.getPreviousQuarterEnd(1);
        quickRanges.add(lastQuRange);

        DateRange thismonthRange = new DateRange();
        thismonthRange.label = "本月";
        thismonthRange.start = DateUtil.getMonthStart();
        thismonthRange.end = now.getTime();
        quickRanges.add(thismonthRange);

        DateRange lastMonthRange = new DateRange();
        lastMonthRange.label = "上月";
        lastMonthRange.start = DateUtil.getPreviousMonthStart(1);
        lastMonthRange.end = DateUtil.getPreviousMonthEnd(1);
        quickRanges.add(lastMonthRange);
    }


    public void bindListeners() {
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_confirm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            // The text fields are read only here, so edits count only when confirmed. The dates
            // are sent back through formatDate under the same keys that onCreate reads.
            case R.id.common_confirm_menu:
                catName = catNameEdit.getText().toString();
                conKeyword = conKeywordEdit.getText().toString();

                Intent intent = new Intent();
                intent.putExtra("startDate", DateUtil.formatDate(startDate));
                intent.putExtra("endDate", DateUtil.formatDate(endDate));
                intent.putExtra("catName", catName);
                intent.putExtra("conKeyword", conKeyword);

                setResult(RESULT_OK, intent);
                finish();
                break;
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        switch (id) {
            case R.id.statDate_tv:
                // The clicked view is passed to show so that onTimeSelect gets it back as v and
                // knows which date to change. setDate then moves the wheels to that field's
                // current value.
                timePicker.show(startDateView);
                start.setTime(startDate);
                timePicker.setDate(start);
                break;
            case R.id.endDate_tv:
                timePicker.show(endDateView);
                end.setTime(endDate);
                timePicker.setDate(end);
                break;
            case android.R.id.home:
                finish();
                break;

        }
    }


    /**
     * Unchecks every preset toggle whose tag differs from currentTag. Passing a button's tag
     * leaves only that one checked. Passing null, as the picker does, unchecks them all, because
     * no tag equals null.
     */
    private void clearQuickSelection(Object currentTag) {
        ViewGroup root = quickLayout;
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = root.getChildAt(i);
            if (child instanceof ToggleButton) {
                ToggleButton btn = (ToggleButton) child;
                if (!btn.getTag().equals(currentTag)) {
                    btn.setChecked(false);
                }
            }
        }
    }

    private void initTimePicker() {
        Calendar rangeStart = Calendar.getInstance();
        // The earliest selectable date. The upper end of the range is the moment the picker is
        // built.
        rangeStart.set(2014, 1, 1);
        Calendar rangeEnd = Calendar.getInstance();
        // Configured to show only the year, month and day wheels, limited to rangeStart through
        // rangeEnd, and shown as a dialog, which the getDialog call below relies on.
        timePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                Logger.debug("pvTime", "onTimeSelect");
                final TextView dateView = (TextView) v;
                String dateStr = DateUtil.formatDate(date);
                // Example: with endDate on the 10th, choosing the 12th as the start shows an alert
                // and leaves startDate, the text and the presets untouched. Choosing the 10th
                // passes, because only a strictly later start is rejected.
                if (v.getId() == R.id.statDate_tv) {
                    if (date.getTime() > endDate.getTime()) {
                        DialogUtil.showAlert(activityContext, "开始时间不能大于结束时间，请重新选择", "");
                        return;
                    } else {
                        startDate = date;
                    }
                } else if (v.getId() == R.id.endDate_tv) {
                    if (date.getTime() < startDate.getTime()) {
                        DialogUtil.showAlert(activityContext, "结束时间不能小于开始时间，请重新选择", "");
                        return;
                    } else {
                        endDate = date;
                    }
                }

                dateView.setText(dateStr);
                // A hand-picked date no longer matches any preset, so all preset toggles are
                // cleared.
                clearQuickSelection(null);
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {
                Logger.debug("pvTime", "onTimeSelectChanged");
            }
        })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setRangDate(rangeStart, rangeEnd)
                .isDialog(true)
                .build();

        Dialog mDialog = timePicker.getDialog();

        if (mDialog != null) {

            // Stretches the picker's container to full width and pins it to the bottom of the
            // dialog.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            timePicker.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }
    }

    /**
     * One preset, holding its button label and its bounds. start and end are private, but the
     * enclosing activity can still reach them, as Java allows for members of nested classes.
     */
    public class DateRange {
        public String label;
        private Date start;
        private Date end;
    }


}
