/*
 * Feeds image thumbnails to a grid. It uses a single large-cell layout when there is one image and
 * a ratio-sized cell otherwise. The list passed in is used directly as the data, and getCount
 * reads it rather than the ArrayAdapter's own list. The image loader and preview listener are
 * static, so setting either one affects every adapter. The loader must be set before rows are
 * drawn, since getView calls it directly. Clicks arrive at onImageItemClick from the owning grid,
 * which forwards them to the preview listener if one is set.
 */
package com.ralnedex.ninegridview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格图片显示Adapter类
 */
public class NineGridAdapter extends ArrayAdapter<String> {
    private final int mScreenWidth;
    private Context mContext;
    private List<ImageInfo> mImages;
    /**
     * Shared by all instances; NineGridView.setAdapter copies its own loader in here.
     */
    private static NineGridView.ImageLoader mImageLoader;
    private static ImagePreviewListener mImagePreview;
    private String TAG = "NineImagesAdapter";
    private float mRatio = 1.0f;

    public NineGridAdapter(Context context, List<ImageInfo> images) {
        // The base list stays empty; only the overridden getCount and getView drive the grid.
        super(context, 0, new ArrayList<String>(images.size()));
        this.mImages = images;
        mContext = context;
        this.mImages = images;
        // With four images, a null is inserted at index 2 of the caller's own list, giving five
        // slots. In the grid's three columns that lays out as two images and a blank, then two
        // images, which gives a 2x2 look.
        if (images.size() == 4) {
            images.add(2, null);
        }
        mScreenWidth = getScreenWidth(context);
    }

    /**
     * 设置内部图片比例
     *
     * @param ratio 0～1.0f
     * @return
     */
    public NineGridAdapter setRatio(float ratio) {
        this.mRatio = ratio;
        return this;
    }

    public List<ImageInfo> getImages() {
        return mImages;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageHolderView holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            if (mImages.size() == 1) {
                convertView = inflater.inflate(R.layout.layout_zgle_image_show_item_single, null);
            } else {
                convertView = inflater.inflate(R.layout.layout_zgle_image_show_item, null);
                RatioRelativeView ratioRelativeView = (RatioRelativeView) convertView;
                // Ratios of 1.0 or more are ignored, leaving the cell square.
                if (mRatio < 1.0f) {
                    ratioRelativeView.setRatio(mRatio);
                }
            }
            holder = new ImageHolderView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ImageHolderView) convertView.getTag();
        }
        // Null slots, such as the 4-image filler, are hidden with INVISIBLE so they keep their
        // space in the grid.
        if (mImages.size() > 0 && mImages.get(position) != null) {
            String imageUrl = mImages.get(position).thumbnailUrl;
            if (mImages.size() == 1) {
                // A single image is capped at half the screen width, and its height at 1.3 times
                // that: on a 1080-pixel screen, 540 by 702.
                int maxWidth = (int) (mScreenWidth / 2f);
                int maxHeight = (int) (maxWidth * 1.3f);
                holder.imageView.setMaxWidth(maxWidth);
                holder.imageView.setMaxHeight(maxHeight);
                mImageLoader.onDisplayImage(mContext, holder.imageView, imageUrl, maxWidth, maxHeight);

                // The play icon is toggled only in the single-image layout.
                if(mImages.get(position).getVideo() != null){//判断视频
                    holder.mVideoPlayIv.setVisibility(View.VISIBLE);
                }else {
                    holder.mVideoPlayIv.setVisibility(View.GONE);
                }

            } else {
                mImageLoader.onDisplayImage(mContext, holder.imageView, imageUrl);
            }
        } else {
            holder.baseView.setVisibility(View.INVISIBLE);
        }
        if (mImages.size() == 0) {
            holder.baseView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    protected void onImageItemClick(Context context, NineGridView gridView, List<ImageView> imageViews, int index, List<ImageInfo> datas) {
        if (mImagePreview != null) {
            mImagePreview.onImageItemClick(context, gridView, imageViews, index, datas);
        }
    }

    /**
     * 获取屏幕宽度
     *
     * @param context
     * @return
     */
    private static int getScreenWidth(Context context) {
        // Width of the whole default display in pixels, not of the grid.
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public NineGridAdapter setImageLoader(NineGridView.ImageLoader bitmapLoader) {
        mImageLoader = bitmapLoader;
        return this;
    }

    public NineGridAdapter setImagePreview(ImagePreviewListener listener) {
        mImagePreview = listener;
        return this;
    }

    /**
     * 图片预览监听器
     */
    public interface ImagePreviewListener {
        /**
         * 点击图后的动作，可在该方法中实现图片预览
         *
         * @param context
         * @param gridView  gridView 容器
         * @param imageViews 该组所有图片的imageView
         * @param index     点击位置
         * @param datas     该组动态所有的图片信息
         */
        void onImageItemClick(Context context, NineGridView gridView, List<ImageView> imageViews, int index, List<ImageInfo> datas);
    }

    /**
     * Stored in the view's tag, so recycled views skip the ID lookups.
     */
    public class ImageHolderView{
        private View baseView;
        private final ImageView imageView;
        private final View mVideoPlayIv;

        public ImageHolderView(View baseView) {
            this.baseView = baseView;
            imageView = baseView.findViewById(R.id.image_iv);
            mVideoPlayIv = baseView.findViewById(R.id.video_play_iv);
        }
    }

}
