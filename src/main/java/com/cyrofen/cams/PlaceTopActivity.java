package com.cyrofen.cams;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 场所排行榜
 */
public class PlaceTopActivity extends BaseActivity {
    private Context context;
    private List<RankItem> items = new ArrayList<>();
    private RankAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_top);
        context = this;
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        RecyclerView listView = findViewById(R.id.list_rv);
        listView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RankAdapter();
        listView.setAdapter(adapter);
        loadRanking();
    }

    private void loadRanking() {
        LoadingUtil.show(context, "加载中...");
        ApiClient.request(context, baseUrl + "/api/place/place-top", "PlaceTopActivity", new HashMap<String, Object>(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                try {
                    Ranking ranking = JsonUtil.fromJson(response.getString("data"), Ranking.class);
                    items.clear();
                    if (ranking.query != null) {
                        items.addAll(ranking.query);
                    }
                    adapter.notifyDataSetChanged();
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

    static class Ranking {
        List<RankItem> query;
    }

    static class RankItem {
        String name;
        String score;
        int rank;
    }

    private class RankAdapter extends RecyclerView.Adapter<RankAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place_top, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RankItem item = items.get(position);
            holder.rankView.setText(String.valueOf(item.rank));
            holder.nameView.setText(item.name);
            holder.scoreView.setText(item.score);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView rankView;
            TextView nameView;
            TextView scoreView;

            ViewHolder(View itemView) {
                super(itemView);
                rankView = itemView.findViewById(R.id.rank_tv);
                nameView = itemView.findViewById(R.id.name_tv);
                scoreView = itemView.findViewById(R.id.score_tv);
            }
        }
    }
}
