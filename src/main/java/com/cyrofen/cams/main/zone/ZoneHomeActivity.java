/*
 * Shows a single-column list of topics fetched from the zone-special endpoint, and keeps a count
 * of unseen updates for each topic in private preferences. onCreate restores the last topic
 * version and the saved count map, builds the views, then wires refresh and clicks before the
 * first load, since loadTopics and setupRefresh both use refreshLayout. Each load sends the stored
 * version, adds the server's update counts to the saved ones, saves both and replaces the list
 * contents. A click opens the topic's target screen and zeroes its count, both in preferences and
 * on screen.
 */
package com.cyrofen.cams.main.zone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.volley.VolleyError;
import com.cyrofen.cams.R;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.util.CryptoUtil;
import com.cyrofen.cams.util.IntentRouter;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.extended.ItemSpacingDecoration;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.zone.ZoneSpecialModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题列表
 */

public class ZoneHomeActivity extends BaseActivity {
    private Context context;
    private String logTag = "ZoneTopicActivity";
    private RecyclerView zoneList;
    private GridLayoutManager layoutManager;
    private ZoneSpecialAdapter adapter;
    private List<ZoneSpecialModel.QueryBean> queryList;
    private SwipeRefreshLayout refreshLayout;
    private SharedPreferences prefs;
    /**
     * Version sent with each request; each successful response replaces it, and it is saved under
     * ZoneTopicVer.
     */
    private long topicVersion;

    /**
     * Running update count per topic, keyed by buildCountKey; it is mirrored as JSON in
     * preferences under updateCountsKey so totals survive restarts.
     */
    private Map<String, Integer> updateCounts = new HashMap<>();
    private String updateCountsKey = "KZoneSpecialUpCounts";

    // ---------- ---------- ---------- ---------- ---------- ----------
    // OnCreate

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_topic);
        context = this;
        prefs = context.getSharedPreferences("Zone", Context.MODE_PRIVATE);
        topicVersion = prefs.getLong("ZoneTopicVer", 0);

        // When there is no saved entry the map stays empty, so the first load stores each topic's
        // count as the server gives it.
        String dataJson = prefs.getString(updateCountsKey, null);
        if (dataJson != null) {
            updateCounts = (Map<String, Integer>) JsonUtil.parse(dataJson);
        }

        queryList = new ArrayList<>();
        initViews();
        setupItemClick();
        // Must run after initViews, because it drives refreshLayout.
        loadTopics();
    }

    // ---------- ---------- ---------- ---------- ---------- ----------
    // 初始化

    /**
     * 初始化视图
     */
    private void initViews() {
        // Toolbar - 返回按钮
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        refreshLayout = findViewById(R.id.swipe_refresh);

        // 列表
        zoneList = findViewById(R.id.list_rv);
        layoutManager = new GridLayoutManager(context, 1);
        zoneList.setLayoutManager(layoutManager);
        adapter = new ZoneSpecialAdapter(queryList);
        zoneList.addItemDecoration(new ItemSpacingDecoration(8));
        zoneList.setAdapter(adapter);
    }

    // ---------- ---------- ---------- ---------- ---------- ----------
    // 事件操作

    /**
     * Item 点击事件
     */
    private void setupItemClick() {
        // refreshLayout is assigned in initViews, so this call only works once that has run.
        setupRefresh();
        adapter.setOnItemClickListener(new ZoneSpecialAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ZoneSpecialModel.QueryBean model = queryList.get(position);
                try {
                    // A null intent just skips navigation; the count below is still cleared.
                    Intent intent = IntentRouter.buildIntent(context, model.getTitle(), model.getNavigate().getPage(), model.getNavigate().getQuery());
                    if (intent != null) {
                        startActivity(intent);
                    }
                    String key = buildCountKey(model);
                    SharedPreferences.Editor ed = prefs.edit();
                    if (updateCounts.containsKey(key)) {
                        // After a load, the model's count equals the stored total, since onSuccess
                        // sets both. This line therefore normally writes 0: stored 5 minus model 5
                        // gives 0.
                        int value = updateCounts.get(key) - model.getUpdateCount();
                        updateCounts.put(key, value);
                        ed.putString(updateCountsKey, JsonUtil.toJson(updateCounts));
                        ed.commit();
                    }
                } catch (Exception e) {
                    // Any failure in routing or saving is logged and ignored; the badge is still
                    // reset below.
                    e.printStackTrace();
                }
                model.setUpdateCount(0);
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * 返回按钮
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
        }

        // Home finishes the activity but still passes the item to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 下拉刷新
     */
    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTopics();
            }
        });
    }

    // ---------- ---------- ---------- ---------- ---------- ----------
    // 加载数据

    /**
     * 加载专题数据
     */
    private void loadTopics() {
        refreshLayout.setRefreshing(true);
        String url = baseUrl + "/api/zone/zone-special";
        Map<String, Object> params = new HashMap<>();
        params.put("version", topicVersion);
        ApiClient.request(context, url, url, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LoadingUtil.dismiss();
                Logger.debug(logTag, result.toString());
                refreshLayout.setRefreshing(false);
                try {
                    ZoneSpecialModel model = JsonUtil.fromJson(result.getString("data"),
                            ZoneSpecialModel.class);
                    // The version and the counts go into one editor and are committed together at
                    // 195, so a JSONException while parsing leaves both unchanged.
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putLong("ZoneTopicVer", model.getVersion());
                    List<ZoneSpecialModel.QueryBean> list = model.getQuery();
                    for (int i = 0; i < list.size(); i++) {
                        ZoneSpecialModel.QueryBean q = list.get(i);
                        String key = buildCountKey(q);
                        if (updateCounts.containsKey(key)) {
                            // The value is read through its text form and parsed as a double,
                            // which accepts a stored 3 or 3.0 alike, then truncated to int.
                            int current = Double.valueOf(String.valueOf(updateCounts.get(key))).intValue();
                            // Counts build up across loads: stored 2 plus a new 3 is shown and
                            // stored as 5 until the topic is clicked.
                            int value = current + q.getUpdateCount();
                            q.setUpdateCount(value);
                            updateCounts.put(key, value);
                        } else {
                            updateCounts.put(key, q.getUpdateCount());
                        }
                    }

                    ed.putString(updateCountsKey, JsonUtil.toJson(updateCounts));
                    ed.commit();
                    topicVersion = model.getVersion();
                    // The adapter holds this same list, so it is cleared and refilled in place
                    // rather than replaced.
                    queryList.clear();
                    queryList.addAll(model.getQuery());
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError details) {
                LoadingUtil.dismiss();
                // A failure only stops the refresh spinner and loading dialog; the list and counts
                // keep their last values.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Topics with equal navigate data map to the same key and so share one count. The key is the
     * navigate object's JSON passed through CryptoUtil.encode.
     */
    private String buildCountKey(ZoneSpecialModel.QueryBean model) {
        String nav = JsonUtil.toJson(model.getNavigate());
        return CryptoUtil.encode(nav, false);
    }
}
