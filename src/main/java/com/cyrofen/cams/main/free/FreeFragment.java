/*
 * Lists posts from FreeListViewModel in a linear or grid RecyclerView and opens either the post
 * editor or a full-screen photo viewer. All navigation goes through the host's
 * FreeFragmentListener.openIntent, and onAttach throws if the host does not implement it.
 * onCreateView builds the views and subscribes to the view model's LiveData. onResume then
 * requests page 1 with 20 items, and each result refills the shared posts list and notifies the
 * adapter. Image taps go from each row's NineGridAdapter to imagePreview, which packs the image
 * URLs and on-screen positions into an intent for PhotoViewActivity.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.main.common.PhotoViewActivity;
import com.cyrofen.cams.main.free.viewmodels.FreeListViewModel;
import com.cyrofen.cams.main.wemedia.WeMediaPostNewActivity;
import com.cyrofen.cams.model.response.free.FreeListModel;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.MediaUtil;
import com.ralnedex.ninegridview.ImageInfo;
import com.ralnedex.ninegridview.NineGridAdapter;
import com.ralnedex.ninegridview.NineGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 随手拍：列表（点图片查看大图），写随手拍（需登录）
 */
public class FreeFragment extends Fragment {
    /**
     * Bundle key that newInstance writes and onCreate reads.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Stays 1 when no arguments are set. A value of 1 or less gives a linear list, while 3, for
     * example, gives a three-column grid.
     */
    private int mColumnCount = 1;
    private FreeFragmentListener mListener;
    private FreeListViewModel viewModel;
    private TextView emptyView;
    private PostAdapter adapter;
    /**
     * Backing list shared by the observer and PostAdapter; it is cleared and refilled in place, so
     * the adapter always reads this same instance.
     */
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
                // mListener is null after onDetach, and then the click does nothing.
                if (mListener != null) {
                    mListener.openIntent(intent);
                }
            }
        });

        // Passing this scopes the view model to the fragment, and the observer below is tied to
        // the fragment's lifecycle.
        viewModel = ViewModelProviders.of(this).get(FreeListViewModel.class);
        viewModel.getListResult().observe(this, new Observer<FreeListModel>() {
            @Override
            public void onChanged(@Nullable FreeListModel model) {
                // Clearing before the null checks means a null model or a null query list also
                // removes the old rows and shows the empty view.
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
        // This runs on every resume, including the first one after onCreateView, so coming back to
        // this screen reloads page 1 from the configured server base plus the media-list path.
        viewModel.loadList(getContext(), MyApplication.getInstance().getServerConfig().getServer() + "/api/we-media/media-list", params);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The throw ensures mListener is set for the whole span between onAttach and onDetach.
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

    /**
     * 点图片：查看大图，从缩略图的位置展开
     */
    private NineGridAdapter.ImagePreviewListener imagePreview = new NineGridAdapter.ImagePreviewListener() {
        @Override
        public void onImageItemClick(Context context, NineGridView gridView, List<ImageView> imageViews, int index, List<ImageInfo> datas) {
            ArrayList<String> uris = new ArrayList<>();
            ArrayList<Integer> xs = new ArrayList<>();
            ArrayList<Integer> ys = new ArrayList<>();
            // Builds parallel lists indexed like datas, so uris[i], xs[i] and ys[i] all describe
            // image i. imageViews needs an entry for every item in datas.
            for (int i = 0; i < datas.size(); i++) {
                uris.add(datas.get(i).bigImageUrl);
                int[] location = new int[2];
                // Stores the screen coordinates of each thumbnail's top-left corner. For example,
                // a thumbnail at x=40, y=600 adds 40 to xs and 600 to ys.
                imageViews.get(i).getLocationOnScreen(location);
                xs.add(location[0]);
                ys.add(location[1]);
            }
            Intent intent = new Intent(context, PhotoViewActivity.class);
            // Only the tapped thumbnail's size is sent; index tells the viewer which entry of
            // uris, xs and ys it belongs to.
            intent.putExtra("height", imageViews.get(index).getHeight());
            intent.putExtra("width", imageViews.get(index).getWidth());
            intent.putExtra("index", index);
            intent.putStringArrayListExtra("uris", uris);
            intent.putIntegerArrayListExtra("xs", xs);
            intent.putIntegerArrayListExtra("ys", ys);
            if (mListener != null) {
                mListener.openIntent(intent);
                // Passing 0, 0 turns off the default window animation for this activity switch.
                getActivity().overridePendingTransition(0, 0);
            }
        }
    };

    /**
     * Binds posts to rows; every bind builds a new NineGridAdapter from the post's comma-separated
     * imageUrls.
     */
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
            // The time is shown as yyyy-MM-dd HH:mm, followed by two spaces and the address only
            // when the address is non-null.
            holder.infoView.setText(DateUtil.format(post.getCreated(), "yyyy-MM-dd HH:mm")
                    + (post.getAddress() == null ? "" : "  " + post.getAddress()));
            List<ImageInfo> images = new ArrayList<>();
            if (post.getImageUrls() != null) {
                // Splitting "a.jpg,,b.jpg" gives an empty middle entry, which the length check
                // drops, leaving two images; split itself drops any trailing empty entries.
                for (String url : post.getImageUrls().split(",")) {
                    if (url.length() > 0) {
                        ImageInfo image = new ImageInfo();
                        // The grid shows a thumbnail URL built by MediaUtil with 320 and true,
                        // while the original URL is kept for the full-size viewer.
                        image.thumbnailUrl = MediaUtil.getImageUrl(url, 320, true);
                        image.bigImageUrl = url;
                        images.add(image);
                    }
                }
            }
            // A fresh adapter on every bind means a recycled row never keeps a previous post's
            // images; a post with no imageUrls gets an empty list.
            holder.imageGrid.setAdapter(new NineGridAdapter(getContext(), images).setImagePreview(imagePreview));
        }

        @Override
        public int getItemCount() {
            return posts.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView contentView;
            TextView infoView;
            NineGridView imageGrid;

            ViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.name_tv);
                contentView = itemView.findViewById(R.id.content_tv);
                infoView = itemView.findViewById(R.id.info_tv);
                imageGrid = itemView.findViewById(R.id.image_grid);
            }
        }
    }
}
