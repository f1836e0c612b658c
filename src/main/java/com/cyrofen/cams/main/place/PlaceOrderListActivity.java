/*
 * Shows a paged list of place orders, optionally limited to one place given in the starting
 * intent, with pull-to-refresh, per-row delete and edit, and a button to add an order. onCreate
 * builds the views and listeners, then calls loadOrders, which sends the page number and the
 * optional placeId. On success it replaces the list for page 1 or appends for any other page, then
 * sets the adapter's footer state. Deletes pass through a confirm dialog to deleteOrder, which
 * removes the row only after the request succeeds. Add and edit open PlaceOrderPostActivity under
 * request code 101, and a successful return reloads page 1.
 */
package com.cyrofen.cams.main.place;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.PlaceOrderPostActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.ViewModel.PlaceOrderHomeViewModel;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.extended.FloatingDraftButton;
import com.cyrofen.cams.extended.ItemSpacingDecoration;
import com.cyrofen.cams.main.account.LoginActivity;
import com.cyrofen.cams.model.LoadingFooter;
import com.cyrofen.cams.model.response.ResponseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceOrderListActivity extends BaseActivity implements View.OnClickListener {

    private Context context;

    /**
     * Both come from the starting intent and may be null: a null placeId leaves the filter out of
     * the request, and a null placeName gives the general toolbar title.
     */
    private String placeId;
    private String placeName;

    private FloatingDraftButton addButton;

    private PlaceOrderAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Shared with the adapter, which was built over this same list, so the code changes it in
     * place and then notifies the adapter instead of replacing it.
     */
    private List<PlaceOrderHomeViewModel.PlaceOrderBean.QueryBean> orders;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * 1 means replace the list, and any other value appends. It starts at 0, so the load from
     * onCreate takes the append path and shows the footer's loading state.
     */
    private int pageNumber;
    private boolean reachedEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_place_order_home);
        context = this;

        Intent intent = getIntent();
        placeId = intent.getStringExtra("placeId");
        placeName = intent.getStringExtra("placeName");

        initViews();
        initListeners();

        loadOrders();
        // The request completes in a callback, and both callbacks dismiss this indicator.
        LoadingUtil.show(context, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code used by both add and edit. A successful return reloads from page
        // 1, which replaces the list.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            pageNumber = 1;
            loadOrders();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The place name, when passed in, prefixes the title; otherwise a general title is used.
        if (placeName != null) {
            toolbar.setTitle(placeName + "预约记录");
        } else {
            toolbar.setTitle("我的预约记录");
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);

        // list
        recyclerView = findViewById(R.id.list_rv);

        // A single-column grid lays the rows out like a vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
        orders = new ArrayList<>();
        adapter = new PlaceOrderAdapter(orders);

        recyclerView.addItemDecoration(new ItemSpacingDecoration(8));
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        // add button
        addButton = findViewById(R.id.add_fab);
    }

    private void initListeners() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull resets to page 1, so the refresh replaces the whole list.
                pageNumber = 1;
                loadOrders();
            }
        });

        addButton.setOnClickListener(this);

        adapter.setOrderActionListener(new PlaceOrderAdapter.OrderActionListener() {
            @Override
            public void onItemClick(PlaceOrderHomeViewModel.PlaceOrderBean.QueryBean order) {
            }

            @Override
            public void onDelete(final int position) {
                // The delete runs only if the user confirms; the other button just dismisses the
                // dialog. The position is the one the adapter reported when the row was tapped.
                DialogUtil.showConfirm(context, "确定要删除吗？不可恢复哦！", "温馨提示",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteOrder(position);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            @Override
            public void onEdit(int position) {
                Intent editIntent = new Intent(PlaceOrderListActivity.this.context, PlaceOrderPostActivity.class);
                // The adapter position indexes orders directly, since the adapter was built over
                // this list.
                editIntent.putExtra("orderId", orders.get(position).getId());
                editIntent.putExtra("placeId", placeId);
                startActivityForResult(editIntent, 101);
            }
        });
    }

    private void loadOrders() {
        // Page 1 clears the end flag and shows the pull-to-refresh spinner. Any other page shows
        // the loading footer instead, guarded in case the adapter or its footer does not exist
        // yet.
        if (pageNumber == 1) {
            reachedEnd = false;
            swipeRefreshLayout.setRefreshing(true);
        } else {
            if (adapter != null && adapter.loadingFooter != null) {
                adapter.loadingFooter.setState(LoadingFooter.FooterState.Loading);
            }
        }

        String tag = "PlaceOrderHomeActivity_place-order-list";
        String url = baseUrl + "/api/user/place-order-list";

        Map<String, Object> params = new HashMap<>();
        // The page number is sent as it is; placeId is added only when present, otherwise the
        // parameter is left out.
        params.put("page", pageNumber);
        if (placeId != null) {
            params.put("placeId", placeId);
        }

        ApiClient.request(context, url, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        swipeRefreshLayout.setRefreshing(false);
                        LoadingUtil.dismiss();
                        try {
                            PlaceOrderHomeViewModel.PlaceOrderBean data = JsonUtil.fromJson(response.getString("data"), PlaceOrderHomeViewModel.PlaceOrderBean.class);
                            // Taken before the merge, so it counts only this response's rows and
                            // drives the end and empty checks below.
                            int thisPageSize = data.getQuery().size();
                            // Page 1 replaces the list, also when it comes back empty.
                            if (pageNumber == 1) {
                                orders.clear();
                                orders.addAll(data.getQuery());
                            } else {
                                orders.addAll(data.getQuery());
                            }
                            adapter.notifyDataSetChanged();
                            // The footer is reset to Normal first and overridden below only when
                            // this page came back empty.
                            adapter.loadingFooter.setState(LoadingFooter.FooterState.Normal);

                            // For example, page 3 with no rows marks the end. Page 1 with no rows,
                            // after the clear, leaves the list empty and shows the Empty footer.
                            // With pageNumber 0 nothing was cleared, so the empty branch fires
                            // only if the list held no rows before.
                            if (thisPageSize == 0) {
                                if (pageNumber > 1) {
                                    // 分页，reach the end
                                    adapter.loadingFooter.setState(LoadingFooter.FooterState.TheEnd);
                                    reachedEnd = true;
                                } else {
                                    // 只有1页，empty
                                    if (orders.size() == 0) {
                                        // Simulates a tap on the add button, so an empty first
                                        // load goes straight to the add screen, or to login when
                                        // no user is signed in.
                                        findViewById(R.id.add_fab).performClick();
                                        adapter.loadingFooter.setState(LoadingFooter.FooterState.Empty);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {
                        // Only the spinners stop; the list and the footer are left as they were.
                        swipeRefreshLayout.setRefreshing(false);
                        LoadingUtil.dismiss();
                    }
                }
        );
    }

    private void deleteOrder(final int position) {
        // Read before the request is sent, so the id comes from the row at this position when the
        // user confirmed.
        String orderId = orders.get(position).getId();
        String tag = "PlaceOrderHomeActivity_delete-place-order";
        String url = baseUrl + "/api/user/delete-place-order";

        Map<String, Object> params = new HashMap<>();
        params.put("id", orderId);

        ApiClient.request(context, url, tag, params,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The row is removed only once the delete request succeeds.
                        orders.remove(position);
                        adapter.notifyItemRemoved(position);
                        // Rebinds every row from position onward so their stored positions shift
                        // down. For example, removing position 2 from 5 rows leaves size 4, so the
                        // 2 rows from 2 on are rebound.
                        adapter.notifyItemRangeChanged(position, orders.size() - position);
                    }

                    @Override
                    public void onError(VolleyError error, ResponseError responseError) {
                        // The row stays, and the user is told why.
                        DialogUtil.showAlert(context, responseError != null ? responseError.getMsg() : "删除失败，请再试一次", "温馨提示");
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow closes the screen; the call still falls through to super.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_fab) {
            // Adding needs a signed-in user. Without one, the login screen opens under request
            // code 1001 instead of the add screen.
            if (currentUser == null) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("QUESID", 41);
                startActivityForResult(intent, 1001);
            } else {
                Intent addIntent = new Intent(this.context, PlaceOrderPostActivity.class);
                addIntent.putExtra("placeId", placeId);
                addIntent.putExtra("placeName", placeName);
                // Uses the same request code 101 as edit, so onActivityResult reloads page 1 after
                // either.
                startActivityForResult(addIntent, 101);
            }
        }
    }
}
