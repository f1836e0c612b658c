package com.cyrofen.cams;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.ViewModel.AssetIssueOrderListViewModel;
import com.cyrofen.cams.main.asset.AssetIssueOrderPostActivity;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本礼堂在一期活动中的点单；点一条进入编辑。关闭时返回 RESULT_OK，data 中 type 为 1 表示点单有修改
 */
public class MyAssetIssueOrderListActivity extends BaseActivity {

    private Context context;

    private String issueId;
    private String placeId;
    private String placeName;

    private TextView emptyTv;
    private List<String> orderIds = new ArrayList<>();
    private List<String> orderTexts = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    // 1 表示点单有修改，资产列表需要刷新
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_asset_issue_order_list);

        context = this;

        Intent intent = getIntent();
        issueId = intent.getStringExtra("issueId");
        placeId = intent.getStringExtra("placeId");
        placeName = intent.getStringExtra("placeName");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(placeName != null ? placeName + "的点单" : "我的点单");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyTv = findViewById(R.id.empty_tv);
        ListView orderListView = findViewById(R.id.order_lv);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, orderTexts);
        orderListView.setAdapter(adapter);
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent editIntent = new Intent(context, AssetIssueOrderPostActivity.class);
                editIntent.putExtra("orderId", orderIds.get(position));
                startActivityForResult(editIntent, 101);
            }
        });

        LoadingUtil.show(context, "");
        loadOrders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            type = 1;
            loadOrders();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishPage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishPage();
    }

    private void finishPage() {
        Intent data = new Intent();
        data.putExtra("type", type);
        setResult(RESULT_OK, data);
        finish();
    }

    private void loadOrders() {
        String url = baseUrl + "/api/asset/order-list-by-place";

        Map<String, Object> params = new HashMap<>();
        params.put("issueId", issueId);
        params.put("placeId", placeId);

        ApiClient.request(context, url, "MyAssetIssueOrderListActivity_order-list-by-place", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                try {
                    AssetIssueOrderListViewModel.AssetIssueOrderBean dataObj = JsonUtil.fromJson(response.getString("data"), AssetIssueOrderListViewModel.AssetIssueOrderBean.class);
                    orderIds.clear();
                    orderTexts.clear();
                    for (AssetIssueOrderListViewModel.AssetIssueOrderBean.QueryBean order : dataObj.getQuery()) {
                        orderIds.add(order.getId());
                        orderTexts.add(DateUtil.format(order.getStartTime(), "yyyy-MM-dd HH:mm") + " 至 "
                                + DateUtil.format(order.getEndTime(), "yyyy-MM-dd HH:mm") + "\n" + order.getReason());
                    }
                    adapter.notifyDataSetChanged();
                    emptyTv.setVisibility(orderIds.size() == 0 ? View.VISIBLE : View.GONE);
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
