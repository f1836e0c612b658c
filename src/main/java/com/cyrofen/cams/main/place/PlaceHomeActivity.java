package com.cyrofen.cams.main.place;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场所主页；预约进入场所的预约记录
 */
public class PlaceHomeActivity extends BaseActivity {
    private Context context;
    private String placeId;
    private String placeName;
    private TextView titleView;
    private TextView nameView;
    private TextView addressView;
    private TextView scoreView;
    private TextView rankView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_home);
        context = this;
        placeId = getIntent().getStringExtra("placeId");

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView = findViewById(R.id.toolbar_title);
        nameView = findViewById(R.id.name_tv);
        addressView = findViewById(R.id.address_tv);
        scoreView = findViewById(R.id.score_tv);
        rankView = findViewById(R.id.rank_tv);
        placeName = getIntent().getStringExtra("placeName");
        titleView.setText(placeName == null ? "场所" : placeName);
        findViewById(R.id.order_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlaceOrderListActivity.class);
                intent.putExtra("placeId", placeId);
                intent.putExtra("placeName", placeName);
                startActivity(intent);
            }
        });

        loadPlace();
    }

    private void loadPlace() {
        LoadingUtil.show(context, "加载中...");
        Map<String, Object> params = new HashMap<>();
        params.put("placeId", placeId);
        ApiClient.request(context, baseUrl + "/api/place/place-home", "PlaceHomeActivity", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                try {
                    PlaceInfo place = JsonUtil.fromJson(response.getString("data"), PlaceInfo.class);
                    placeName = place.name;
                    titleView.setText(place.name);
                    nameView.setText(place.name);
                    addressView.setText("地址：" + place.address);
                    scoreView.setText("评分：" + place.score);
                    rankView.setText("排名：第" + place.rank + "名");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError msg) {
                LoadingUtil.dismiss();
                DialogUtil.showAlert(context, msg == null ? "网络错误，请稍后重试" : msg.getMsg(), "温馨提示");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    static class PlaceInfo {
        String name;
        String address;
        String score;
        int rank;
    }
}
