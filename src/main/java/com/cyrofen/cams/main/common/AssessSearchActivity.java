/*
 * Shows a search form for assessments and hands the chosen filters back to the screen that opened
 * it. Earlier filter values come in through the launching intent. A view model then loads a config
 * of status options and quick date ranges, and only the first non-null config builds the toggle
 * buttons and reveals the form. Toggle taps and the bottom date picker update the shared fields
 * reviewStatus, startDate and endDate. The confirm menu item requires both dates or neither, then
 * returns every value in a RESULT_OK intent and finishes.
 */
package com.cyrofen.cams.main.common;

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
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.DensityUtils;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.main.common.viewmodels.AssessSearchViewModel;
import com.cyrofen.cams.model.response.AssessSearchModel;
import com.nex3z.flowlayout.FlowLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 评估搜索
 */
public class AssessSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The activity itself, used as the context for alerts and for the loading indicator.
     */
    private Context context;

    private View mainLayout;
    private FlowLayout reviewStatusLayout;
    private FlowLayout dateQuickLayout;
    private TextView startDateView;
    private TextView endDateView;
    private EditText placeNameEdit;
    private EditText conKeywordEdit;

    /**
     * One picker serves both date fields. The view passed to show() comes back as v in
     * onTimeSelect, which is how the callback knows which field was picked.
     */
    private TimePickerView pvTime;

    /**
     * -1 means no status filter and goes with the text "全部". A status toggle that is tapped again
     * resets both to these values.
     */
    private int reviewStatus=-1;
    private String reviewStatusText="全部";    //评估状态名称,确定保存时传递给结果页
    /**
     * A null date means no bound on that side. Confirm accepts both dates set or both null, never
     * just one.
     */
    private Date startDate;
    private Date endDate;
    private String catName;
    private String conKeyword;

    private String reqUrl;

    private AssessSearchViewModel viewModel;
    /**
     * Null until the first non-null config arrives. The observer also uses it to tell whether the
     * form has already been built.
     */
    private AssessSearchModel searchModel;
    private AssessSearchActivity.LoadedCallback loadedCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_assess_search);

        context=this;

        mainLayout = findViewById(R.id.main_layout);
        // Kept hidden until onDataLoaded has built the toggles, so the user never sees an empty
        // form.
        mainLayout.setVisibility(View.GONE);

        //接收上一页传递过来的参数
        Intent intent= getIntent();
        reqUrl=intent.getStringExtra("reqUrl");
        // Callers that pass no URL get the default config endpoint.
        if(reqUrl==null){
            reqUrl= baseUrl+"/api/my/place/assess-search-config";
        }
        reviewStatus = intent.getIntExtra("reviewStatus",-1);
        // A value of 0 means the caller had no date. This matches onOptionsItemSelected, which
        // leaves the extra out when the date is null.
        long startDateLong=intent.getLongExtra("startDateLong",0);
        long endDateLong=intent.getLongExtra("endDateLong",0);
        catName = intent.getStringExtra("catName");
        conKeyword = intent.getStringExtra("conKeyword");

        // Dates are restored only when the start is positive, and the end value is taken as its
        // pair.
        if(startDateLong>0){
            startDate=new Date(startDateLong);
            endDate=new Date(endDateLong);
        }

        //ViewModel准备
        viewModel = ViewModelProviders.of(this).get(AssessSearchViewModel.class);
        // The observer is registered before the request so the result is not missed.
        viewModel.getSearchResult().observe(this,observer);
        requestConfig();

        // LiveData delivers to an observer only once the lifecycle is started, which is after
        // onCreate returns. So loadedCallback is assigned before onChanged can call it.
        loadedCallback=new LoadedCallback() {
            @Override
            public void onDataLoaded() {
                initViews();
                bindClickListeners();
                mainLayout.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * 初始化界面UI
     */
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Safe to dereference here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reviewStatusLayout=findViewById(R.id.reviewStatus_layout);
        dateQuickLayout=findViewById(R.id.date_quick_layout);

        startDateView=findViewById(R.id.statDate_tv);
        endDateView=findViewById(R.id.endDate_tv);

        placeNameEdit=findViewById(R.id.placeNameValue_et);
        conKeywordEdit=findViewById(R.id.conKeywordValue_et);

        //将上一页数据传递过来的值，传递给界面
        if(startDate!=null){
            startDateView.setText(DateUtil.formatDate(startDate));
        }
        if(endDate!=null){
            endDateView.setText(DateUtil.formatDate(endDate));
        }
        placeNameEdit.setText(catName);
        conKeywordEdit.setText(conKeyword);

        //toggleButton的高度定为32dp
        int buttonHeight= DensityUtils.dp2px(this,32);

        //动态构建界面UI
        {
            List<AssessSearchModel.StatusListBean> reviewList = searchModel.getStatusList();
            for(int i=0;i<reviewList.size();i++){
                AssessSearchModel.StatusListBean item = reviewList.get(i);
                ToggleButton btn = new ToggleButton(this);
                // The button is added before its layout params are read, because the parent
                // assigns them on addView. The null check below is only a guard.
                reviewStatusLayout.addView(btn);

                btn.setBackgroundResource(R.drawable.btn_tag_selector);
                btn.setTextOff(item.getName());
                btn.setTextOn(item.getName());
                btn.setText(item.getName());
                // Each toggle carries two tags. The keyed tag names its group ("status" or
                // "date"), and the plain tag holds the bean. onClick reads both, and
                // updateToggleSelection compares the plain tag.
                btn.setTag(R.string.tag_key,"status");
                btn.setTag(item);

                btn.setOnClickListener(this);

                if(btn.getLayoutParams()!=null){
                    btn.getLayoutParams().height=buttonHeight;
                }

                // Preselects the toggle matching the incoming status and takes its name. If no
                // item matches (for example -1 with no item of value -1), nothing is checked and
                // the text stays "全部".
                if(reviewStatus==item.getValue()){
                    btn.setChecked(true);
                    reviewStatusText=item.getName();
                }

            }

            List<AssessSearchModel.DateListBean> dateList = searchModel.getDateList();
            for(int i=0;i<dateList.size();i++){
                AssessSearchModel.DateListBean item = dateList.get(i);
                ToggleButton btn = new ToggleButton(this);
                // Quick date toggles are never preselected, even when incoming dates match a
                // preset.
                dateQuickLayout.addView(btn);

                btn.setBackgroundResource(R.drawable.btn_tag_selector);
                btn.setTextOff(item.getName());
                btn.setTextOn(item.getName());
                btn.setText(item.getName());
                btn.setTag(R.string.tag_key,"date");
                btn.setTag(item);

                btn.setOnClickListener(this);

                if(btn.getLayoutParams()!=null){
                    btn.getLayoutParams().height=buttonHeight;
                }


            }

        }

        //initViews结束前，设好日期选择器
        initDatePicker();
    }

    /**
     * 日期文本框的点击事件绑定
     */
    public void bindClickListeners(){
        // Only the two date fields are bound here. The toggles received this same listener in
        // initViews.
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_confirm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 点击事件处理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.common_confirm_menu:
                //获取当前界面数据
                catName=placeNameEdit.getText().toString();
                conKeyword=conKeywordEdit.getText().toString();

                // A one-sided range is rejected with an alert, and the activity stays open so the
                // user can complete it.
                if(startDate!=null&&endDate==null){
                    DialogUtil.showAlert(context,"请选择结束时间","温馨提示");
                }else if(startDate==null&&endDate!=null){
                    DialogUtil.showAlert(context,"请选择开始时间","温馨提示");
                }else {
                    //保存所有数据到上一页
                    Intent intent=new Intent();
                    // A null date leaves its extra out, so the receiver's default applies. With a
                    // default of 0, that reads as "no date", as in onCreate.
                    if(startDate!=null){
                        intent.putExtra("startDateLong",startDate.getTime());
                    }
                    if(endDate!=null){
                        intent.putExtra("endDateLong",endDate.getTime());
                    }
                    intent.putExtra("catName",catName);
                    intent.putExtra("conKeyword",conKeyword);
                    intent.putExtra("reviewStatusText",reviewStatusText);
                    intent.putExtra("reviewStatus",reviewStatus);

                    setResult(RESULT_OK,intent);

                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //region UI相关

    /**
     * ViewModel数据请求，界面开关
     */
    private interface LoadedCallback{
        void onDataLoaded();
    }
    
    /**
     * The config is requested with an empty parameter map. The loading indicator stays up until
     * the observer receives the model, or null when the request failed.
     */
    private void requestConfig(){
        LoadingUtil.show(context,"");
        HashMap<String, Object> map = new HashMap<>();
        viewModel.search(context,reqUrl,map);
    }

    //ViewModel监听处理
    private Observer<AssessSearchModel> observer = new Observer<AssessSearchModel>() {
        @Override
        public void onChanged(AssessSearchModel model) {
            LoadingUtil.dismiss();
            // null = the config request failed or its answer had no data (the view model has shown the
            // server's message, if any): the form stays hidden. A form already built stays as it
            // is: a recreated screen gets the retained view model's config and then its own
            // request's, and initViews would add the toggles again.
            if(model==null || searchModel!=null){
                return;
            }
            searchModel=model;
            // searchModel is stored before the callback because initViews builds the toggles from
            // it.
            loadedCallback.onDataLoaded();
        }
    };
    
    /**
     * 控件事件监听
     */
    @Override
    public void onClick(View v) {
        // One handler serves the two date fields and every toggle in both groups.
        int id =v.getId();

        Calendar calendar1= Calendar.getInstance();
        Calendar calendar2= Calendar.getInstance();

        switch (id){
            case android.R.id.home:
                finish();
                break;
            case R.id.statDate_tv:
                // The start picker opens on the current start date, or on DateUtil's default date
                // when none is set.
                pvTime.show(startDateView);
                calendar1.setTime(startDate==null? DateUtil.getDefaultDate():startDate);
                pvTime.setDate(calendar1);
                break;
            case R.id.endDate_tv:
                pvTime.show(endDateView);
                // The end picker opens on the start date rather than the current end, or on today
                // when there is no start.
                calendar2.setTime(startDate==null?new Date():startDate);
                pvTime.setDate(calendar2);
                break;

        }

        // Only toggles carry the keyed tag, so clicks on the date fields skip this block.
        if(v.getTag(R.string.tag_key)!=null){
            if(v.getTag(R.string.tag_key).equals("date")){
                //点击日期item
                AssessSearchModel.DateListBean tag= (AssessSearchModel.DateListBean) v.getTag();
                // A quick range replaces both dates directly, without the start-before-end check
                // the picker applies.
                startDate=new Date(tag.getStartDate());
                endDate=new Date(tag.getEndDate());

                startDateView.setText(DateUtil.format(tag.getStartDate(),"yyyy-MM-dd"));
                endDateView.setText(DateUtil.format(tag.getEndDate(),"yyyy-MM-dd"));

            }else if(v.getTag(R.string.tag_key).equals("status")){
                AssessSearchModel.StatusListBean tag= (AssessSearchModel.StatusListBean) v.getTag();
                reviewStatus=tag.getValue();
                reviewStatusText=tag.getName();
                //再次点击取消选中：不限状态
                if(!((ToggleButton) v).isChecked()){
                    reviewStatus=-1;
                    reviewStatusText="全部";
                }
            }

            //点击tab时，同组其他button的选择状态要全部设成false
            updateToggleSelection(v);
        }
    }

    /**
     * Makes each FlowLayout act as a single-choice group that can also be fully cleared. For
     * example, with statuses A, B and C and A checked, tapping B checks B and this loop unchecks A
     * and C. Tapping B again leaves all three unchecked.
     */
    private void updateToggleSelection(View selectedView){
        Object tag = selectedView.getTag();
        ViewGroup viewGroup = (ViewGroup) selectedView.getParent();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if(child instanceof ToggleButton){
                ToggleButton childbtn = (ToggleButton) child;
                // Buttons are matched by their bean tag with equals, so only the clicked bean's
                // button is skipped.
                if(!childbtn.getTag().equals(tag)){
                    childbtn.setChecked(false);
                }
            }
        }
    }

    private void initDatePicker(){
        /*
         * 注意事项：
         * 因为系统Calendar的月份是从0-11的,所以如果是调用Calendar的set方法来设置时间,月份的范围也要是从0-11
         */
        //时间选择器
        Calendar minDate = Calendar.getInstance();
        // Calendar months count from 0, so month 1 is February and the earliest date is 1 February
        // 2014. The time of day is kept from now.
        minDate.set(2014, 1, 1);          //起始最小日期
        // Today is the upper bound, so future dates cannot be picked.
        Calendar maxDate = Calendar.getInstance();    //结束日期默认为今天

        pvTime=new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                Logger.debug("pvTime", "onTimeSelect");

                // v is the anchor view passed to pvTime.show, which is always one of the two date
                // TextViews.
                TextView textView = (TextView)v;//这里需要把View强转成TextView
                String dateStr=DateUtil.formatDate(date);

                //自定义时间的正确性验证

                if(v.getId()==R.id.statDate_tv){
                    //起始时间不能大于结束时间
                    if(AssessSearchActivity.this.endDate!=null&&date.getTime()>AssessSearchActivity.this.endDate.getTime()){
                        DialogUtil.showAlert(context,"开始时间不能大于结束时间，请重新选择","");
                        return;
                    }
                    AssessSearchActivity.this.startDate=date;
                }else if(v.getId()==R.id.endDate_tv){
                    //结束时间不能小于开始时间
                    if(AssessSearchActivity.this.startDate!=null&&date.getTime()<AssessSearchActivity.this.startDate.getTime()){
                        DialogUtil.showAlert(context,"结束时间不能小于开始时间，请重新选择","");
                        return;
                    }

                    AssessSearchActivity.this.endDate=date;
                }
                textView.setText(dateStr);

                //取消时间快选
                for (int i = 0; i < dateQuickLayout.getChildCount(); i++) {
                    View child = dateQuickLayout.getChildAt(i);
                    if(child instanceof ToggleButton){
                        ToggleButton childbtn = (ToggleButton) child;
                        childbtn.setChecked(false);
                    }
                }

            }
        })
                .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                    @Override
                    public void onTimeSelectChanged(Date date) {
                        Logger.debug("pvTime", "onTimeSelectChanged");
                    }
                })
                .setType(new boolean[]{true, true, true, false, false, false})
                .setRangDate(minDate,maxDate)
                .isDialog(true)
                .build();

        // In dialog mode the picker's container is stretched to full width and pinned to the
        // bottom of the screen, and the window slides in from below.
        Dialog mDialog = pvTime.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pvTime.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }

        }
    }

    //endregion UI相关结束
}
