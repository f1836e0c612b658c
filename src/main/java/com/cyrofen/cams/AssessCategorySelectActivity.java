package com.cyrofen.cams;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.model.AssessCategoryModel;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择测评项目：列出测评领域（parId）下的项目，可多选，确认后以 JSON 数组（result）返回所选项目
 */
public class AssessCategorySelectActivity extends BaseActivity {
    private String parId;
    private final List<AssessCategoryModel> categories = new ArrayList<>();
    private final Set<String> chosenIds = new LinkedHashSet<>();
    private CategoryAdapter adapter;
    private TextView emptyTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assess_category_select);
        parId = getIntent().getStringExtra("parId");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("选择测评项目");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyTv = findViewById(R.id.empty_tv);
        RecyclerView listRv = findViewById(R.id.list_rv);
        listRv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CategoryAdapter();
        listRv.setAdapter(adapter);

        loadCategories();
    }

    private void loadCategories() {
        LoadingUtil.show(this, "");
        String url = baseUrl + "/api/assess/category-list";
        Map<String, Object> params = new HashMap<>();
        params.put("parId", parId);
        ApiClient.request(this, url, url, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                try {
                    categories.clear();
                    categories.addAll(JsonUtil.parseList(response.getString("data"), AssessCategoryModel.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                emptyTv.setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(VolleyError error, ResponseError responseError) {
                LoadingUtil.dismiss();
                DialogUtil.showAlert(AssessCategorySelectActivity.this,
                        responseError != null ? responseError.getMsg() : "网络错误，请稍后再试", "温馨提示");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_confirm_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.common_confirm_menu) {
            List<AssessCategoryModel> chosen = new ArrayList<>();
            for (AssessCategoryModel category : categories) {
                if (chosenIds.contains(category.getId())) {
                    chosen.add(category);
                }
            }
            Intent data = new Intent();
            data.putExtra("result", JsonUtil.toJson(chosen));
            setResult(RESULT_OK, data);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_assess_category, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final AssessCategoryModel category = categories.get(position);
            holder.nameCb.setText(category.getName());
            holder.nameCb.setChecked(chosenIds.contains(category.getId()));
            holder.notesTv.setText(category.getNotes());
            holder.nameCb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.nameCb.isChecked()) {
                        chosenIds.add(category.getId());
                    } else {
                        chosenIds.remove(category.getId());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final CheckBox nameCb;
            final TextView notesTv;

            ViewHolder(View view) {
                super(view);
                nameCb = view.findViewById(R.id.name_cb);
                notesTv = view.findViewById(R.id.notes_tv);
            }
        }
    }
}
