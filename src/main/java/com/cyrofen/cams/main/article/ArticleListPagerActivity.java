/*
 * Shows article channels as swipeable tabs, one fragment page per channel, with a toolbar search
 * that acts on the page on screen. onCreate sets the layout and calls initViews, which requests
 * the channel list from the server. Only when that request succeeds does the callback store the
 * channels and build the fragments, pager and tabs. Until then fragments is null, so the search
 * handlers must check it before use. A page-change listener keeps currentPosition in step with the
 * pager, and search calls go to the fragment at that index, cast to ArticleChannelFragment.
 */
package com.cyrofen.cams.main.article;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.ViewModel.ArticleListPagerViewModel;
import com.cyrofen.cams.util.DensityUtils;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.JsonUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.ResponseCallback;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.model.response.ResponseError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ArticleListPagerActivity extends BaseActivity implements ChannelFragmentFactory.ChannelFragmentCallback {
    /**
     * Also forms the request tag "ArticleListPagerActivity_article-list" used in loadChannels.
     */
    private static String TAG = ArticleListPagerActivity.class.getSimpleName();
    /**
     * Set at the start of initViews, which onCreate calls, and read later by the menu and request
     * code.
     */
    private Context context;

    private ArticleListPagerViewModel viewModel;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private SearchView searchView;

    /**
     * Starts empty and is replaced by the server's list once loadChannels succeeds.
     */
    private List<ArticleListPagerViewModel.ArticleChannelBean.QueryBean> channels;
    public ViewPager viewPager;
    private TabLayout tabLayout = null;
    /**
     * One fragment per channel, in the same order as channels and the tabs, so a pager position is
     * also an index into this list.
     */
    private List<Fragment> fragments;

    /**
     * Only onPageSelected changes it, so it keeps its default 0, the first page, until the user
     * changes page. For example, with three channels, swiping to the last one sets it to 2, and a
     * search then goes to fragments.get(2).
     */
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews looks up the toolbar, tabs and pager.
        setContentView(R.layout.activity_article_pager);

        // 初始化界面
        initViews();
    }

    private void initViews() {
        context = this;

        viewModel = new ArticleListPagerViewModel();

        channels = new ArrayList<>();

        // toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        // The built-in title is blanked; the layout has a separate toolbar_title view.
        toolbar.setTitle("");
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        // The up arrow reports android.R.id.home, which onOptionsItemSelected answers by finishing
        // the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 请求栏目
        loadChannels(new ChannelQueryCallback() {
            @Override
            public void onChannelsLoaded(List<ArticleListPagerViewModel.ArticleChannelBean.QueryBean> queryBeans) {
                // The local list is replaced by the list from the server before the pager is built
                // from it.
                channels = queryBeans;
                // 初始化pager和tab
                setupTabsAndPager();
                onChannelsReady();
            }
        });

    }

    private void onChannelsReady() {

    }

    /*
    * 创建页面菜单
    * */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_home_menu, menu);

        // The search item's action view is the SearchView that the listeners below are attached
        // to.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // 设置搜索view宽度
        int screenWidth = DensityUtils.getScreenWidth(context);
        Logger.debug(TAG, "屏幕宽度：" + screenWidth);
        // Caps the search box at two thirds of the screen width, using integer division. For
        // example, 1080 px gives 1080 - 360 = 720, and 1000 px gives 1000 - 333 = 667.
        int maxWidth = screenWidth - screenWidth / 3;
        searchView.setMaxWidth(maxWidth);

        // 设置搜索view事件
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Logger.debug(TAG, "onQueryTextSubmit --> " + query);
                    // A non-empty submit shows a loading dialog and reloads the current channel
                    // from page 1 with the query as keyword; the list's answer closes the dialog.
                    // An empty submit is only logged. Returning false keeps the SearchView's
                    // default handling. Without channel pages (their list failed or came back
                    // empty) there is nothing to search.
                    if (fragments == null || fragments.isEmpty()) {
                        return false;
                    }
                    if (query.length() > 0) {
                        LoadingUtil.show(context, "");
                        ((ArticleChannelFragment) fragments.get(currentPosition)).search(query);
                    } else {
                        Logger.debug(TAG, "已清空");
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Logger.debug(TAG, "onQueryTextChange --> " + newText);
                    // Cleared text reloads the current channel without a keyword.
                    if (newText.length() == 0 && fragments != null && !fragments.isEmpty()) {
                        LoadingUtil.show(context, "");
                        ((ArticleChannelFragment) fragments.get(currentPosition)).search(null);
                    }
                    return false;
                }
            });

            // Opening search marks the title view selected, and closing clears it again.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolbarTitle.setSelected(true);
                    Logger.debug(TAG, "已打开搜索");
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    toolbarTitle.setSelected(false);
                    Logger.debug(TAG, "已关闭搜索");
                    // Returning false lets the SearchView run its default collapse.
                    return false;
                }
            });

            searchView.setSubmitButtonEnabled(true);
            searchView.setQueryHint("搜索资讯");
            // The search view starts collapsed to its icon and expands when tapped.
            searchView.setIconifiedByDefault(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The item is still passed to super after finish.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    * 初始化 viewPager
    *
    * */
    private void setupTabsAndPager() {
        tabLayout = findViewById(R.id.tabLayout);

        // 栏目超过5个时可滚动tab
        if (channels.size() > 5) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        // 显示栏目栏
        tabLayout.setVisibility(View.VISIBLE);

        // pager
        viewPager = findViewById(R.id.view_pager);

        // fragments
        fragments = new ArrayList<>();
        // Builds one fragment per channel, in channel order, so each tab index matches its
        // fragment.
        for (int i = 0; i < channels.size(); i++) {
            Fragment fragment = ChannelFragmentFactory.newInstance(1, channels.get(i));
            fragments.add(fragment);
        }

        // 预加载页面数设为0
        viewPager.setOffscreenPageLimit(0);
        // The adapter is given this same fragments list, which the search handlers also index.
        viewPager.setAdapter(new ArticlePagerAdapter(getSupportFragmentManager(), fragments));
        // Links the tabs to the pager, so tapping a tab and swiping stay in sync.
        tabLayout.setupWithViewPager(viewPager);
        // Added after the adapter is set, so currentPosition follows later page changes.
        viewPager.addOnPageChangeListener(createPageChangeListener());
    }

    private ViewPager.OnPageChangeListener createPageChangeListener() {
        // Only onPageSelected changes state; the other two callbacks just log.
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {//页面滑动中监听
                Logger.debug(TAG, "onPageScrolled " + position + "|" + positionOffset + "|" + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {//滑动后的页面监听
                Logger.debug(TAG, "onPageSelected " + position);
                // The search handlers read this to pick the fragment to query.
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {//页面滑动的状态监听
                Logger.debug(TAG, "onPageScrollStateChanged " + state);
            }
        };
        return onPageChangeListener;
    }

    /*
    * 获取栏目数据
    * */
    public void loadChannels(final ChannelQueryCallback callback) {
        // Requests the channel list with no parameters.
        String url = baseUrl + "/api/article/article-channel";

        Map<String, Object> params = new HashMap<>();

        // The tag ties this request to this screen in ApiClient.
        ApiClient.request(context, url, TAG + "_" + "article-list", params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject message) {
                // Dismisses any loading dialog even though this method shows none.
                LoadingUtil.dismiss();
                Log.i(TAG, message.toString());
                try {
                    // The "data" field holds the channel JSON, which is parsed into
                    // ArticleChannelBean.
                    String channelsJson = message.getString("data");
                    ArticleListPagerViewModel.ArticleChannelBean channelBean = JsonUtil.fromJson(channelsJson, ArticleListPagerViewModel.ArticleChannelBean.class);
                    // The callback runs inside the try, so an exception thrown while building the
                    // tabs is also caught and only printed.
                    callback.onChannelsLoaded(channelBean.getQuery());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError errorMessage) {
                LoadingUtil.dismiss();
                // A dialog appears only when the server sent an error message; a bare network
                // error shows nothing.
                if (errorMessage != null) {
                    DialogUtil.showAlert(context, errorMessage.getMsg(), "温馨提示");
                }
            }
        });
    }

    /*
    * 栏目查询结果回掉接口
    * */
    public interface ChannelQueryCallback {
        /**
         * Called once, only after the channel request succeeds and its data parses.
         */
        void onChannelsLoaded(List<ArticleListPagerViewModel.ArticleChannelBean.QueryBean> queryBeans);
    }

}
