/*
 * Builds the filter form for place review searches from a config that the server supplies.
 * requestConfig asks MyPlaceAssessSearchViewModel for the config, and searchObserver stores the
 * first non-null result. readyCallback then builds the status and quick-date toggles and reveals
 * the form, which stays hidden until then. Dates come from the launching Intent, the date picker
 * or a quick-date toggle. The click handler, the picker callback and the confirm item all share
 * startDate and endDate. Confirm requires both dates or neither, then returns the place name, the
 * date range and the review status to the caller as extras.
 */
package com.cyrofen.cams.main.my.place;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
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
import com.cyrofen.cams.main.my.place.viewmodels.MyPlaceAssessSearchViewModel;
import com.cyrofen.cams.model.response.AssessSearchModel;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.DensityUtils;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.nex3z.flowlayout.FlowLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 场所复核多条件查询界面
 */
public class MyPlaceAssessSearchActivity extends BaseActivity implements View.OnClickListener {

    private FlowLayout reviewStatusLayout;
    private FlowLayout dateQuickLayout;
    private View mainLayout;
    private TextView statDateView;
    private TextView endDateView;
    private EditText placeNameEdit;

    private Date startDate;
    private Date endDate;

    private Context context;
    private String catName;
    /**
     * -1 together with "全部" means no status filter; both are restored to these values when a
     * status toggle is unchecked.
     */
    private int reviewStatus = -1;
    private String reviewStatusText = "全部";
    private MyPlaceAssessSearchViewModel viewModel;
    private AssessSearchModel searchModel;
    private TimePickerView timePicker;
    private ReadyCallback readyCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_assess_search);
        context = this;

        mainLayout = findViewById(R.id.main_layout);
        // Hidden until the config arrives, because initViews needs searchModel to build the
        // toggles.
        mainLayout.setVisibility(View.GONE);
        Intent intent = getIntent();
        // Missing extras read as 0, and only a positive start counts as a preset range; the end
        // extra is read alongside it because confirm returns both dates or neither.
        long start = intent.getLongExtra("startDateLong", 0);
        long end = intent.getLongExtra("endDateLong", 0);
        catName = intent.getStringExtra("catName");
        if (start > 0) {
            startDate = new Date(start);
            endDate = new Date(end);
        }

        viewModel = ViewModelProviders.of(this).get(MyPlaceAssessSearchViewModel.class);
        viewModel.getSearchResult().observe(this, searchObserver);

        requestConfig();

        // Assigned after the request has started, yet before it can be used: LiveData delivers to
        // searchObserver only once the activity is started, which is after onCreate returns.
        readyCallback = new ReadyCallback() {
            @Override
            public void onReady() {
                initViews();
                bindListeners();
                mainLayout.setVisibility(View.VISIBLE);
            }
        };
    }

    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reviewStatusLayout = findViewById(R.id.reviewStatus_layout);
        dateQuickLayout = findViewById(R.id.date_quick_layout);
        statDateView = findViewById(R.id.statDate_tv);
        endDateView = findViewById(R.id.endDate_tv);
        placeNameEdit = findViewById(R.id.placeNameValue_et);
        if (startDate != null) {
            statDateView.setText(DateUtil.formatDate(startDate));
        }
        if (endDate != null) {
            endDateView.setText(DateUtil.formatDate(endDate));
        }

        placeNameEdit.setText(catName);

        // 32dp converted to pixels for this screen's density, used as each toggle's height.
        final int height = DensityUtils.dp2px(this, 32.0f);
        List<AssessSearchModel.StatusListBean> statusList = searchModel.getStatusList();
        for (int i = 0; i < statusList.size(); i++) {
            AssessSearchModel.StatusListBean value = statusList.get(i);
            ToggleButton btn = new ToggleButton(MyPlaceAssessSearchActivity.this);
            // The button is added before its height is set because addView gives it default layout
            // params, so getLayoutParams is non-null afterwards.
            reviewStatusLayout.addView(btn);
            btn.setBackgroundResource(R.drawable.btn_tag_selector);
            btn.setTextOff(value.getName());
            btn.setTextOn(value.getName());
            btn.setText(value.getName());
            // Each button carries two tags: the keyed tag names its group ("status" or "date") for
            // onClick, and the plain tag holds the bean that onClick reads back and compares for
            // single selection.
            btn.setTag(R.string.tag_key, "status");
            btn.setTag(value);
            btn.setOnClickListener(this);

            if (btn.getLayoutParams() != null) {
                btn.getLayoutParams().height = height;
            }
        }

        List<AssessSearchModel.DateListBean> dateList = searchModel.getDateList();
        for (int i = 0; i < dateList.size(); i++) {
            AssessSearchModel.DateListBean value = dateList.get(i);
            ToggleButton btn = new ToggleButton(MyPlaceAssessSearchActivity.this);
            dateQuickLayout.addView(btn);
            btn.setBackgroundResource(R.drawable.btn_tag_selector);
            btn.setTextOff(value.getName());
            btn.setTextOn(value.getName());
            btn.setText(value.getName());
            btn.setTag(R.string.tag_key, "date");
            btn.setTag(value);
            btn.setOnClickListener(this);

            if (btn.getLayoutParams() != null) {
                btn.getLayoutParams().height = height;
            }
        }

        // The picker is built only after dateQuickLayout has been found, because its selection
        // callback unchecks that layout's toggles.
        showTimePicker();
    }

    public void bindListeners() {
        statDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_confirm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.common_confirm_menu) {
            // 点击确认按钮
            catName = placeNameEdit.getText().toString();
            // If exactly one date is set, an alert is shown and the screen stays open; with both
            // or neither the result is returned, and date extras are left out when no range is
            // set.
            if (startDate != null && endDate == null) {
                DialogUtil.showAlert(context, "请选择结束时间", "温馨提示");
            } else if (startDate == null && endDate != null) {
                DialogUtil.showAlert(context, "请选择开始时间", "温馨提示");
            } else {
                Intent intent = new Intent();
                if (startDate != null) {
                    intent.putExtra("startDateLong", startDate.getTime());
                }
                if (endDate != null) {
                    intent.putExtra("endDateLong", endDate.getTime());
                }
                intent.putExtra("catName", catName);
                intent.putExtra("reviewStatusText", reviewStatusText);
                // -1 here means no status was chosen.
                intent.putExtra("reviewStatus", reviewStatus);

                // 返回结果
                this.setResult(RESULT_OK, intent);
                this.finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private Observer<AssessSearchModel> searchObserver = new Observer<AssessSearchModel>() {
        @Override
        public void onChanged(AssessSearchModel myPlaceAssessSearchModel) {
            // 关闭等待状态
            LoadingUtil.dismiss();
            // null = the config request failed (the view model has shown why): the form stays hidden.
            // A form already built stays as it is: a recreated screen gets the retained view
            // model's config and then its own request's, and initViews would add the toggles again.
            if (myPlaceAssessSearchModel == null || searchModel != null) {
                return;
            }

            searchModel = myPlaceAssessSearchModel;

            readyCallback.onReady();
        }
    };

    /**
     * Sends an empty parameter map; searchObserver dismisses the loading indicator shown here on
     * any result, null included.
     */
    private void requestConfig() {
        // 显示等待状态
        LoadingUtil.show(context, "");

        String url = baseUrl + "/api/my/place/assess-search-config";
        Map<String, Object> map = new HashMap<>();

        viewModel.searchAssess(context, url, map);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        Calendar stat = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        if (viewId == android.R.id.home) {
            finish();
        } else if (viewId == R.id.statDate_tv) {
            // The view passed to show comes back as onTimeSelect's view, which is how the callback
            // knows which date field to set.
            timePicker.show(statDateView);
            if (startDate == null) {
                // The start picker opens at the current start date, or at DateUtil's default date
                // when none is set.
                stat.setTime(DateUtil.getDefaultDate());
            } else {
                stat.setTime(startDate);
            }
            timePicker.setDate(stat);
        } else if (viewId == R.id.endDate_tv) {
            timePicker.show(endDateView);
            // The end picker opens at the current start date when one is set, otherwise at the
            // current time.
            if (startDate == null) {
                end.setTime(new Date());
            } else {
                end.setTime(startDate);
            }
            timePicker.setDate(end);
        }
        // Only the generated toggles carry the keyed tag, so clicks on the two date labels skip
        // this block.
        if (v.getTag(R.string.tag_key) != null) {
            if (v.getTag(R.string.tag_key).equals("date")) {
                // 快捷日期
                AssessSearchModel.DateListBean bean = (AssessSearchModel.DateListBean) v.getTag();
                // The bean's start and end are millisecond values; they replace both dates and
                // both labels directly, without the picker's order checks.
                startDate = new Date(bean.getStartDate());
                endDate = new Date(bean.getEndDate());

                statDateView.setText(DateUtil.format(bean.getStartDate(), "yyyy-MM-dd"));
                endDateView.setText(DateUtil.format(bean.getEndDate(), "yyyy-MM-dd"));
            } else if (v.getTag(R.string.tag_key).equals("status")) {
                // 复核状态
                AssessSearchModel.StatusListBean bean = (AssessSearchModel.StatusListBean) v.getTag();
                // ToggleButton flips its checked state before onClick runs, so an unchecked button
                // here means this click deselected it and the filter falls back to no status.
                reviewStatus = bean.getValue();
                reviewStatusText = bean.getName();
                // 再次点击取消选中：不限状态
                if (!((ToggleButton) v).isChecked()) {
                    reviewStatus = -1;
                    reviewStatusText = "全部";
                }
            }

            // 同组按钮单选
            ViewGroup group = (ViewGroup) v.getParent();
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ToggleButton) {
                    ToggleButton toggleButton = (ToggleButton) child;
                    if (!toggleButton.getTag().equals(v.getTag())) {
                        toggleButton.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * 时间选择器
     */
    private void showTimePicker() {
        // 控制时间范围
        Calendar rangeStart = Calendar.getInstance();
        rangeStart.set(2014, 1, 1);
        // rangeEnd is left at the current time, so no future date can be picked.
        Calendar rangeEnd = Calendar.getInstance();

        // 时间选择器
        timePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View view) {
                Logger.debug("pvTime", "onTimeSelect");
                TextView timeView = (TextView) view;
                String text = DateUtil.formatDate(date);
                if (view.getId() == R.id.statDate_tv) {
                    if (endDate != null && date.getTime() > endDate.getTime()) {
                        DialogUtil.showAlert(context, "开始时间不能大于结束时间，请重新选择", "");
                        return;
                    }
                    startDate = date;
                } else if (view.getId() == R.id.endDate_tv) {
                    if (startDate != null && date.getTime() < startDate.getTime()) {
                        DialogUtil.showAlert(context, "结束时间不能小于开始时间，请重新选择", "");
                        return;
                    }
                    endDate = date;
                }
                timeView.setText(text);
                // 清空快捷按钮选择状态
                for (int i = 0; i < dateQuickLayout.getChildCount(); i++) {
                    View child = dateQuickLayout.getChildAt(i);
                    if (child instanceof ToggleButton) {
                        ToggleButton toggleButton = (ToggleButton) child;
                        toggleButton.setChecked(false);
                    }
                }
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

        // Because the picker was built with isDialog(true), its dialog, when present, is given a
        // full-width container at the bottom of the screen and a slide-in animation.
        Dialog dialog = timePicker.getDialog();
        if (dialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            params.leftMargin = 0;
            params.rightMargin = 0;
            timePicker.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }
    }

    /**
     * 数据加载完成回调
     */
    private interface ReadyCallback {
        /**
         * Called at most once per activity instance, from searchObserver, after searchModel has
         * been set.
         */
        void onReady();
    }
}
