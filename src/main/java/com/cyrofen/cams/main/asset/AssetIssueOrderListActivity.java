/*
 * Shows the orders placed against one issue and, when that issue carries a vote, lets a signed-in
 * user vote for an entry. onCreate reads the issue id and order type from the intent, builds the
 * views, wires the refresh and item listeners, then calls loadOrders. loadOrders fetches the whole
 * list, replaces the contents of orderList and notifies the adapter that was built with that list.
 * In vote mode a null header row goes in at position 0 and the vote summary panel is shown, and
 * updateVoteInfo leaves that header out of its count. vote posts a single vote and then raises the
 * counters locally without reloading.
 */
package com.cyrofen.cams.main.asset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.ViewModel.AssetIssueOrderListViewModel;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.extended.ItemSpacingDecoration;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.main.place.PlaceHomeActivity;
import com.cyrofen.cams.model.LoadingFooter;
import com.cyrofen.cams.model.response.ResponseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetIssueOrderListActivity extends BaseActivity
{
    private Context context;

    private RecyclerView recyclerView;
    private AssetIssueOrderAdapter adapter;
    /**
     * Rows for the adapter, indexed by the adapter's positions; in vote mode index 0 holds null as
     * the header row.
     */
    private List<AssetIssueOrderListViewModel.AssetIssueOrderBean.QueryBean> orderList;

    private SwipeRefreshLayout swipeRefreshLayout;

    private String issueId;

    /**
     * Set only when a load qualifies for voting; vote dereferences it, and updateVoteInfo does
     * nothing while it is null.
     */
    private AssetIssueOrderListViewModel.AssetIssueOrderBean.VoteModelBean voteModel;

    /**
     * From the "issueOrderType" extra, default 0; 1 and 2 choose the toolbar title, and 2 also
     * forces vote mode on.
     */
    private int orderType;

    private LinearLayout voteTopLayout; // 投票面板。非投票类活动，不显示
    private TextView itemCountTv;
    private TextView totalCountTv;
    private TextView hitsCountTv;

    /**
     * Starts at 0; only the refresh listener and a successful login set it to 1, and loadOrders
     * reads it to pick between the swipe spinner and the footer's loading state.
     */
    private int page;
    private boolean hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_issue_order_list);

        context = this;

        Intent intent = getIntent();
        issueId = intent.getStringExtra("issueId");
        orderType = intent.getIntExtra("issueOrderType", 0);

        initViews();

        setListeners();

        // page is still 0 here, so the first load shows the footer's loading state rather than the
        // swipe spinner.
        loadOrders();
    }

    private void initViews()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        String title = "文化点单记录";
        // Types 1 and 2 both set the resource title; any other type, including the default 0,
        // keeps the general title.
        if (orderType == 1)
        {
            title =  "文化资源点单记录";
        }
        else if (orderType == 2)
        {
            title =  "文化资源点单记录";
        }
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        voteTopLayout = findViewById(R.id.vote_top_layout);
        // Stays hidden until a load returns data that qualifies for voting.
        voteTopLayout.setVisibility(View.GONE);
        itemCountTv = findViewById(R.id.vote_itemCount_valut_vt);
        totalCountTv = findViewById(R.id.vote_totalCount_value_tv);
        hitsCountTv = findViewById(R.id.vote_hitsCount_value_tv);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);

        recyclerView = findViewById(R.id.list_rv);

        // A one-column grid, so rows stack like a vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        orderList = new ArrayList<>();
        adapter = new AssetIssueOrderAdapter(orderList); // 封装了刷新页脚

        recyclerView.addItemDecoration(new ItemSpacingDecoration(8));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);
    }

    private void setListeners()
    {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always goes back to page 1, which makes loadOrders turn the
                // spinner on.
                page = 1;
                loadOrders();
            }
        });

        adapter.setOnItemActionListener(new AssetIssueOrderAdapter.OnItemActionListener() {

            @Override
            public void onVoteClick(int position) {
                // currentUser comes from BaseActivity; with no user, LoginActivity opens under
                // request code 1001 and onActivityResult reloads the list on success, but the
                // tapped vote itself is not sent again.
                if (currentUser == null) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("QUESID", 21);
                    startActivityForResult(intent, 1001);
                    return;
                }

                vote(position);
            }

            @Override
            public void onPlaceClick(int position) {
                Intent intent = new Intent(context, PlaceHomeActivity.class);
                // position is used as a direct index into orderList, where in vote mode index 0 is
                // the null header.
                intent.putExtra("placeId", orderList.get(position).getPlaceId());
                intent.putExtra("placeName", orderList.get(position).getPlaceName());
                startActivity(intent);
            }

        });
    }

    /**
     * After a successful login started from onVoteClick, the list is reloaded from page 1; every
     * result, handled or not, is still passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // Any other result leaves the list as it is.
        if(requestCode == 1001 && resultCode == RESULT_OK)
        {
            // 重新刷新列表
            page = 1;
            loadOrders();
        }
        System.out.println("default");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.share:
                DialogUtil.showAlert(context, "功能开发中……", "温馨提醒");
                break;
        }
        // Every item, including home after finish(), still goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void loadOrders()
    {
        // Page 1 shows the swipe spinner; any other page only switches the footer to Loading, and
        // the null checks guard a missing adapter or footer.
        if (page == 1)
        {
            hasMore = false;
            swipeRefreshLayout.setRefreshing(true);
        }
        else
        {
            if (adapter != null && adapter.footer != null)
            {
                adapter.footer.setState(LoadingFooter.FooterState.Loading);
            }
        }

        String url = baseUrl + "/api/asset/order-list-by-issue";

        Map<String,Object> params = new HashMap<>();
        // Only the issue id is sent and no page number, so each call returns the full list and
        // replaces it.
        params.put("issueId", issueId);

        ApiClient.request(context, url, "AssetIssueOrderListActivity_order-list-by-issue", params,
                new ResponseCallback()
                {
                    @Override
                    public void onSuccess(JSONObject response)
                    {
                        // Both callbacks stop the spinner and dismiss LoadingUtil, however the
                        // load was started.
                        swipeRefreshLayout.setRefreshing(false);
                        LoadingUtil.dismiss();
                        try
                        {
                            AssetIssueOrderListViewModel.AssetIssueOrderBean dataObj = JsonUtil.fromJson(response.getString("data"), AssetIssueOrderListViewModel.AssetIssueOrderBean.class);

                            // Vote mode applies when the type is 2 or the vote model has a
                            // positive start date; for example, type 1 with start date 0 gives a
                            // plain list with no header.
                            if (orderType == 2 || dataObj.getVoteModel().getStartDate() > 0)
                            {
                                // 设置表头
                                dataObj.getQuery().add(0, null);
                                // Kept for vote and updateVoteInfo, and also handed to the
                                // adapter.
                                voteModel = dataObj.getVoteModel();
                                adapter.setVoteModel(voteModel);
                                voteTopLayout.setVisibility(View.VISIBLE);
                            }

                            // clear then addAll keeps the same list object, so the header inserted
                            // above ends up at index 0 of orderList.
                            orderList.clear();
                            orderList.addAll(dataObj.getQuery());

                            adapter.notifyDataSetChanged();

                            // The footer is reset to Normal and switched to Empty only when no
                            // rows arrived; in vote mode the header makes the size at least 1, so
                            // Empty is not shown.
                            adapter.footer.setState(LoadingFooter.FooterState.Normal);

                            if (orderList.size() == 0)
                            {
                                adapter.footer.setState(LoadingFooter.FooterState.Empty);
                            }

                            // Runs after every successful load, but it changes text only when a
                            // vote model with a positive start date is stored.
                            updateVoteInfo();
                        }
                        catch (JSONException e)
                        {
                            // A missing or malformed "data" field leaves the spinner stopped and
                            // the previous rows in place.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError errorObj)
                    {
                        swipeRefreshLayout.setRefreshing(false);
                        LoadingUtil.dismiss();
                    }
                });
    }

    private void vote(final int position)
    {
        // loadOrders builds its URL from baseUrl, but this one starts from
        // serverConfig.getServer().
        String url = serverConfig.getServer() + "/api/vote/add-vote";

        Map<String,Object> params = new HashMap<>();
        params.put("themeId", voteModel.getThemeId());
        // A one-element array holding the tapped row's id; position must not be the null header
        // row.
        params.put("topicIds", new String[]{orderList.get(position).getId()});
        params.put("topicType", 3);
        ApiClient.request(context, url, "AssetIssueOrderListActivity_add-vote", params,
                new ResponseCallback()
                {
                    @Override
                    public void onSuccess(JSONObject response)
                    {
                        LoadingUtil.dismiss();

                        Logger.debug("AssetIssueOrderListActivity", response.toString());

                        try
                        {
                            // Counts rise locally by one instead of reloading, e.g. a row at 4
                            // votes shows 5 and the total grows by one; any exception here is
                            // swallowed.
                            orderList.get(position).setVoteCount(orderList.get(position).getVoteCount() + 1);
                            adapter.notifyDataSetChanged();

                            voteModel.setTotalCount(voteModel.getTotalCount() + 1);
                            updateVoteInfo();
                        }
                        catch (Exception e)
                        {
                            e.getStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError errorObj)
                    {
                        LoadingUtil.dismiss();

                        swipeRefreshLayout.setRefreshing(false);

                        // The server message is shown only when an error body was parsed;
                        // otherwise the failure is silent.
                        if (errorObj != null)
                        {
                            DialogUtil.showAlert(context, errorObj.getMsg(), "温馨提示");
                        }
                    }
                });
    }

    private void updateVoteInfo()
    {
        if (voteModel != null && voteModel.getStartDate() > 0)
        {
            // The header row is subtracted, e.g. a header plus 5 orders gives size 6 and shows 5.
            // When vote mode came only from type 2 with no positive start date, the panel is
            // visible but these texts are not set.
            int itemCount = orderList.size() - 1;
            itemCountTv.setText(itemCount + "\n参与数");
            totalCountTv.setText(voteModel.getTotalCount() + "\n投票累计");
            hitsCountTv.setText(voteModel.getThemeHits() + "\n访问人数");
        }
    }

}
