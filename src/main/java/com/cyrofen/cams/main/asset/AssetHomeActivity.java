/*
 * Shows a paged, single-column asset list with pull-to-refresh and load-more on scroll. loadAssets
 * is the single loader: page 1 replaces the list, later pages append to it, and a page shorter
 * than PAGE_SIZE marks the end. The scroll listener, the refresh action and returns from the order
 * screens all drive it through the shared fields page, loading and noMoreData. Issue actions from
 * the adapter open order screens, and their results reload the list from page 1.
 */
package com.cyrofen.cams.main.asset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.MyAssetIssueOrderListActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.ViewModel.AssetViewModel;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.auth.LoginChecker;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.extended.ItemSpacingDecoration;
import com.cyrofen.cams.model.LoadingFooter;
import com.cyrofen.cams.model.response.ResponseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * 资产列表首页
 * */
public class AssetHomeActivity extends BaseActivity {

    /**
     * Also forms the request tag "AssetActivity_asset-list". The refresh handler cancels by this
     * same tag, so the two must stay equal.
     */
    private static String TAG = "AssetActivity";
    private Context context;

    /**
     * Read from the "spcTitle" extra, but a "title" extra, when present, wins.
     */
    private String title;

    /**
     * Read from shared preferences. A null value blocks every issue action.
     */
    private String placeId;
    private String placeName;

    // view
    private Toolbar toolbar;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private AssetAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it is changed in place and followed by a
     * notify, never reassigned.
     */
    private List<AssetViewModel.AssetBean.QueryBean> assets;
    private GridLayoutManager layoutManager;

    // data
    private static int PAGE_SIZE = 20;
    /**
     * Counts from 1. The scroll listener raises it before a load, and failures step it back.
     */
    private int page = 1;
    /**
     * True while a request is in flight. Both the success and error callbacks clear it, and so
     * does a refresh, which cancels the request.
     */
    private boolean loading;
    /**
     * Set when a page returns fewer than PAGE_SIZE items, and cleared whenever page 1 is loaded.
     */
    private boolean noMoreData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset);

        context = this;

        // 获取intent中的参数
        Intent intent = getIntent();
        title = intent.getStringExtra("spcTitle");
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }

        placeId = sharedPrefs.getString("placeId", null);
        placeName = sharedPrefs.getString("placeName", null);
        // The alert does not stop the screen; the list still loads below.
        if (placeId == null || placeId.length() == 0) {
            DialogUtil.showAlert(this, "点单功能仅对礼堂管理员开放！", "温馨提示");
        }

        // 初始化view
        initViews();
        // 初始化未登录成功前的事件
        initListeners();
        // 检查登录，登录成功后加载其余数据
        if (LoginChecker.getInstance().checkLogin(this, false, true) == false) {
            // Without a login, nothing is loaded, but the views and listeners are already in
            // place.
            return;
        }

        // 加载数据
        loadAssets();
    }

    private void initViews() {
        //region view
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView)findViewById(R.id.toolbar_title)).setText(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        refreshLayout = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.list_rv);
        // A span count of 1 gives a single column.
        layoutManager = new GridLayoutManager(context, 1);
        recyclerView.setLayoutManager(layoutManager);
        assets = new ArrayList<>();
        adapter = new AssetAdapter(assets);
        // 设置item间距
        int spacing = 16;
        ItemSpacingDecoration itemSpacingDecoration =
                new ItemSpacingDecoration(spacing);
        recyclerView.addItemDecoration(itemSpacingDecoration);
        recyclerView.setAdapter(adapter);
        //endregion
    }

    // 加载界面后的事件处理
    private void initListeners() {
        //region view load事件
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger loading the next page.
                if (dy > 0) {
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();
                    int visibleItemCount = layoutManager.getChildCount();

                    // Checked before page++, so page is never raised while a load is running or
                    // after the last page.
                    if (noMoreData || loading) {
                        return;
                    }

                    // Triggers about one screen before the end. For example, with 20 items, 5
                    // visible and the last visible at index 15, 15 + 5 >= 20 loads the next page.
                    if ((lastVisibleItem + visibleItemCount) >= totalItemCount) {
                        //执行加载数据
                        page++;
                        loadAssets();
                    }
                }
            }
        });

        // Item taps do nothing. Only the issue actions are handled.
        adapter.setActionListener(new AssetAdapter.AssetActionListener() {

            @Override
            public void onItemClick(int position) {
            }

            @Override
            public void onIssueAction(AssetViewModel.AssetBean.QueryBean.IssueQueryBean assetIssue, int actionType) {

                // Only a null placeId stops the action.
                if (placeId == null) {
                    return;
                }

                // For type 1, an issue the user has no orders on opens the order form (request
                // 101); otherwise it opens the user's own orders (request 102). Type 2 opens the
                // issue's order list without expecting a result, and any other type is ignored.
                if (actionType == 1) {
                    if (assetIssue.getUserOrderCount() == 0) {
                        Intent intent = new Intent(context, AssetIssueOrderPostActivity.class);
                        intent.putExtra("issueId", assetIssue.getId());
                        intent.putExtra("placeId", placeId);
                        intent.putExtra("placeName", placeName);
                        intent.putExtra("prePageCode", 1);
                        startActivityForResult(intent, 101);
                    } else {
                        Intent intent = new Intent(context, MyAssetIssueOrderListActivity.class);
                        intent.putExtra("issueId", assetIssue.getId());
                        intent.putExtra("placeId", placeId);
                        intent.putExtra("placeName", placeName);
                        startActivityForResult(intent, 102);
                    }
                } else if (actionType == 2) {
                    Intent intent = new Intent(context, AssetIssueOrderListActivity.class);
                    intent.putExtra("issueId", assetIssue.getId());
                    intent.putExtra("issueOrderType", assetIssue.getOrderType());
                    startActivity(intent);
                }
            }
        });

        // 下刷新事件
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from page 1. A next-page request still in flight
                // is cancelled, so the reload is not dropped and its late answer cannot replace
                // the list.
                ApiClient.cancelAll(context, TAG + "_" + "asset-list");
                // Needed because loadAssets returns early while loading is true, and the cancelled
                // request's callbacks will not clear it.
                loading = false;
                // Going back to page 1 makes loadAssets clear noMoreData and replace the list.
                page = 1;
                loadAssets();
            }
        });
        //endregion

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests 101 and 1001 reload page 1 on RESULT_OK and return. Request 102 falls through
        // to the reload after the switch.
        switch (requestCode) {
            case 101:
                    if (resultCode == Activity.RESULT_OK) {
                        // 重新加载所有
                        page = 1;
                        loadAssets();
                    }
                super.onActivityResult(requestCode, resultCode, data);
                return;
            case 102:
                    if (resultCode == Activity.RESULT_OK) {
                        // Reads "type" from the returned intent, defaulting to 0.
                        int actionType = data.getIntExtra("type", 0);
                        if (actionType == 1) {
                            // 重新加载所有
                            page = 1;
                            loadAssets();
                        }
                    }
                // With RESULT_OK and type 1, the reload after the switch then returns at
                // loadAssets' loading guard. With any other type, that later reload does the work.
                // Either way, RESULT_OK from 102 starts one page-1 request.
                break;
            case 1001:
                    if (resultCode == Activity.RESULT_OK) {
                        // 重新加载所有
                        page = 1;
                        loadAssets();
                    }
                super.onActivityResult(requestCode, resultCode, data);
                return;
            default:
                // Unknown request codes only log and go to super.
                System.out.println("default");
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }


        // Reached only from case 102.
        if(resultCode == Activity.RESULT_OK) {
            // 重新加载所有
            page = 1;
            loadAssets();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region 菜单事件

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion

    /*
    * 加载内容列表
    * */
    private void loadAssets() {

        // Allows only one request at a time, so repeated scroll or refresh triggers are dropped
        // while one is running.
        if (loading) {
            return;
        }

        // Set before the request, so scroll events during it are ignored.
        loading = true;
        // 开启刷新
        if (page == 1) {
            // Page 1 clears the end flag and shows the pull spinner; later pages show the loading
            // footer instead.
            noMoreData = false;
            refreshLayout.setRefreshing(true);
        } else {
            if (adapter != null && adapter.footerModel != null) {
                adapter.setFooterState(LoadingFooter.FooterState.Loading);
            }
        }

        String url = baseUrl + "/api/asset/asset-list";

        Map<String, Object> params = new HashMap<>();
        // The page number and PAGE_SIZE are sent as the request's paging parameters.
        params.put("page", page);
        params.put("size", PAGE_SIZE);

        // The tag matches the one the refresh handler cancels.
        ApiClient.request(context, url, TAG + "_" + "asset-list", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject message) {
                // Cleared first, so a later load can start even if parsing below throws.
                loading = false;
                // 关闭loading
                LoadingUtil.dismiss();
                // 关闭刷新
                refreshLayout.setRefreshing(false);

                Log.i(TAG, message.toString());
                try {
                    // The "data" field holds the page JSON, which is parsed into AssetBean.
                    String assetsJson = message.getString("data");
                    AssetViewModel.AssetBean assetPage = JsonUtil.fromJson(assetsJson, AssetViewModel.AssetBean.class);

                    // The size of this page alone decides whether more pages exist.
                    int countOfNow = assetPage.getQuery().size();

                    // Page 1 replaces the list, and later pages append to it.
                    if (page == 1) {
                        assets.clear();
                        assets.addAll(assetPage.getQuery());
                    } else {
                        assets.addAll(assetPage.getQuery());
                    }


                    adapter.notifyDataSetChanged();
                    // Footer calls run in order and the last one wins. A full page leaves Normal,
                    // a short page sets TheEnd, and an empty list sets Empty. For example, page 2
                    // returning 7 items gives TheEnd with noMoreData true, while page 1 returning
                    // 0 items ends on Empty.
                    adapter.setFooterState(LoadingFooter.FooterState.Normal);

                    if (countOfNow < PAGE_SIZE) {
                        adapter.setFooterState(LoadingFooter.FooterState.TheEnd);
                        // 已全部加载
                        noMoreData = true;
                    }

                    if (assets.size() == 0) {
                        adapter.setFooterState(LoadingFooter.FooterState.Empty);
                    }


                } catch (Exception e) {
                    // loading was already cleared, so a parse failure leaves the list unchanged
                    // and the next scroll or refresh asks for the same page again.
                    e.printStackTrace();
                    if (page > 1) page--;
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorMessage) {
                // An error stops the spinner and the loading flag and steps page back, so the
                // failed page is asked for again. The footer is left as it was.
                loading = false;
                if (page > 1) page--;
                // 关闭刷新
                refreshLayout.setRefreshing(false);
                // Dismisses any loading dialog, as the success path does.
                LoadingUtil.dismiss();
            }

        });
    }
}
