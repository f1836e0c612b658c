/*
 * A full-screen image viewer that pages through image uris passed in the intent extras and
 * animates the current page out of, and back into, its thumbnail's rectangle on screen. onCreate
 * reads the extras and builds the pager. After the first layout it measures the current page
 * against the thumbnail and stores a translation and scale, and startEnterAnimation animates from
 * those values back to identity. Each page change updates currentIndex, the dots and the thumbnail
 * target. The close button, a tap, a click and back all go through exitPreview, while a drag-exit
 * reported by DragPhotoView goes to animateExitToThumb. A long press opens a bottom sheet whose
 * save button copies the current image to the album on a background thread and reports the result
 * on the UI thread.
 */
package com.cyrofen.cams.main.common;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cyrofen.cams.Logger;
import com.cyrofen.cams.R;
import com.cyrofen.cams.util.DateUtil;
import com.cyrofen.cams.util.DensityUtils;
import com.cyrofen.cams.util.DialogUtil;
import com.cyrofen.cams.util.LoadingUtil;
import com.cyrofen.cams.util.MediaUtil;
import com.cyrofen.cams.util.ToastUtils;
import com.cyrofen.cams.extended.DragPhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class PhotoViewActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static int storagePermissionRequestCode = 1;
    private Context context;
    private View rootView;
    private LinearLayout dotsLayout;
    /**
     * One dot per image, built only when there is more than one image; it stays null for a single
     * image.
     */
    private TextView[] dots;
    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Allocated in the ImagePagerAdapter constructor and filled by position as pages are created,
     * so entries for pages not yet instantiated are null.
     */
    private DragPhotoView[] photoViews;
    public ArrayList<String> imageUrls;
    private BottomSheetDialog saveSheet;
    /**
     * Size handed to MediaUtil.getImageUrl for the first load of a remote image; 320 when the
     * extra is absent.
     */
    private int originSize;
    private int currentIndex;
    /**
     * The translation and scale fields describe the transform that maps the full page view onto
     * the thumbnail: translation is thumbnail center minus view center in screen pixels, and scale
     * is thumbnail size over view size. They are set at first layout, translation is refreshed on
     * each page change, and exitPreview overwrites the scale ratios.
     */
    private float translationY;
    private float translationX;
    private float scaleYRatio;
    private float scaleXRatio;
    private float viewWidth;
    private float viewHeight;
    private float viewCenterY;
    private float viewCenterX;
    /**
     * Screen x and y of each thumbnail's top-left corner, indexed like imageUrls. A null xs makes
     * every exit path fall back to a plain fade, and the code reads ys whenever xs is present.
     */
    private ArrayList<Integer> xs;
    private ArrayList<Integer> ys;
    int thumbCenterX;
    int thumbCenterY;
    int thumbX;
    int thumbY;
    int thumbHeight;
    int thumbWidth;
    /**
     * Keeps the enter animation to a single run.
     */
    private boolean firstLayout = true;
    /**
     * Shared by the two scale animators in exitPreview so that only the first one to cross the
     * threshold hides the photo.
     */
    private boolean exiting = false;
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Below Marshmallow the plain fullscreen flag is used; from M, setStatusBarStyle draws a
        // transparent status bar instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        rootView = View.inflate(this, R.layout.activity_photo_view, null);
        setContentView(rootView);
        // Fades the whole screen in from 0.2 to full opacity over 500 ms.
        AlphaAnimation animation = createFadeAnimation(0.2f, 1f, 500);
        rootView.setAnimation(animation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With fullscreen true the status bar is transparent, so the color argument has no
            // effect here.
            setStatusBarStyle(this, true, false, R.color.black);
        }
        Bundle bundle = getIntent().getExtras();
        currentIndex = bundle.getInt("index");
        imageUrls = bundle.getStringArrayList("uris");
        originSize = bundle.getInt("originSize", 320);
        xs = getIntent().getIntegerArrayListExtra("xs");
        ys = getIntent().getIntegerArrayListExtra("ys");
        // A single size shared by all thumbnails, defaulting to 0 when it is not supplied.
        thumbHeight = getIntent().getIntExtra("height", 0);
        thumbWidth = getIntent().getIntExtra("width", 0);
        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new ImagePagerAdapter(imageUrls);
        viewPager.setAdapter(pagerAdapter);
        // The page-change listener is added after this call, so the initial jump does not reach
        // onPageSelected; currentIndex already holds the index.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(createPageChangeListener());
        // Keeps one page on each side alive. Pages further away are removed by destroyItem, but
        // their photoViews entries remain.
        viewPager.setOffscreenPageLimit(1);
        // Runs after the pager's first layout, when the current page has a size and a screen
        // location. It removes itself first so that later layouts do not reset the transform.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (xs == null) {
                    return;
                }
                // Example: a 200x200 thumbnail at (40, 600) has its center at (140, 700). A
                // 1080x1920 view at (0, 0) has its center at (540, 960). That gives a translation
                // of (-400, -260) and scales of about 0.185 and 0.104.
                thumbX = xs.get(currentIndex);
                thumbY = ys.get(currentIndex);
                thumbCenterX = thumbX + thumbWidth / 2;
                thumbCenterY = thumbY + thumbHeight / 2;
                // Relies on the adapter having created the current page before this layout pass.
                DragPhotoView photoView = photoViews[currentIndex];
                int[] location = new int[2];
                photoView.getLocationOnScreen(location);
                viewHeight = photoView.getHeight();
                viewWidth = photoView.getWidth();
                // The int thumbnail size is divided by a float view size, so this is float
                // division and not truncated to 0.
                scaleXRatio = thumbWidth / viewWidth;
                scaleYRatio = thumbHeight / viewHeight;
                viewCenterX = (float)location[0] + viewWidth / 2;
                viewCenterY = (float)location[1] + viewHeight / 2;
                translationX = thumbCenterX - viewCenterX;
                translationY = thumbCenterY - viewCenterY;
                photoView.setTranslationX(translationX);
                photoView.setTranslationY(translationY);
                photoView.setScaleX(scaleXRatio);
                photoView.setScaleY(scaleYRatio);
                photoView.setMinScale(0);
                if (firstLayout) {
                    firstLayout = false;
                    startEnterAnimation();
                }
                Log.d("PhotoViewActivity", "addOnGlobalLayoutListener");
            }
        });
        // Dots are built only for more than one image.
        final int size = imageUrls.size();
        if (size > 1) {
            dotsLayout = findViewById(R.id.dots_layout);
            dots = new TextView[size];
            dotsLayout.removeAllViews();
            for (int i = 0; i < size; i++) {
                dots[i] = new TextView(this);
                Spanned html;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The bullet entity renders as a dot glyph; FROM_HTML_MODE_LEGACY is required
                    // from N, and the older overload is used below it.
                    html = Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY);
                } else {
                    //noinspection deprecation
                    html = Html.fromHtml("&#8226;");
                }
                dots[i].setText(html);
                dots[i].setTextSize(35);
                dotsLayout.addView(dots[i]);
                // For more than nine images the row is hidden, but the dots are still built so
                // updateDots has views to color.
                if (size > 9) {
                    dotsLayout.setVisibility(View.GONE);
                }
            }
            updateDots();
        }
        bindCloseButton();
    }
    private void bindCloseButton() {
        View closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPreview();
            }
        });
    }
    /**
     * Colors the dot at currentIndex with the primary color and all others white; it needs dots to
     * have been built.
     */
    private void updateDots() {
        for (int i = 0; i < dots.length; i++) {
            if (i == currentIndex) {
                dots[i].setTextColor(getResources().getColor(R.color.primary));
            } else {
                dots[i].setTextColor(getResources().getColor(R.color.white));
            }
        }
    }
    /**
     * Points the exit target at the new page's thumbnail while reusing the view center measured at
     * first layout. Scale ratios are left alone because all thumbnails share one size. Example:
     * with the view center at (540, 960), a 200x200 thumbnail at (300, 600) gives a translation of
     * (-140, -260).
     */
    private void updateThumbPosition() {
        if (xs == null) {
            return;
        }
        thumbX = xs.get(currentIndex);
        thumbY = ys.get(currentIndex);
        thumbCenterX = thumbX + thumbWidth / 2;
        thumbCenterY = thumbY + thumbHeight / 2;
        translationX = thumbCenterX - viewCenterX;
        translationY = thumbCenterY - viewCenterY;
    }
    /**
     * Only onPageSelected acts; it keeps currentIndex, the dots and the exit target in step with
     * the visible page.
     */
    private ViewPager.OnPageChangeListener createPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                Log.d("PhotoViewActivity","onPageSelected ------------------- > " + i);
                currentIndex = i;
                updateDots();
                updateThumbPosition();
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
    }
    /**
     * Builds pages lazily and registers each one in photoViews by position. A remote image is
     * first loaded at originSize and a local one capped at 1024x1024. setPrimaryItem then reloads
     * the current remote page once for each change of position.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private ArrayList<String> imageList;
        /**
         * Starts at -1 so the first setPrimaryItem call always counts as a change.
         */
        private int currentPosition = -1;
        public ImagePagerAdapter(ArrayList<String> imageList) {
            Log.d("PhotoViewActivity","ImagePagerAdapter ------------------- > " + imageList.toString());
            this.imageList = imageList;
            photoViews = new DragPhotoView[imageList.size()];
        }

        @Override
        public int getCount() {
            return imageList.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        /**
         * Glide callbacks write to photoViews[position] rather than to the local view, so a later
         * page created for the same position receives the image.
         */
        public View createPageView(ViewGroup container, final int position) {
            // 初始化视图
            DragPhotoView imageView = new DragPhotoView(container.getContext());
            photoViews[position] = imageView;
            String url = imageList.get(position);
            // Remote images go through MediaUtil.getImageUrl at originSize; anything else is
            // loaded as given.
            if (isRemoteUrl(url)) {
                String uri = MediaUtil.getImageUrl(url, originSize, true);
                Glide.with(context).load(uri).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        photoViews[position].setImageDrawable(resource);
                    }
                });
            } else {
                // override caps the decoded size of local images at 1024x1024.
                Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).override(1024, 1024).into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        photoViews[position].setImageDrawable(resource);
                    }
                });
            }
            // A click and a tap both exit through the shrink in exitPreview; a drag-exit instead
            // reports the view's position and size to animateExitToThumb.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitPreview();
                }
            });
            imageView.setOnTapListener(new DragPhotoView.OnTapListener() {
                @Override
                public void onTap(DragPhotoView view) {
                    exitPreview();
                }
            });
            imageView.setOnExitListener(new DragPhotoView.OnExitListener() {
                @Override
                public void onExit(DragPhotoView view, float x, float y, float w, float h) {

                    animateExitToThumb(view, x, y, w, h);
                }
            });
            // Returning true consumes the long press so it does not also count as a click.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showSaveMenu();
                    return true;
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view only; its photoViews entry is kept.
            container.removeView((View) object);
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            Log.d("PhotoViewActivity","setPrimaryItem ------------------- > " + position);
            // setPrimaryItem fires repeatedly during layout and scrolling, and the guard limits it
            // to one request per change of page.
            if (currentPosition != position) {
                currentPosition = position;
                final DragPhotoView imageView = (DragPhotoView) object;
                String url = imageList.get(position);
                if (isRemoteUrl(url)) {
                    // Uses the same size 0 that saveImage uses for a full download. Local images
                    // are not reloaded here.
                    String uri = MediaUtil.getImageUrl(url, 0, true);
                    Glide.with(context).load(uri)
                            .into(new SimpleTarget<GlideDrawable>() {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    imageView.setImageDrawable(resource);
                                }
                            });
                }
            }
        }
        @Override
        public void finishUpdate(ViewGroup container) {}
    }
    private boolean isRemoteUrl(String url) {
        // True only when the string starts with "http", which also covers "https"; content and
        // file uris count as local.
        return url.indexOf("http") == 0;
    }
    /**
     * Four 300 ms animators started together: X and Y go from their current values to 0, and Y and
     * X scale go from the ratios set at first layout to 1.
     */
    private void startEnterAnimation() {
        final DragPhotoView photoView = photoViews[currentIndex];
        ValueAnimator anim1 = ValueAnimator.ofFloat(photoView.getX(), 0);
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                photoView.setX((Float) animation.getAnimatedValue());
            }
        });
        anim1.setDuration(300);
        anim1.start();
        ValueAnimator anim2 = ValueAnimator.ofFloat(photoView.getY(),0);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                photoView.setY((Float) animation.getAnimatedValue());
            }
        });
        anim2.setDuration(300);
        anim2.start();
        ValueAnimator anim3 = ValueAnimator.ofFloat(scaleYRatio,1);
        anim3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                photoView.setScaleY((Float) animation.getAnimatedValue());
            }
        });
        anim3.setDuration(300);
        anim3.start();
        ValueAnimator anim4 = ValueAnimator.ofFloat(scaleXRatio,1);
        anim4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                photoView.setScaleX((Float) animation.getAnimatedValue());
            }
        });
        anim4.setDuration(300);
        anim4.start();
    }
    /**
     * Hides the dots and close button first, so they do not show during the shrink. Without
     * thumbnail positions, or before the current image has loaded, the activity just finishes
     * with a fade.
     */
    private void exitPreview() {
        if (dotsLayout != null) {
            dotsLayout.setVisibility(View.GONE);
        }
        findViewById(R.id.close_btn).setVisibility(View.GONE);
        if (xs == null || photoViews[currentIndex].getDrawable() == null) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }
        final DragPhotoView photoView = photoViews[currentIndex];
        Drawable drawable = photoView.getDrawable();
        // The target scale comes from the drawable's on-screen size, including the user's zoom. A
        // thumbnail 200 high over a drawable 800 high at zoom 1.5 gives 200 / 1200 ≈ 0.167.
        // getDrawable() is non-null here: an image that has not loaded took the fade above.
        scaleYRatio = thumbHeight / (drawable.getIntrinsicHeight() * photoView.getScale());
        scaleXRatio = thumbWidth / (drawable.getIntrinsicWidth() * photoView.getScale());

        float scale = scaleYRatio > scaleXRatio ? scaleYRatio : scaleXRatio;
        // Fades the page background from opaque to clear over 200 ms, faster than the 400 ms
        // shrink.
        ValueAnimator av = ValueAnimator.ofFloat(255f, 0f);
        av.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = Math.round((float) animation.getAnimatedValue());
                photoView.setBackgroundAlpha(value);
            }
        });
        av.setDuration(200);
        av.start();
        Logger.debug("PhotoViewActivity", "translationX:" + translationX + "|translationY:" + translationY + "|scaleXRatio:" + scaleXRatio + "|scaleYRatio:" + scaleYRatio);
        // Moves the whole pager rather than the page, from 0 to the translation last set by
        // updateThumbPosition.
        ValueAnimator anim1 = ValueAnimator.ofFloat(0,translationX);
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                viewPager.setX((Float) animation.getAnimatedValue());
            }
        });
        anim1.setDuration(400);
        anim1.start();
        ValueAnimator anim2 = ValueAnimator.ofFloat(0,translationY);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                viewPager.setY((Float) animation.getAnimatedValue());
            }
        });
        anim2.setDuration(400);
        anim2.start();
        // Reset before both scale animators start, since each of them reads and sets it.
        exiting = false;
        // Each scale animator stops scaling once its value drops below the other axis's ratio and
        // hides the photo on the first crossing. Example: with ratios Y 0.167 and X 0.25, the Y
        // animator passes 0.25 partway through and hides the photo, while the X animator ends at
        // 0.25 and never crosses. With equal ratios neither crosses, and both scales run to the
        // end.
        ValueAnimator anim3 = ValueAnimator.ofFloat(1,scaleYRatio);
        anim3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float) animation.getAnimatedValue();
                if (animatedValue < scaleXRatio) {
                    if (exiting) {
                        return;
                    }
                    exiting = true;
                    photoView.setVisibility(View.GONE);
                } else {
                    viewPager.setScaleY(animatedValue);
                }

            }
        });
        anim3.setDuration(400);
        anim3.start();
        ValueAnimator anim4 = ValueAnimator.ofFloat(1,scaleXRatio);
        anim4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (Float) animation.getAnimatedValue();
                if (animatedValue < scaleYRatio) {
                    if (exiting) {
                        return;
                    }
                    exiting = true;
                    photoView.setVisibility(View.GONE);
                } else {
                    viewPager.setScaleX(animatedValue);
                }
            }
        });
        // Only this animator ends the activity. Passing 0, 0 to overridePendingTransition
        // suppresses the default window transition, because the shrink has already played.
        anim4.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim4.setDuration(400);
        anim4.start();

    }
    /**
     * Called when DragPhotoView reports a drag-exit. It places the view as if scaled around its
     * center at the reported offset, then slides it for 300 ms so its center meets the thumbnail
     * center. The end of either slide finishes the activity.
     */
    private void animateExitToThumb(DragPhotoView view, float x, float y, float w, float h) {
        if (xs == null) {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }
        view.prepareExit();
        // Example: viewWidth 1080, scaleXRatio 0.185 and x 100 give 540 + 100 - 100 = 540.
        float posX = viewWidth / 2 + x - (viewWidth * scaleXRatio) / 2;
        float posY = viewHeight / 2 + y - (viewHeight * scaleYRatio) / 2;
        view.setX(posX);
        view.setY(posY);
        // Uses half the thumbnail size as the half-extent, which matches a view already shrunk to
        // thumbnail size.
        float centerX = view.getX() + thumbWidth / 2;
        float centerY = view.getY() + thumbHeight / 2;
        float translationX = thumbCenterX - centerX;
        float translationY = thumbCenterY - centerY;
        final DragPhotoView photoView = view;
        ValueAnimator anim1 = ValueAnimator.ofFloat(photoView.getX(), photoView.getX() + translationX);
        anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                photoView.setX((Float) animation.getAnimatedValue());
            }
        });
        anim1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim1.setDuration(300);
        anim1.start();
        ValueAnimator anim2 = ValueAnimator.ofFloat(photoView.getY(), photoView.getY() + translationY);
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                photoView.setY((Float) animation.getAnimatedValue());
            }
        });
        anim2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim2.setDuration(300);
        anim2.start();
    }

    @Override
    public void onBackPressed() {
        exitPreview();
    }
    /**
     * setFillAfter keeps the end alpha once the animation finishes.
     */
    public static AlphaAnimation createFadeAnimation(float start, float end, int duration) {
        AlphaAnimation fadeAnim = new AlphaAnimation(start, end);
        fadeAnim.setStartOffset(0);
        fadeAnim.setDuration(duration);
        fadeAnim.setFillAfter(true);
        return fadeAnim;
    }
    /**
     * Does nothing below M. With fullscreen, content is laid out under a transparent status bar
     * and statusBarColor is ignored; otherwise that color resource is applied. lightStatusBar adds
     * the light-status-bar flag.
     */
    public static void setStatusBarStyle(Activity activity, boolean fullscreen,
                                         boolean lightStatusBar, int statusBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int visibility = 0;
            visibility |= fullscreen ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0;
            visibility |= lightStatusBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
            decorView.setSystemUiVisibility(visibility);
            window.setStatusBarColor(fullscreen ? Color.TRANSPARENT : ContextCompat.getColor(activity, statusBarColor));
        }
    }
    /**
     * The sheet is built once on the first long press and reused afterwards.
     */
    private void showSaveMenu() {
        if (saveSheet == null) {
            saveSheet = new BottomSheetDialog(context);
            View content = LayoutInflater.from(context).inflate(R.layout.content_common_bottom_sheet_dialog, null);
            LinearLayout menuLayout = content.findViewById(R.id.menu_layout);
            menuLayout.removeAllViews();
            // 保存图片
            Button saveBtn = new Button(context);
            LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 56));
            saveBtn.setLayoutParams(btnLayoutParams);
            saveBtn.setText("保存当前图片");
            saveBtn.setBackgroundResource(R.drawable.shape_bottom_menu_first_bg);
            menuLayout.addView(saveBtn);
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoadingUtil.show(context, "");
                    // saveImage blocks on Glide's download, so it runs on a new thread and posts
                    // the result back through runOnUiThread. currentIndex is read when the thread
                    // runs, not when the button was tapped.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final String imageUrl = imageUrls.get(currentIndex);
                                final boolean saved = saveImage(imageUrl);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onImageSaved(saved);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            });
            saveSheet.setContentView(content);
            // Makes the design library's sheet container transparent so only the inflated layout's
            // own background shows.
            View bottomSheet = saveSheet.getWindow().findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(android.R.color.transparent);
            // 取消按钮
            View cancelButton = saveSheet.findViewById(R.id.cancel_btn);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveSheet.dismiss();
                }
            });
        }
        saveSheet.show();
    }
    /**
     * The file name has one-second resolution, so two saves within the same second get the same
     * name. A remote image is fetched at full size, capped at 2048x2048. A local one is saved
     * straight from its uri. Returns whether the image reached the album.
     */
    public boolean saveImage(String uri) {
        // Without permission this only starts the request and returns false; the save has to be
        // tapped again once permission is granted.
        if (!checkStoragePermission()) {
            return false;
        }
        String time = DateUtil.format(System.currentTimeMillis(), "yyyyMMddHHmmss");
        String fileName = "Z_" + time + ".jpg";
        if (isRemoteUrl(uri)) {
            String path = MediaUtil.getImageUrl(uri, 0, true);
            try {
                File localFile = Glide.with(context).load(path)
                        .downloadOnly(2048, 2048).get();
                return MediaUtil.saveFileToAlbum(context, localFile, fileName);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            // A local uri is copied with saveUriToAlbum, which does not take fileName.
            return MediaUtil.saveUriToAlbum(context, Uri.parse(uri));
        }

    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it starts the
     * asynchronous request and returns false at once, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        // 检查权限
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {

            // 请求权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    storagePermissionRequestCode);
            return false;
        }
        return true;
    }

    /**
     * Only the first result is checked, matching the single permission requested. A denial shows a
     * dialog whose confirm button opens the general system settings screen. A grant does nothing
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == storagePermissionRequestCode && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            DialogUtil.showConfirmWithButtons(context, "请授权访问存储空间权限，否则无法保存图片", "温馨提示",
                    "请往设置", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            context.startActivity(intent);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * The sheet is always non-null when this is reached from the save button, so the toast, shown
     * only when the image was saved, comes after the sheet closes.
     */
    private void onImageSaved(boolean saved) {
        // The loading indicator is dismissed whatever the result.
        LoadingUtil.dismiss();
        if (saveSheet != null) {
            saveSheet.dismiss();
            if (saved) {
                ToastUtils.show(context, "已保存到相册");
            }
        }
    }

}
