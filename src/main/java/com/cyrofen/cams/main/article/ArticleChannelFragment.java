/*
 * Shows one channel's articles as a paged list. onCreate resets paging state and subscribes
 * listObserver to the view model's list LiveData, onCreateView builds the RecyclerView and asks
 * for page 1, and the scroll listener asks for page + 1 once the last row is visible. loadPage
 * records the requested page and sets loading before calling the view model. listObserver later
 * clears loading, replaces the list for page 1 or appends to it, and decides from the reply size
 * whether more pages exist. The adapter reads the shared articles list directly, so rows change
 * only when the observer notifies it.
 */
package com.cyrofen.cams.main.article;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.article.viewmodels.ArticleListViewModel;
import com.cyrofen.cams.model.response.article.ArticleListModel;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.LoadingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个栏目的文章列表：滑到底部时加载下一页，点击文章打开文章详情
 */
public class ArticleChannelFragment extends Fragment {

    /**
     * Sent as the size parameter. A reply with fewer items than this ends paging: 10 items keep
     * hasMore true, 7 set it false.
     */
    private static final int PAGE_SIZE = 10;

    private String channelId;
    private ArticleListViewModel viewModel;
    private List<ArticleListModel.QueryBean> articles = new ArrayList<>();
    private ArticleAdapter adapter;
    private LinearLayoutManager layoutManager;

    // 已加载到的页（从 1 开始）
    private int page;
    /**
     * The page asked for by the latest loadPage. The observer copies it into page only when a
     * non-null result arrives, so after an empty callback page is unchanged and the next scroll
     * asks for the same page again.
     */
    private int requestedPage;
    /**
     * Set by loadPage and cleared by every observer callback, null ones included; it keeps the
     * scroll listener from sending a second request while one is pending.
     */
    private boolean loading;
    private boolean hasMore;
    // 搜索关键字，null 为不搜索
    private String keyword;

    public static ArticleChannelFragment newInstance(String channelId, String channelName) {
        ArticleChannelFragment fragment = new ArticleChannelFragment();
        Bundle args = new Bundle();
        args.putString("channelId", channelId);
        args.putString("channelName", channelName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // channelName is not read here; ArticlePagerAdapter reads it from these same arguments for
        // the tab title.
        channelId = getArguments().getString("channelId");
        articles.clear();
        page = 0;
        loading = false;
        hasMore = true;
        viewModel = ViewModelProviders.of(this).get(ArticleListViewModel.class);
        // With the fragment as lifecycle owner, results are delivered only while it is at least
        // started, and the subscription ends when it is destroyed.
        viewModel.getListLiveData().observe(this, listObserver);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_channel, container, false);
        RecyclerView listView = view.findViewById(R.id.list_rv);
        layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);
        adapter = new ArticleAdapter();
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // 最后一条可见时加载下一页
                if (!loading && hasMore && page > 0
                        && layoutManager.findLastVisibleItemPosition() >= articles.size() - 1) {
                    // page > 0 keeps this from firing before page 1 has arrived; with 10 rows
                    // loaded, position 9 becoming visible asks for page 2.
                    loadPage(page + 1);
                }
            }
        });
        // Only the first view creation loads page 1; a recreated view keeps page and articles from
        // the fragment and shows them without a new request.
        if (page == 0 && !loading) {
            loadPage(1);
        }
        return view;
    }

    private void loadPage(int pageNumber) {
        loading = true;
        requestedPage = pageNumber;
        // The endpoint is built from the application's server config on every request, so a config
        // change applies to the next page asked for.
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/article/article-list";
        Map<String, Object> params = new HashMap<>();
        params.put("channelId", channelId);
        params.put("page", pageNumber);
        params.put("size", PAGE_SIZE);
        // With keyword null the key is left out, which lists the whole channel.
        if (keyword != null) {
            params.put("keyword", keyword);
        }
        viewModel.loadList(getContext(), url, params);
    }

    /**
     * 按标题关键字从第 1 页重新加载；keyword 为 null 时加载全部
     */
    public void search(String keyword) {
        // The keyword stays in effect for later pages, because loadPage adds it to every request;
        // asking for page 1 makes the observer replace the current list.
        this.keyword = keyword;
        loadPage(1);
    }

    private Observer<ArticleListModel> listObserver = new Observer<ArticleListModel>() {
        @Override
        public void onChanged(ArticleListModel model) {
            loading = false;
            LoadingUtil.dismiss();
            if (model == null || model.getQuery() == null) {
                return;
            }
            // Page 1 replaces the list, which is how both the first load and a new search start
            // over; any other page appends.
            if (requestedPage == 1) {
                articles.clear();
            }
            articles.addAll(model.getQuery());
            page = requestedPage;
            // Worked: with PAGE_SIZE 10, a reply of exactly 10 keeps hasMore true, so one more
            // page is requested; if that page is empty, hasMore becomes false.
            hasMore = model.getQuery().size() >= PAGE_SIZE;
            // adapter is set only in onCreateView; a result arriving earlier is kept in articles
            // and shown once the adapter exists.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private void openArticle(ArticleListModel.QueryBean article) {
        Intent intent = new Intent(getContext(), ArticleDetailActivity.class);
        // Only the article id is passed, under the key articleId.
        intent.putExtra("articleId", article.getId());
        startActivity(intent);
    }

    private class ArticleAdapter extends RecyclerView.Adapter<ArticleHolder> {

        @NonNull
        @Override
        public ArticleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ArticleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ArticleHolder holder, int position) {
            // The article is captured per bind, so a tap opens the article this row showed when it
            // was last bound.
            final ArticleListModel.QueryBean article = articles.get(position);
            holder.titleTv.setText(article.getTitle());
            String info = DateUtil.format(article.getCreated(), "yyyy-MM-dd");
            // The info line is the creation date as yyyy-MM-dd, with the author and two spaces in
            // front of it when an author is present.
            if (article.getAuthor() != null && article.getAuthor().length() > 0) {
                info = article.getAuthor() + "  " + info;
            }
            holder.infoTv.setText(info);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openArticle(article);
                }
            });
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }
    }

    private static class ArticleHolder extends RecyclerView.ViewHolder {
        TextView titleTv;
        TextView infoTv;

        ArticleHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.title_tv);
            infoTv = itemView.findViewById(R.id.info_tv);
        }
    }
}
