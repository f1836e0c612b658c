/*
 * Creates a new order for an issue, or edits an existing one when the intent carries "orderId".
 * onCreate hides the form and starts loadOrder, then builds the toolbar and the listeners.
 * loadOrder fetches the issue details, plus the saved order when editing, and fills the views,
 * builds the date pickers and shows the form. The start picker is bounded by the issue's times,
 * and picking a start rebuilds the end picker so its first bound follows that start. Send checks
 * three inputs and posts them; the returned id makes later submits update the same order, and
 * submitted makes finishPage return RESULT_OK.
 */
package com.cyrofen.cams.main.asset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.extended.DateTimePicker;
import com.cyrofen.cams.model.response.ResponseError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetIssueOrderPostActivity extends BaseActivity
    implements View.OnClickListener
{
    private Context context;

    /**
     * Null for a new order; read from the intent when editing, and replaced by the id the server
     * returns after a successful post.
     */
    private String orderId;
    private String assetName;
    /**
     * Read from the intent only for a new order; loadOrder then overwrites it with the issue id
     * from the response.
     */
    private String issueId;
    private int orderType;

    /**
     * From the intent for a new order, and from the loaded order when editing.
     */
    private String placeId;
    private String placeName;
    /**
     * "yyyy-MM-dd HH:mm" text read from the date views at submit; postOrder appends ":00" for the
     * seconds.
     */
    private String startTime;
    private String endTime;
    private String reason;

    /**
     * Issue start and end in epoch milliseconds, formatted by initDatePickers to bound both
     * pickers.
     */
    private long issueStartTime;
    private long issueEndTime;
    private long startLimit;
    private long endLimit;
    private String issueNotes;
    /**
     * Saved order times in milliseconds, filled only when editing; a value of 0 leaves its date
     * view empty.
     */
    private long orderStartTime;
    private long orderEndTime;

    private View mainLayout;
    private TextView assetNameTv;
    private TextView issueNotesTv;
    private Button sendBtn;
    private Button backBtn;
    private TextView placeTv;
    private TextView orderTypeTv;
    private TextView startDateTv;
    private TextView endDateTv;
    private EditText reasonEt;

    private DateTimePicker startDatePicker;
    private DateTimePicker endDatePicker;

    /**
     * Becomes 1 after the first successful post and is never cleared, so finishPage then reports
     * RESULT_OK.
     */
    private int submitted;
    /**
     * True from postOrder until either callback runs, so validateAndSubmit ignores send taps while
     * a post is pending.
     */
    private boolean submitting;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated by hand so main_layout can be hidden before the content is set; it is shown
        // only once loadOrder has filled it.
        View rootView = inflater.inflate(R.layout.activity_asset_issue_order_post, null, true);
        mainLayout = rootView.findViewById(R.id.main_layout);

        mainLayout.setVisibility(View.GONE);
        setContentView(rootView);

        context = this;

        Intent intent = getIntent();
        // A present orderId means edit mode, and the issue and place extras are read only when it
        // is absent.
        orderId = intent.getStringExtra("orderId");
        if (orderId == null)
        {
            issueId = intent.getStringExtra("issueId");
            placeId = intent.getStringExtra("placeId");
            placeName = intent.getStringExtra("placeName");
        }

        // The loading dialog is dismissed in loadOrder's callbacks.
        LoadingUtil.show(context, "");
        loadOrder();

        initToolbar();

        bindListeners();

        loadOrder();
    }

    /**
     * Also looks up the form views, which bindListeners and fillViews use, so it has to run before
     * them.
     */
    private void initToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(null);
        toolbar.setSubtitle(null);

        setSupportActionBar(toolbar);

        // A centered custom title view is added, and the toolbar's own title is left empty.
        ViewGroup cActionView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_common_actionbar, null);

        TextView mTitle = cActionView.findViewById(R.id.title_tv);
        mTitle.setText("文化资源点单");

        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        layoutParams.setMargins(0,0,0,0);
        cActionView.setLayoutParams(layoutParams);

        toolbar.addView(cActionView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        assetNameTv = findViewById(R.id.asset_name_value_tv);
        issueNotesTv = findViewById(R.id.issue_notes_value_tv);
        placeTv = findViewById(R.id.order_place_value_tv);
        orderTypeTv = findViewById(R.id.order_orderType_value_tv);
        startDateTv = findViewById(R.id.order_start_date_value_tv);
        endDateTv = findViewById(R.id.order_end_date_value_tv);
        reasonEt = findViewById(R.id.order_reason_value_et);

        // When editing, placeName is still null at this point; fillViews sets the text again after
        // the load.
        placeTv.setText(placeName);


        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setEnabled(true);

        backBtn = findViewById(R.id.back_btn);
        // Hidden, so leaving goes through the toolbar home button or the back key, and both ask
        // for confirmation.
        backBtn.setVisibility(View.GONE);
    }

    public void bindListeners()
    {
        // A tap on the form background goes to onClick, which hides the keyboard.
        findViewById(R.id.main_layout).setOnClickListener(this);
        startDateTv.setOnClickListener(this);
        endDateTv.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
    }

    /**
     * Called only from loadOrder's success after the fields are copied; it ends by building the
     * date pickers, so they use the loaded issue window.
     */
    public void fillViews()
    {
        assetNameTv.setText(assetName);
        if (issueNotes != null && issueNotes.length() > 0)
        {
            issueNotesTv.setText(issueNotes);
            issueNotesTv.setVisibility(View.VISIBLE);
        }
        else
        {
            issueNotesTv.setVisibility(View.GONE);
        }
        placeTv.setText(placeName);

        // Any type other than 1, including 0 when absent, shows the second label.
        if (orderType == 1)
        {
            orderTypeTv.setText("按需预约");
        }
        else
        {
            orderTypeTv.setText("点赞抢单");
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Times of 0, as for a new order, leave the date views blank, and onClick and
        // validateAndSubmit treat blank as unset.
        if (orderStartTime > 0)
        {
            startDateTv.setText(simpleDateFormat.format(new Date(orderStartTime)));
        }

        if (orderEndTime > 0)
        {
            endDateTv.setText(simpleDateFormat.format(new Date(orderEndTime)));
        }

        reasonEt.setText(reason);

        initDatePickers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:

                // Only the confirming button calls finishPage; the other just closes the dialog
                // and editing goes on.
                DialogUtil.showConfirm(context, "确定要取消本次编辑吗？", "温馨提示",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                finishPage();
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Same confirmation as the toolbar home button; the superclass handler is skipped for
            // back key-downs.
            DialogUtil.showConfirm(context, "确定要取消本次编辑吗？", "温馨提示",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            finishPage();
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void finishPage()
    {
        // RESULT_OK is set only if a post succeeded on this screen; otherwise the activity's
        // default canceled result stands.
        if (submitted == 1)
        {
            AssetIssueOrderPostActivity.this.setResult(RESULT_OK);
        }

        finish();
    }

    private void loadOrder()
    {
        String url = baseUrl + "/api/asset/asset-issue-order-pull";

        Map<String, Object> params = new HashMap<> ();
        // A new order sends only issueId and an edit sends only orderId, since issueId is not read
        // from the intent when orderId exists.
        if (issueId != null)
        {
            params.put("issueId", issueId);
        }
        if (orderId != null)
        {
            params.put("orderId", orderId);
        }

        ApiClient.request(context, url, "AssetIssueOrderPostActivity_asset-issue-order-pull", params,
                new ResponseCallback()
                {
                    @Override
                    public void onSuccess(JSONObject response)
                    {
                        LoadingUtil.dismiss();

                        try
                        {
                            OrderDetail dataObj = JsonUtil.fromJson(response.getString("data"), OrderDetail.class);
                            assetName = dataObj.getAssetName();
                            // Read straight from the field, which has no getter; postOrder sends
                            // this value as issueId.
                            issueId = dataObj.issueId;
                            issueStartTime = dataObj.getIssueStartTime();
                            issueEndTime = dataObj.getIssueEndTime();
                            startLimit = dataObj.getStartLimit();
                            endLimit = dataObj.getEndLimit();
                            issueNotes = dataObj.getIssueNotes();
                            orderType = dataObj.getOrderType();

                            // Order fields are copied only in edit mode, so a new order keeps the
                            // place from the intent.
                            if (orderId != null)
                            {
                                placeId = dataObj.getPlaceId();
                                placeName = dataObj.getPlaceName();
                                orderStartTime = dataObj.getOrderStartTime();
                                orderEndTime = dataObj.getOrderEndTime();
                                reason = dataObj.getReason();
                            }

                            fillViews();

                            // The form becomes visible only after a successful parse; on a request
                            // error or bad JSON it stays hidden.
                            mainLayout.setVisibility(View.VISIBLE);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError errorObj)
                    {
                        LoadingUtil.dismiss();
                    }
                });
    }

    /**
     * The issue's start and end times are formatted as "yyyy-MM-dd HH:mm" and given to both
     * pickers, which are rebuilt each time fillViews runs.
     */
    private void initDatePickers()
    {
        // 日期选择器
        final SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA );
        final SimpleDateFormat fromDateLimitSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA );
        final String endLimitText = fromDateLimitSdf.format(new Date(issueEndTime));
        final String startLimitText = fromDateLimitSdf.format(new Date(issueStartTime));

        startDatePicker = new DateTimePicker(this, new DateTimePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String dateText)
            {
                // Each chosen start rebuilds the end picker with that start in place of the issue
                // start, then moves the end up if it is earlier; e.g. start 10:00 with end 09:00
                // on the same day makes the end 10:00.
                startDateTv.setText(dateText);

                // 重新初始化结束时间设置对象
                endDatePicker = new DateTimePicker(context, new DateTimePicker.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(String dateText) {
                        endDateTv.setText(dateText);
                    }
                }, dateText, endLimitText);

                endDatePicker.setShowMinutes(true);
                endDatePicker.setCancelable(false);

                // 如果开始时间大于结束时间,则结束时间默认为开始时间
                try
                {
                    Date startDate = sf.parse(dateText);
                    // An empty end view fails to parse, so the exception is caught and the end
                    // stays empty.
                    Date endDate = sf.parse(endDateTv.getText().toString());
                    if (startDate.getTime() > endDate.getTime()) {
                        endDateTv.setText(dateText);
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
        }, startLimitText, endLimitText);

        // 重要: 非常重要，设置为true时，表示选择到分钟，否则只选择到小时
        startDatePicker.setShowMinutes(true);

        // 不允许点击屏幕或物理返回键关闭,必须点击取消
        startDatePicker.setCancelable(false);

        // 编辑时开始时间已有值，可以先选结束时间
        String startText = startDateTv.getText().toString();
        endDatePicker = new DateTimePicker(this, new DateTimePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String dateText) {
                endDateTv.setText(dateText);
            }
        }, startText.length() > 0 ? startText : startLimitText, endLimitText);
        endDatePicker.setShowMinutes(true);
        endDatePicker.setCancelable(false);
    }


    @Override
    public void onClick(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        switch (v.getId())
        {
            case R.id.order_start_date_value_tv:
                String startDateText = startDateTv.getText().toString();
                // With no start yet, the picker opens at the current time.
                if (startDateText.length() == 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA );
                    startDateText = sdf.format(new Date());
                }
                startDatePicker.show(startDateText);

                break;

            case R.id.order_end_date_value_tv:

                String endDateText = endDateTv.getText().toString();
                // An empty end opens at the chosen start; with no start either, an alert asks for
                // one first and no picker opens.
                if (endDateText.length() == 0)
                {
                    endDateText = startDateTv.getText().toString();
                    if (endDateText.length() == 0)
                    {
                        DialogUtil.showAlert(context, "请先选择开始时间", "温馨提示");
                        break;
                    }
                }
                endDatePicker.show(endDateText);
                break;

            case R.id.main_layout:
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;

            case R.id.back_btn:

                // 关闭编辑界面
                DialogUtil.showConfirmWithButtons(context, "确定要取消发布吗？", "温馨提示", "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Finishes with RESULT_CANCELED, even after an earlier successful
                                // post.
                                AssetIssueOrderPostActivity.this.setResult(RESULT_CANCELED);
                                AssetIssueOrderPostActivity.this.finish();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        });

                break;

            case R.id.send_btn:

                validateAndSubmit();
                break;
        }

    }

    /**
     * Does nothing while a post is pending; it checks start, end and reason in that order, alerts
     * on the first empty one and stops, and only empty text fails, so a reason of spaces passes.
     */
    private void validateAndSubmit()
    {
        if (submitting)
        {
            return;
        }

        startTime = startDateTv.getText().toString();
        endTime = endDateTv.getText().toString();

        reason = reasonEt.getText().toString();

        if (startTime.length() == 0)
        {
            DialogUtil.showAlert(context, "开始时间必需填写", "");
            return;
        }

        if (endTime.length() == 0)
        {
            DialogUtil.showAlert(context, "结束时间必需填写", "");
            return;
        }

        if (reason.length() == 0)
        {
            DialogUtil.showAlert(context, "申请理由必需填写", "");
            return;
        }

        postOrder();
    }

    private void postOrder()
    {
        // Set before sending and cleared in both callbacks, which blocks a second send while this
        // one is pending.
        submitting = true;

        String url = baseUrl + "/api/asset/asset-issue-order-post";

        Map params = new HashMap();
        // Including the id makes this an update of that order rather than a new one.
        if (orderId != null)
        {
            params.put("id", orderId);
        }

        params.put("placeId", placeId);
        params.put("issueId", issueId);
        // The picker text has minutes only, so "... 14:30" is sent as "... 14:30:00".
        params.put("startTime", startTime + ":00");
        params.put("endTime", endTime + ":00");
        params.put("reason", reason);

        ApiClient.request(context, url, "AssetIssueOrderPostActivity_asset-issue-order-post", params,
                new ResponseCallback()
                {
                    @Override
                    public void onSuccess(JSONObject response)
                    {
                        LoadingUtil.dismiss();

                        submitting = false;

                        submitted = 1;

                        try
                        {
                            JSONObject order = response.getJSONObject("data");
                            // Keeping the returned id means a resend after choosing to edit again
                            // updates the same order.
                            orderId = order.getString("id");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // The first button leaves through finishPage with RESULT_OK; the second
                        // only closes the dialog so the form can be changed and sent again.
                        DialogUtil.showConfirmWithButtons(context, "数据提交成功！", "温馨提示", "查看记录", "再次编辑", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishPage();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }
                                });

                    }

                    @Override
                    public void onError(VolleyError error, ResponseError errorObj)
                    {
                        submitting = false;
                        LoadingUtil.dismiss();
                    }
                });
    }
    /* *************************************************************************************************************
     *
     * 数据实体类
     *
     ***************************************************************************************************************
     */
    private class OrderDetail
    {
        /**
         * Filled by JsonUtil.fromJson from the pull response's "data" object; its long times are
         * epoch milliseconds, as passed to Date.
         */
        private String assetName;
        /**
         * Has no getter; loadOrder reads it directly.
         */
        private String issueId;
        private int orderType;

        private long issueStartTime;
        private long issueEndTime;
        private long startLimit;
        private long endLimit;
        private String issueNotes;
        private long orderStartTime;
        private long orderEndTime;
        private String placeId;
        private String reason;
        private String placeName;

        public String getAssetName() {
            return assetName;
        }

        public int getOrderType() {
            return orderType;
        }

        public long getIssueStartTime() {
            return issueStartTime;
        }

        public long getIssueEndTime() {
            return issueEndTime;
        }

        public long getStartLimit() {
            return startLimit;
        }

        public long getEndLimit() {
            return endLimit;
        }

        public String getIssueNotes() {
            return issueNotes;
        }

        public long getOrderStartTime() {
            return orderStartTime;
        }

        public long getOrderEndTime() {
            return orderEndTime;
        }

        public String getPlaceId() {
            return placeId;
        }

        public String getReason() {
            return reason;
        }

        public String getPlaceName() {
            return placeName;
        }
    }
}
