package com.cyrofen.cams.main.free;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.free.viewmodels.FreeListViewModel;
import com.cyrofen.cams.main.wemedia.WeMediaPostNewActivity;
import com.cyrofen.cams.model.response.free.FreeListModel;
import com.cyrofen.cams.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 随手拍：列表，写随手拍（需登录）
 */
public class FreeFragment extends Fragment {
    private static final String ARG_COLUMN_COUNT = "column-count";

    private int mColumnCount = 1;
    private FreeFragmentListener mListener;
    private FreeListViewModel viewModel;
    private TextView emptyView;
    private PostAdapter adapter;
    private List<FreeListModel.QueryBean> posts = new ArrayList<>();

    public FreeFragment() {
    }

    public static FreeFragment newInstance(int columnCount) {
        FreeFragment fragment = new FreeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free, container, false);
        emptyView = view.findViewById(R.id.empty_tv);
        RecyclerView listView = view.findViewById(R.id.list_rv);
        if (mColumnCount <= 1) {
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            listView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
        }
        adapter = new PostAdapter();
        listView.setAdapter(adapter);

        view.findViewById(R.id.post_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), WeMediaPostNewActivity.class);
                // 写随手拍需要登录
                intent.putExtra("role", "level_10");
                if (mListener != null) {
                    mListener.openIntent(intent);
                }
            }
        });

        viewModel = ViewModelProviders.of(this).get(FreeListViewModel.class);
        viewModel.getListResult().observe(this, new Observer<FreeListModel>() {
            @Override
            public void onChanged(@Nullable FreeListModel model) {
                posts.clear();
                if (model != null && model.getQuery() != null) {
                    posts.addAll(model.getQuery());
                }
                emptyView.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从写随手拍返回时显示新发的内容
        Map<String, Object> params = new HashMap<>();
        params.put("page", 1);
        params.put("size", 20);
        viewModel.loadList(getContext(), MyApplication.getInstance().getServerConfig().getServer() + "/api/we-media/media-list", params);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FreeFragmentListener) {
            mListener = (FreeFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FreeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface FreeFragmentListener {
        void openIntent(Intent intent);
    }

    private class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_free_post, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            FreeListModel.QueryBean post = posts.get(position);
            holder.nameView.setText(post.getNickName());
            holder.contentView.setText(post.getContents());
            holder.infoView.setText(DateUtil.format(post.getCreated(), "yyyy-MM-dd HH:mm")
                    + (post.getAddress() == null ? "" : "  " + post.getAddress()));
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView contentView;
            TextView infoView;

            ViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.name_tv);
                contentView = itemView.findViewById(R.id.content_tv);
                infoView = itemView.findViewById(R.id.info_tv);
            }
        }
    }
}
