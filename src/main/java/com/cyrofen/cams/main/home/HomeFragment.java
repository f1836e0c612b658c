/*
 * Home screen that loads a banner list and the first 20 home articles through
 * HomeFragmentViewModel's LiveData and shows them in a banner strip and a RecyclerView. Taps on
 * banner items and article rows both go through openArticle, which hands an ArticleDetailActivity
 * intent to the host's HomeFragmentListener. The zone button opens ZoneHomeActivity the same way.
 * onAttach throws if the host does not implement the listener, and onDetach clears it so that
 * later clicks do nothing.
 */
package com.cyrofen.cams.main.home;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.article.ArticleDetailActivity;
import com.cyrofen.cams.main.home.viewmodels.HomeFragmentViewModel;
import com.cyrofen.cams.main.zone.ZoneHomeActivity;
import com.cyrofen.cams.model.response.article.HomeArticleListModel;
import com.cyrofen.cams.model.response.setting.BannerModel;
import com.cyrofen.cams.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页：横幅和文章列表，点击打开文章；专题入口
 */
public class HomeFragment extends Fragment {
    private HomeFragmentListener mListener;
    private HomeFragmentViewModel viewModel;
    private LinearLayout bannerLayout;
    private TextView emptyView;
    private ArticleAdapter adapter;
    /**
     * Shared by the articles observer and ArticleAdapter, and refilled in place on every result.
     */
    private List<HomeArticleListModel.QueryBean> articles = new ArrayList<>();

    public HomeFragment() {
    }

    public static HomeFragment newInstance(String param1, String param2) {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        bannerLayout = view.findViewById(R.id.banner_layout);
        emptyView = view.findViewById(R.id.empty_tv);
        RecyclerView listView = view.findViewById(R.id.list_rv);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ArticleAdapter();
        listView.setAdapter(adapter);
        view.findViewById(R.id.zone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.openIntent(new Intent(getContext(), ZoneHomeActivity.class));
                }
            }
        });

        viewModel = ViewModelProviders.of(this).get(HomeFragmentViewModel.class);
        viewModel.getArticles().observe(this, new Observer<HomeArticleListModel>() {
            @Override
            public void onChanged(@Nullable HomeArticleListModel model) {
                // Clearing first means a null model or a null query empties the list and shows the
                // empty view.
                articles.clear();
                if (model != null && model.getQuery() != null) {
                    articles.addAll(model.getQuery());
                }
                emptyView.setVisibility(articles.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
        viewModel.getBanner().observe(this, new Observer<BannerModel>() {
            @Override
            public void onChanged(@Nullable BannerModel model) {
                showBanner(model);
            }
        });

        // Both loads use the configured server base. They run in onCreateView, not in onResume as
        // in FreeFragment, so they repeat only when the view is recreated.
        String server = MyApplication.getInstance().getServerConfig().getServer();
        Map<String, Object> params = new HashMap<>();
        params.put("page", 1);
        params.put("size", 20);
        viewModel.loadArticles(getContext(), server + "/api/article/home-list", params);
        // The banner request sends an empty parameter map.
        viewModel.loadBanner(getContext(), server + "/api/setting/banner-list", new HashMap<String, Object>());
        return view;
    }

    private void showBanner(BannerModel model) {
        // Removing the old items first keeps repeated results from stacking banner items.
        bannerLayout.removeAllViews();
        // A null model or a null list hides the strip and returns early; an empty list also ends
        // up hidden through the visibility check after the loop.
        if (model == null || model.getQuery() == null) {
            bannerLayout.setVisibility(View.GONE);
            return;
        }
        // Each click listener captures its own banner, so tapping the second item opens the second
        // banner's articleId and title.
        for (final BannerModel.QueryBean banner : model.getQuery()) {
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_home_banner, bannerLayout, false);
            ((TextView) item.findViewById(R.id.title_tv)).setText(banner.getTitle());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openArticle(banner.getArticleId(), banner.getTitle());
                }
            });
            bannerLayout.addView(item);
        }
        // With three banners the strip is visible with three items; with none it is gone.
        bannerLayout.setVisibility(model.getQuery().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openArticle(String articleId, String title) {
        Intent intent = new Intent(getContext(), ArticleDetailActivity.class);
        // The article id and title are passed as extras under the keys articleId and title.
        intent.putExtra("articleId", articleId);
        intent.putExtra("title", title);
        // mListener is null after onDetach, and then the tap does nothing.
        if (mListener != null) {
            mListener.openIntent(intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeFragmentListener) {
            mListener = (HomeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement HomeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface HomeFragmentListener {
        void openIntent(Intent intent);
    }

    private class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_article, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final HomeArticleListModel.QueryBean article = articles.get(position);
            holder.titleView.setText(article.getTitle());
            // Shows the author and two spaces before the yyyy-MM-dd date, or the date alone when
            // the author is null.
            holder.infoView.setText((article.getAuthor() == null ? "" : article.getAuthor() + "  ")
                    + DateUtil.format(article.getCreated(), "yyyy-MM-dd"));
            // The listener is set again on every bind, so a recycled row opens the article now
            // bound to it rather than an earlier one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openArticle(article.getArticleId(), article.getTitle());
                }
            });
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView infoView;

            ViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title_tv);
                infoView = itemView.findViewById(R.id.info_tv);
            }
        }
    }
}
