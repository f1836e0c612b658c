/*
 * A full-screen image viewer popup built on ImageViewerPopupView, with a page indicator under the
 * images and a long-press menu that saves the current image to the gallery. showImageList and
 * showImage both route into configure, which hands the URL list, an ImageViewerListener and an
 * ImageViewerLoader to the superclass. When the overridden a() runs, the indicator is built from
 * h_4 and the long-press listener is attached to the children of f. After that, each callback to
 * ImageViewerListener with a new position re-attaches that listener and recolours the indicator.
 * Saving runs on a worker thread and reports back through handler, so the loading dialog and
 * bottom sheet are closed on the thread that built the view.
 */
package com.cyrofen.cams.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyrofen.cams.R;
import com.cyrofen.cams.util.DensityUtils;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.MediaUtil;
import com.cyrofen.cams.util.ToastUtils;
import com.lxj.xpopup.c.g;
import com.lxj.xpopup.c.i;
import com.lxj.xpopup.core.ImageViewerPopupView;
import com.ralnedex.ninegridview.ImageInfo;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class XPopupImageViewerEx extends ImageViewerPopupView {
    private final String tag = "XPopupImageViewerEx";

    private TextView   pageCountView;
    private TextView[] indicatorViews;

    private Context                   context;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Shared by every child of f, so re-attaching it on each position change creates no new
     * objects. Returning true marks the long press as consumed after the menu opens.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            showMenu();
            return true;
        }
    };

    public XPopupImageViewerEx(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Opens at the thumbnail for position, falling back to the first one when position is past the
     * end of list. list must hold at least one view or get(0) throws. Passing list on lets
     * ImageViewerListener look up the thumbnail for each later position.
     */
    public XPopupImageViewerEx showImageList(List<ImageView> list, int position, List<Object> urls) {
        ImageView srcView = list.get(0);
        if (position < list.size()) {
            srcView = list.get(position);
        }

        return configure(
                srcView, position,
                urls,
                false, false,
                -1, -1, -1,
                true,
                new ImageViewerListener(list, urls, null),
                new ImageViewerLoader(getContext())
        );
    }

    /**
     * Like showImageList but with one fixed source view. No thumbnail list is given, so later
     * positions only reach srcViewUpdateListener, which may be null.
     */
    public XPopupImageViewerEx showImage(ImageView srcView, int pos, List<Object> urls, g srcViewUpdateListener) {
        return configure(
                srcView, pos,
                urls,
                false, false,
                -1, -1, -1,
                true,
                new ImageViewerListener(null, urls, srcViewUpdateListener),
                new ImageViewerLoader(getContext())
        );
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.custom_popup_image_viewer;
    }

    /**
     * Each argument goes to one of the superclass's chained setters in parameter order, and the
     * same instance is returned so callers can keep chaining. Both show methods pass false, false,
     * -1, -1, -1 and true here.
     */
    public XPopupImageViewerEx configure(ImageView srcView, int pos, List<Object> urls,
                                         boolean showSaveBtn, boolean isSingleFling,
                                         int savePromptId,
                                         int srcHideCount,
                                         int bgColor,
                                         boolean isShareTransition,
                                         g srcViewUpdateListener,
                                         i customImageLoader) {
        a(srcView, pos)
                .a(urls)
                .e(showSaveBtn)
                .c(isSingleFling)
                .a(savePromptId)
                .c(srcHideCount)
                .b(bgColor)
                .d(isShareTransition)
                .a(srcViewUpdateListener)
                .a(customImageLoader);
        return this;
    }

    @Override
    protected void a() {
        // The superclass step runs first. Then d is hidden and x_2 cleared before the indicator is
        // built from the list that configure supplied.
        super.a();

        d.setVisibility(View.GONE);
        x_2 = false;

        initIndicator();

        // Waits for f to be laid out before reading its children, the pages kept around p (a
        // child's index is not its page position). The listener removes itself first, so the
        // long-press listener is attached only once.
        f.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                XPopupImageViewerEx.this.f.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                for (int i = 0; i < XPopupImageViewerEx.this.f.getChildCount(); i++) {
                    XPopupImageViewerEx.this.f.getChildAt(i).setOnLongClickListener(longClickListener);
                }
            }
        });
    }

    @Override
    protected void b() {
        super.b();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event of a press is swallowed by returning true. Key repeats and
        // every other key fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initIndicator() {
        // Builds nothing for zero or one image. Up to nine images get one bullet TextView each,
        // and more get a single counter TextView.
        int indicatorNums = h_4.size();
        if (indicatorNums > 1) {
            LinearLayout indicatorLayout = findViewById(R.id.indicator_layout);
            // Clears views from any earlier run so indicators are not stacked twice.
            indicatorLayout.removeAllViews();

            // 最多支持9张图片分页显示，超过以数值显示
            if (indicatorNums <= 9) {
                indicatorViews = new TextView[indicatorNums];

                for (int i = 0; i < indicatorNums; i++) {
                    indicatorViews[i] = new TextView(context);
                    // The two-argument fromHtml exists only from API 24, so older devices use the
                    // one-argument form. &#8226; renders a bullet.
                    Spanned sp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                 ? Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY)
                                 : Html.fromHtml("&#8226;");
                    indicatorViews[i].setText(sp);
                    // The one-argument setTextSize takes scaled pixels, so each bullet is 35sp.
                    indicatorViews[i].setTextSize(35);
                    indicatorLayout.addView(indicatorViews[i]);
                }
            } else {
                pageCountView = new TextView(context);
                pageCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // A near-zero blur with a one-pixel offset gives the counter a hard drop shadow in
                // the background colour.
                pageCountView.setShadowLayer(0.01f, 1, 1, getResources().getColor(R.color.background));
                indicatorLayout.addView(pageCountView);
            }

            // Colours the indicator for the opening index right away instead of waiting for the
            // first position callback.
            updateIndicator();
        }
    }

    private void updateIndicator() {
        // Branches on the same size test as initIndicator, so the bullets are used for nine or
        // fewer images and the counter otherwise.
        if (h_4.size() <= 9) {
            // 更新分页选中状态
            for (int i = 0; i < indicatorViews.length; i++) {
                // Only the bullet whose index equals p gets the primary colour. All others are
                // reset to white, which clears the previous selection.
                if (i == p) {
                    indicatorViews[i].setTextColor(getResources().getColor(R.color.primary));
                } else {
                    indicatorViews[i].setTextColor(getResources().getColor(R.color.white));
                }
            }
        } else {
            if (pageCountView != null) {
                int pagepos;
                // When z is set, p is reduced modulo the list size before display. With 12 images
                // and p = 25, 25 % 12 = 1, shown as page 2.
                if (z) {
                    pagepos = p % h_4.size();
                } else {
                    pagepos = p;
                }
                // Converts the zero-based index to the one-based page number that is displayed.
                pagepos += 1;

                String pageStr = pagepos + "";
                String                 totalStr     = h_4.size() + "";
                String                 infoStr      = pageStr + " / " + totalStr;
                SpannableStringBuilder builder      = new SpannableStringBuilder(infoStr);
                ForegroundColorSpan    pageSpan     = new ForegroundColorSpan(getResources().getColor(R.color.white));
                ForegroundColorSpan    slashSpan    = new ForegroundColorSpan(getResources().getColor(R.color.background));
                ForegroundColorSpan    totalSpan    = new ForegroundColorSpan(getResources().getColor(R.color.white));
                //设置所有的颜色
                builder.setSpan(pageSpan, 0, pageStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Offsets follow the fixed layout page, space, slash, space, total. For "3 / 12"
                // pageStr has length 1, so white covers [0,1), the background colour covers [2,3),
                // which is just the slash, and white covers [4,6) for "12".
                builder.setSpan(slashSpan, pageStr.length() + 1, pageStr.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(totalSpan, pageStr.length() + 3, infoStr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                pageCountView.setText(builder);
            }
        }
    }

    private void showMenu() {
        // The bottom sheet is built on the first long press and reused afterwards, so the save
        // button and its listeners are set up once.
        if (bottomSheetDialog == null) {
            bottomSheetDialog = new BottomSheetDialog(context);

            View contentView = LayoutInflater.from(context).inflate(R.layout.content_common_bottom_sheet_dialog, null);
            LinearLayout menuLayout = contentView.findViewById(R.id.menu_layout);
            menuLayout.removeAllViews();

            Button saveBtn = new Button(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 56));
            saveBtn.setLayoutParams(params);
            saveBtn.setText("保存当前图片");
            saveBtn.setBackgroundResource(R.drawable.shape_bottom_menu_first_bg);
            menuLayout.addView(saveBtn);

            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading dialog is shown on the UI thread before the worker starts, and
                    // onImageSaved closes it.
                    LoadingUtil.show(context, "");
                    // A worker thread is needed because saveImage blocks on Glide's download
                    // future, which Glide refuses to wait on from the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // p is read when the worker runs, so the image saved is the one
                                // showing at that moment.
                                final String url = getImageUrl(p);
                                final boolean saved = saveImage(url);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onImageSaved(saved);
                                    }
                                });
                            } catch (Exception e) {
                                // A failed cast or download still ends in onImageSaved(false), so
                                // the loading dialog is closed on failure as well.
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onImageSaved(false);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });

            bottomSheetDialog.setContentView(contentView);
            // The support design library's sheet container is made transparent so only the
            // inflated layout's own background shows.
            bottomSheetDialog.getWindow()
                    .findViewById(R.id.design_bottom_sheet)
                    .setBackgroundResource(android.R.color.transparent);

            bottomSheetDialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheetDialog.dismiss();
                }
            });
        }

        bottomSheetDialog.show();
    }

    /**
     * Request code handed to requestPermissions. The grant result reaches the activity's
     * onRequestPermissionsResult with this code.
     */
    private static int permissionRequestCode = 1;

    /**
     * Returns whether the image was handed to the gallery.
     */
    public boolean saveImage(String url) {
        // Runs on the calling thread and blocks while a network image downloads. Without the
        // storage permission it asks for it and returns false, so the user must tap save again
        // after granting.
        if (!checkStoragePermission()) {
            return false;
        }

        // The name is "Z_", a fourteen-digit timestamp to the second, and ".jpg".
        String filename = "Z_" + DateUtil.format(System.currentTimeMillis(), "yyyyMMddHHmmss") + ".jpg";
        if (isNetworkUrl(url)) {
            String newUrl = MediaUtil.getImageUrl(url, 0, true);
            try {
                File imgFile = Glide
                        .with(context)
                        .load(newUrl)
                        .downloadOnly(2048, 2048)
                        .get();
                MediaUtil.saveFileToAlbum(context, imgFile, filename);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            } catch (ExecutionException e) {
                e.printStackTrace();
                return false;
            }

        } else {
            // Any string that is not a network URL, such as a content or file URI, is parsed and
            // handed to the album as is.
            Uri imageUri = Uri.parse(url);
            MediaUtil.saveUriToAlbum(context, imageUri);
        }
        return true;
    }

    private boolean isNetworkUrl(String url) {
        // Matches any string beginning with "http", so both http and https addresses take the
        // download branch.
        return url.indexOf("http") == 0;
    }

    private String getImageUrl(int position) {
        // A null entry yields an empty string. Each non-null entry in h_4 must be an ImageInfo, or
        // the cast throws and the save thread catches it.
        ImageInfo info = (ImageInfo) h_4.get(position);
        if (info == null) {
            return "";
        }

        return info.bigImageUrl;
    }

    private boolean checkStoragePermission() {
        // Asks only when the permission is missing and never waits for the answer. context must be
        // an Activity for the cast to succeed.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs this view, and onImageSaved runs
     * on that thread. The toast is shown only when the image was saved.
     */
    private Handler handler = new Handler();

    private void onImageSaved(boolean saved) {
        // Called through handler on both success and failure. It closes the loading dialog first,
        // then the bottom sheet if one was built.
        LoadingUtil.dismiss();
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();

            if (saved) {
                ToastUtils.show(context, "已保存到相册");
            }
        }
    }

    /**
     * description：图片切换监听，更新原图视图、长按事件和指示器
     */
    public class ImageViewerListener implements g {
        /**
         * May be null, as from showImage, in which case no source view lookup happens.
         */
        private List<ImageView> thumbnails;
        private List<Object>    urls;
        /**
         * Optional caller callback, run after the source view update. May be null.
         */
        private g                   listener;

        public ImageViewerListener(List<ImageView> thumbnails, List<Object> urls, g listener) {
            this.thumbnails = thumbnails;
            this.urls = urls;
            this.listener = listener;
        }

        /**
         * Order matters here. The thumbnail for position goes to popupView.a first when one
         * exists, then the caller's listener runs. The long-press listener is then set on f's
         * current children, so children added since a() respond too, and finally updateIndicator
         * reads p.
         */
        @Override
        public void a(ImageViewerPopupView popupView, int position) {
            // 更新srcView
            if (thumbnails != null && position < thumbnails.size()) {
                ImageView srcView = thumbnails.get(position);
                popupView.a(srcView);
            }

            if (listener != null) {
                listener.a(popupView, position);
            }

            // 更新长按事件 listener
            for (int i = 0; i < XPopupImageViewerEx.this.f.getChildCount(); i++) {
                XPopupImageViewerEx.this.f.getChildAt(i).setOnLongClickListener(longClickListener);
            }

            // 更新指示器
            updateIndicator();
        }
    }
}
