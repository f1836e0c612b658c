/*
 * A grid of up to nine images that grows to show all its rows instead of scrolling itself.
 * setAdapter reads the adapter's image list and hides the grid when that list is empty. It picks
 * one column for a single image and three otherwise, then installs a click handler. On a click,
 * the handler gathers the non-null images and their ImageViews, maps the clicked slot to an index
 * within that list, and hands everything to the adapter's preview callback. The image loader is
 * static and shared, and it must be set before setAdapter, which copies it into the adapter.
 */
package com.ralnedex.ninegridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NineGridView extends GridView {
    private static final String TAG = "NineScrollGridView";
    private int columnCount;
    private int rowCount;
    private int maxImageSize = 9;//只取前9张
    public static final int MODE_FILL = 0;
    public static final int MODE_GRID = 1;
    private int mode = MODE_GRID;
    private List<ImageInfo> mImages = new ArrayList<>();
    private float mGridViewWidth = 0f;
    int child_w;
    private static ImageLoader mImageLoader;


    public NineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NineGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A huge AT_MOST height makes GridView measure every row, so all cells get laid out. The
        // value is shifted right by two because a MeasureSpec keeps its mode in the top two bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public void setAdapter(final NineGridAdapter adapter) {
        super.setAdapter(adapter);
        child_w = getWidth() / 3;
        // Copies whatever loader is set now, null included, into the adapter's shared loader.
        adapter.setImageLoader(mImageLoader);
        mImages.clear();
        mImages.addAll(adapter.getImages());
        if (mImages == null || mImages.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        int imageSize = mImages.size();
        if (maxImageSize > 0 && imageSize > maxImageSize) {
            // Beyond nine images, only the first nine are used by the click handler; the adapter
            // itself still reports them all.
            mImages = mImages.subList(0, maxImageSize);
            imageSize = mImages.size();
        }
        //设置列数
        columnCount = 3;
        if (imageSize == 1) {
            columnCount = 1;
        }

        setNumColumns(columnCount);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on the blank 4-image filler do nothing.
                if (mImages.get(position) == null) {
                    return;
                }
                List<ImageView> imageViewList = new ArrayList<ImageView>();
                List<ImageInfo> thumbnailsInfoList = new ArrayList<>();
                // Child i is taken as item i. This holds because the full-height measure lays out
                // every row, starting from the first.
                int count = getChildCount();
                int remove_size = 0;
                for (int i = 0; i < count; i++) {
                    if (mImages.get(i) == null) {
                        remove_size++;
                        continue;
                    }
                    thumbnailsInfoList.add(mImages.get(i));
                    View childView = getChildAt(i);
                    imageViewList.add(getImageView(childView));
                }
                // if 默认 4 张图的情况下的处理
                if (remove_size > 0) {
                    // Only slots after the filler shift. With four images plus the null at 2,
                    // position 3 becomes 2 and position 4 becomes 3, while 0 and 1 stay the same.
                    if (position > 1) {
                        position = position - remove_size;
                    }
                }

                adapter.onImageItemClick(getContext(), NineGridView.this, imageViewList, position, thumbnailsInfoList);
            }
        });
    }


    /**
     * A view that is not an ImageView must be a ViewGroup, or the cast fails. The first ImageView
     * found, a direct child or one inside a nested group, ends the search; other views are passed
     * over, and null is returned if none is found.
     */
    public ImageView getImageView(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        } else {
            ImageView imageView = null;
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View imageViewChild = viewGroup.getChildAt(i);
                if (imageViewChild instanceof ImageView) {
                    imageView = (ImageView) imageViewChild;
                    break;
                }
                if (imageViewChild instanceof ViewGroup) {
                    imageView = getImageView(imageViewChild);
                    if (imageView != null) {
                        break;
                    }
                }
            }
            return imageView;
        }
    }

    public static void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public interface ImageLoader {
        void onDisplayImage(Context context, ImageView imageView, String url);

        Bitmap getCacheImage(String url);

        void onDisplayImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight);
    }
}
