/*
 * Shows picked media as a RecyclerView backed by the caller's own Uri list, and appends one add
 * slot while the list holds fewer than maxCount entries. Every row uses the same layout, and
 * binding switches the add, delete and play views according to position. Taps go out through
 * OnItemClickListener: a thumbnail reports show or delete, and the add slot reports add, first
 * asking for image or video when mimeType is 3. The caller changes the list and must notify the
 * adapter itself.
 */
package com.cyrofen.cams.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyrofen.cams.R;

import java.util.ArrayList;

/**
 * 发布页的图片（或视频封面）列表，未满时末尾是添加按钮。
 * mimeType：1 图片，2 视频，3 图片或视频（点添加时先选类型）
 */
public class AddImageAdapter extends RecyclerView.Adapter<AddImageAdapter.ViewHolder> {
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_ADD = 2;

    /**
     * Held by reference: size and content are read live on every count and bind, so all changes to
     * it belong to the caller.
     */
    private final ArrayList<Uri> images;
    private int maxCount = 9;
    private int mimeType = 3;
    /**
     * May be null; every click path checks for that and then does nothing.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onDeleteImage(int index);

        void onShowImage(View view, int position);

        void onAddImage(int mimeTypes);
    }

    public AddImageAdapter(ArrayList<Uri> images) {
        this.images = images;
    }

    public AddImageAdapter setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public AddImageAdapter setMimeType(int mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /**
     * 发布页链式设置；列表用不到它（缩略图位置由发布页自己的 layoutManager 求得）
     */
    public AddImageAdapter setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        return this;
    }

    /**
     * 发布页链式设置；列表用不到它
     */
    public AddImageAdapter setPage(int page) {
        return this;
    }

    public void setOnListListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // With maxCount 9, three images give four rows, the last one being the add slot. Nine
        // images give nine rows and no add slot.
        return images.size() < maxCount ? images.size() + 1 : images.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the image count is the add slot, which only ever exists as the
        // final row.
        return position < images.size() ? TYPE_IMAGE : TYPE_ADD;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holders are recycled between the two roles, so each branch must set every overlay's
        // visibility and the click listener again.
        if (getItemViewType(position) == TYPE_ADD) {
            // Clears a thumbnail left over from an earlier image bind of this holder.
            holder.imageView.setImageDrawable(null);
            holder.addView.setVisibility(View.VISIBLE);
            holder.deleteView.setVisibility(View.GONE);
            holder.playView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseMediaType(v);
                }
            });
            return;
        }
        holder.addView.setVisibility(View.GONE);
        holder.deleteView.setVisibility(View.VISIBLE);
        // The play badge follows the adapter-wide mimeType, not each Uri, so it appears on every
        // thumbnail exactly when the adapter is set to 2.
        holder.playView.setVisibility(mimeType == 2 ? View.VISIBLE : View.GONE);
        Glide.with(holder.imageView.getContext()).load(images.get(position)).centerCrop().into(holder.imageView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time because deletions can shift rows without
                    // rebinding this holder, which would leave the bound position stale.
                    listener.onShowImage(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteImage(holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * 图片或视频都可以时先让用户选择类型
     */
    private void chooseMediaType(View view) {
        if (listener == null) {
            return;
        }
        // For 1 or 2 the type is already fixed, so it goes straight to the listener.
        if (mimeType != 3) {
            listener.onAddImage(mimeType);
            return;
        }
        new AlertDialog.Builder(view.getContext())
                .setItems(new String[]{"图片", "视频"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first row maps to 1 (image) and the second to 2 (video), matching
                        // the mimeType codes.
                        listener.onAddImage(which == 0 ? 1 : 2);
                    }
                })
                .show();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final View addView;
        final View deleteView;
        final View playView;

        ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image_iv);
            addView = view.findViewById(R.id.add_tv);
            deleteView = view.findViewById(R.id.delete_btn);
            playView = view.findViewById(R.id.video_play_tv);
        }
    }
}
