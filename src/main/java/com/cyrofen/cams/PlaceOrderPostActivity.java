package com.cyrofen.cams;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.extended.DateTimePicker;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.util.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增场地预约（placeId, placeName），或修改一条预约（orderId）；保存成功后返回 RESULT_OK
 */
public class PlaceOrderPostActivity extends BaseActivity implements View.OnClickListener {

    private Context context;

    private String orderId;
    private String placeId;
    private String placeName;

    private TextView placeNameTv;
    private EditText titleEt;
    private TextView startTimeTv;
    private TextView endTimeTv;

    private boolean submitting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_order_post);

        context = this;

        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        placeId = intent.getStringExtra("placeId");
        placeName = intent.getStringExtra("placeName");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(orderId == null ? "新增预约" : "修改预约");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        placeNameTv = findViewById(R.id.place_name_tv);
        titleEt = findViewById(R.id.title_et);
        startTimeTv = findViewById(R.id.start_time_tv);
        endTimeTv = findViewById(R.id.end_time_tv);
        placeNameTv.setText(placeName);

        startTimeTv.setOnClickListener(this);
        endTimeTv.setOnClickListener(this);
        findViewById(R.id.submit_btn).setOnClickListener(this);

        if (orderId != null) {
            LoadingUtil.show(context, "");
            loadOrder();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start_time_tv) {
            DateTimePicker startPicker = new DateTimePicker(context, new DateTimePicker.OnDateSelectedListener() {
                @Override
                public void onDateSelected(String dateText) {
                    startTimeTv.setText(dateText);
                    // 结束时间早于开始时间时，结束时间改为开始时间
                    String endText = endTimeTv.getText().toString();
                    if (endText.length() > 0 && endText.compareTo(dateText) < 0) {
                        endTimeTv.setText(dateText);
                    }
                }
            }, null, null);
            startPicker.setShowMinutes(true);
            startPicker.show(currentText(startTimeTv.getText().toString()));
        } else if (id == R.id.end_time_tv) {
            String startText = startTimeTv.getText().toString();
            if (startText.length() == 0) {
                DialogUtil.showAlert(context, "请先选择开始时间", "温馨提示");
                return;
            }
            DateTimePicker endPicker = new DateTimePicker(context, new DateTimePicker.OnDateSelectedListener() {
                @Override
                public void onDateSelected(String dateText) {
                    endTimeTv.setText(dateText);
                }
            }, startText, null);
            endPicker.setShowMinutes(true);
            String endText = endTimeTv.getText().toString();
            endPicker.show(endText.length() > 0 ? endText : startText);
        } else if (id == R.id.submit_btn) {
            validateAndSubmit();
        }
    }

    private String currentText(String text) {
        return text.length() > 0 ? text : DateUtil.format(new Date().getTime(), "yyyy-MM-dd HH:mm");
    }

    private void validateAndSubmit() {
        if (submitting) {
            return;
        }
        String title = titleEt.getText().toString().trim();
        String startTime = startTimeTv.getText().toString();
        String endTime = endTimeTv.getText().toString();
        if (title.length() == 0) {
            DialogUtil.showAlert(context, "活动名称必需填写", "");
            return;
        }
        if (startTime.length() == 0) {
            DialogUtil.showAlert(context, "开始时间必需填写", "");
            return;
        }
        if (endTime.length() == 0) {
            DialogUtil.showAlert(context, "结束时间必需填写", "");
            return;
        }

        submitting = true;
        LoadingUtil.show(context, "");

        Map<String, Object> params = new HashMap<>();
        if (orderId != null) {
            params.put("id", orderId);
        }
        params.put("placeId", placeId);
        params.put("title", title);
        params.put("startTime", startTime);
        params.put("endTime", endTime);

        ApiClient.request(context, baseUrl + "/api/user/place-order-post", "PlaceOrderPostActivity_place-order-post", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                submitting = false;
                LoadingUtil.dismiss();
                ToastUtils.show(context, "保存成功");
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(VolleyError error, ResponseError errorObj) {
                submitting = false;
                LoadingUtil.dismiss();
                if (errorObj != null) {
                    DialogUtil.showAlert(context, errorObj.getMsg(), "温馨提示");
                }
            }
        });
    }

    private void loadOrder() {
        Map<String, Object> params = new HashMap<>();
        params.put("id", orderId);

        ApiClient.request(context, baseUrl + "/api/user/place-order-pull", "PlaceOrderPostActivity_place-order-pull", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                try {
                    JSONObject order = response.getJSONObject("data");
                    placeId = order.optString("placeId", placeId);
                    placeNameTv.setText(order.optString("placeName"));
                    titleEt.setText(order.optString("title"));
                    startTimeTv.setText(order.optString("startTime"));
                    endTimeTv.setText(order.optString("endTime"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorObj) {
                LoadingUtil.dismiss();
                if (errorObj != null) {
                    DialogUtil.showAlert(context, errorObj.getMsg(), "温馨提示");
                }
            }
        });
    }
}
