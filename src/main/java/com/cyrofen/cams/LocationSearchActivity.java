package com.cyrofen.cams;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.response.location.LocationSingleModel;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择位置：按关键字搜索传入位置（location，"经度,纬度"）附近的地点，打开时先列出附近地点；
 * 选中后返回 location 与 address
 */
public class LocationSearchActivity extends BaseActivity {
    private Context context;
    private EditText keywordEdit;
    private TextView emptyText;
    private ArrayAdapter<LocationSingleModel> adapter;
    private List<LocationSingleModel> places = new ArrayList<>();
    private String location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);
        context = this;
        location = getIntent().getStringExtra("location");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("选择位置");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        keywordEdit = findViewById(R.id.keyword_et);
        emptyText = findViewById(R.id.empty_tv);
        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        ListView listView = findViewById(R.id.list_lv);
        adapter = new ArrayAdapter<LocationSingleModel>(this, android.R.layout.simple_list_item_2, android.R.id.text1, places) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                LocationSingleModel place = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(place.getAddrSuffix());
                ((TextView) view.findViewById(android.R.id.text2)).setText(place.getAddrPrefix());
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocationSingleModel place = places.get(position);
                // 地址的写法与定位得到的地址相同：前缀.后缀
                Intent data = new Intent();
                data.putExtra("location", place.getLocation());
                data.putExtra("address", place.getAddrPrefix() + "." + place.getAddrSuffix());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        search();
    }

    private void search() {
        LoadingUtil.show(context, "");
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keywordEdit.getText().toString().trim());
        params.put("location", location);
        String url = baseUrl + "/api/location/search";
        ApiClient.request(context, url, url, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LoadingUtil.dismiss();
                places.clear();
                try {
                    places.addAll(JsonUtil.parseList(response.getString("data"), LocationSingleModel.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                emptyText.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(VolleyError error, ResponseError responseError) {
                LoadingUtil.dismiss();
                DialogUtil.showAlert(context, responseError != null ? responseError.getMsg() : "服务器请求出错", "温馨提示");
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
}
