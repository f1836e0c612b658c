/*
 * Exercises the app's custom views inside a Robolectric activity. NineGridView is built by grid(),
 * which installs an image loader that records the URLs it is given, plus an adapter whose preview
 * callback records the tapped index and list. BubbleLayout is drawn onto a canvas, and the path
 * recorded by the shadow canvas is inspected. NestedWebView sits inside a RecordingScrollView,
 * with proxies injected into WebView's provider to record where each touch event reaches the page.
 */
package com.cyrofen.cams.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.extended.BubbleLayout;
import com.cyrofen.cams.extended.CommentQuoteItemView;
import com.cyrofen.cams.extended.NestedWebView;
import com.ralnedex.ninegridview.ImageInfo;
import com.ralnedex.ninegridview.NineGridAdapter;
import com.ralnedex.ninegridview.NineGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** The app's own views: NineGridView, BubbleLayout, CommentQuoteItemView, NestedWebView. */
@RunWith(RobolectricTestRunner.class)
public class OwnViewsTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity, an empty loaded
     * list and tapped at -1 until the preview callback fires.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> loaded = new ArrayList<>();
    private int tapped = -1;
    private List<ImageInfo> tappedImages;

    @Test
    public void nineGridLaysFourImagesTwoByTwoAndReportsTheTappedIndex() {
        // Four images take three columns with one invisible gap cell after the first two, giving
        // five children: images 0 and 1, the gap, then images 2 and 3.
        NineGridView grid = grid(4, null);
        assertEquals(3, grid.getNumColumns());
        assertEquals(5, grid.getChildCount());
        assertEquals(View.INVISIBLE, grid.getChildAt(2).getVisibility());  // the gap that makes 2 + 2
        assertEquals(Arrays.asList("t0", "t1", "t2", "t3"), distinct(loaded));

        // Clicking the gap cell does not call the preview callback, so tapped stays -1.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(-1, tapped);
        // Child 4 holds image 3 because the gap shifts every later image one position.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        assertEquals(3, tapped);
        assertEquals("b3", tappedImages.get(tapped).bigImageUrl);
        assertEquals(4, tappedImages.size());
    }

    @Test
    public void nineGridShowsOneVideoImageAloneWithItsPlayMark() {
        // A single image with a non-null video field gets one column and a play mark.
        NineGridView grid = grid(1, "video");
        assertEquals(1, grid.getNumColumns());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.video_play_iv).getVisibility());
        assertEquals(Arrays.asList("t0 160x208"), distinct(loaded));  // at most half the 320 px screen wide
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(0, tapped);
    }

    @Test
    public void nineGridFindsTheImageInANestedGroupBeforeALabel() {
        // The ImageView sits two levels down, inside a FrameLayout inside the cell, and a TextView
        // follows it; getImageView must return the ImageView itself, not its container.
        ImageView image = new ImageView(activity);
        FrameLayout box = new FrameLayout(activity);
        box.addView(image);
        LinearLayout cell = new LinearLayout(activity);
        cell.addView(box);
        cell.addView(new TextView(activity));
        assertSame(image, new NineGridView(activity).getImageView(cell));
    }

    @Test
    public void bubbleIsDrawnFromItsXmlAttributes() {
        // The attributes are built in code: a 20 px top padding makes room for the arrow, and a
        // shadow size of 0 lets the body reach the view's edges.
        BubbleLayout bubble = new BubbleLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bubble_color, "#FF0000")
                .addAttribute(R.attr.bubble_direction, "top")
                .addAttribute(R.attr.bubble_triangleOffset, "20px")
                .addAttribute(R.attr.bubble_shadowSize, "0px")
                .addAttribute(android.R.attr.paddingTop, "20px")
                .build());
        // An exact 100×60 measure and layout give draw() a fixed size to compute the path from.
        bubble.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bubble.layout(0, 0, 100, 60);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
        bubble.draw(canvas);
        // The legacy canvas shadow records what is drawn instead of rendering pixels, so the first
        // path and its paint can be read back.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(Color.RED, drawn.getDrawnPathPaint(0).getColor());
        RectF area = new RectF();
        drawn.getDrawnPath(0).computeBounds(area, true);
        assertEquals(new RectF(0, 10, 100, 60), area);  // the body below the 20 px arrow strip, the tip halfway up it
        // Worked numbers: the tip is at x 70, which is the middle 50 plus the 20 px offset; the
        // base runs from x 60 to 80 on the line y 20, and the tip sits at y 10.
        assertEquals("[Point(80.0,20.0,MOVE_TO), Point(70.0,10.0,LINE_TO), Point(60.0,20.0,LINE_TO)]",  // 20 px right of the middle
                ((ShadowLegacyPath) Shadow.extract(drawn.getDrawnPath(0))).getPoints().toString());
    }

    @Test
    public void commentQuoteShowsTitleNumberAndContent() {
        // Each setter writes into one of the three text views of the inflated layout, looked up
        // below by id.
        CommentQuoteItemView quote = new CommentQuoteItemView(activity);
        quote.setTitle("张三的评论");
        quote.setNum("3楼");
        quote.setContent("食堂的菜很新鲜");
        assertEquals("张三的评论", ((TextView) quote.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("3楼", ((TextView) quote.findViewById(R.id.num_tv)).getText().toString());
        assertEquals("食堂的菜很新鲜", ((TextView) quote.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void nestedWebViewHandsWhatItCannotScrollToItsParent() {
        // Layout: a 300 px spacer, then the 400 px web view, in a 400 px tall scroll view;
        // scrolling the parent to 200 puts the web view's top 100 px down the screen.
        RecordingScrollView parent = new RecordingScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        NestedWebView web = new NestedWebView(activity);
        column.addView(new View(activity), ViewGroup.LayoutParams.MATCH_PARENT, 300);
        column.addView(web, ViewGroup.LayoutParams.MATCH_PARENT, 400);
        parent.addView(column);
        activity.setContentView(parent, new ViewGroup.LayoutParams(320, 400));
        // Runs the pending layout pass so that the scrollTo calls below act on measured views.
        shadowOf(Looper.getMainLooper()).idle();
        parent.scrollTo(0, 200);
        web.scrollTo(0, 30);
        List<Float> ys = new ArrayList<>();  // where the events reach the page, through WebView's provider
        // WebView passes its touch events to the view delegate of its hidden provider. The first
        // proxy wraps that delegate and records each event's y; the second proxy replaces the
        // provider, answering getViewDelegate with the wrapper and passing every other call
        // through.
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Object views = ReflectionHelpers.callInstanceMethod(provider, "getViewDelegate");
        Object seen = Proxy.newProxyInstance(getClass().getClassLoader(), views.getClass().getInterfaces(), (p, m, args) -> {
            if (m.getName().equals("onTouchEvent")) ys.add(((MotionEvent) args[0]).getY());
            return m.invoke(views, args);
        });
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
                provider.getClass().getInterfaces(), (p, m, args) -> m.getName().equals("getViewDelegate") ? seen : m.invoke(provider, args)));

        // onTouchEvent itself: under Robolectric the WebView underneath (no Chromium) turns the down event
        // away, and View.dispatchTouchEvent would then end the nested scroll.
        web.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        web.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150));  // the finger moves 50 px down: the page has only 30 px above it
        web.onTouchEvent(event(MotionEvent.ACTION_MOVE, 130));  // the finger stays: the web view moved 20 px down
        web.onTouchEvent(event(MotionEvent.ACTION_UP, 130));
        // Worked trace: the 50 px drag first scrolls the page from 30 back to 0, which the web
        // view reports as consumed (-30). The remaining 20 px goes to the parent, which scrolls
        // from 200 to 180.
        assertEquals(-30, parent.consumed);
        assertEquals(180, parent.getScrollY());
        // From the first move on, the 20 px the parent scrolled is added to each event, so y 150
        // arrives as 170 and y 130 as 150.
        assertEquals(Arrays.asList(100f, 170f, 150f, 150f), ys);  // in the gesture's start frame
    }

    /**
     * The image loader is static, so this replaces any earlier loader for every grid. All images
     * share the same video value.
     */
    private NineGridView grid(int count, Object video) {
        NineGridView.setImageLoader(new NineGridView.ImageLoader() {
            @Override
            public void onDisplayImage(Context context, ImageView imageView, String url) {
                loaded.add(url);
            }

            @Override
            public Bitmap getCacheImage(String url) {
                return null;
            }

            // Records the size limit beside the URL; the single-image case loads through this
            // overload.
            @Override
            public void onDisplayImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
                loaded.add(url + " " + maxWidth + "x" + maxHeight);
            }
        });
        List<ImageInfo> images = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ImageInfo info = new ImageInfo();
            info.thumbnailUrl = "t" + i;
            info.bigImageUrl = "b" + i;
            info.video = video;
            images.add(info);
        }
        NineGridView grid = new NineGridView(activity);
        activity.setContentView(grid);
        grid.setAdapter(new NineGridAdapter(activity, images).setImagePreview((context, view, imageViews, index, data) -> {
            tapped = index;
            tappedImages = data;
        }));
        // Runs layout, during which the grid measures its cells and calls the loader.
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    private static List<String> distinct(List<String> list) {
        // Keeps the first occurrence of each URL in its original order.
        return new ArrayList<>(new LinkedHashSet<>(list));  // the grid measures a cell more than once
    }

    private static MotionEvent event(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same, with x fixed at 100 and no meta state.
        return MotionEvent.obtain(now, now, action, 100, y, 0);
    }

    static class RecordingScrollView extends NestedScrollView {
        int consumed;

        RecordingScrollView(Context context) {
            super(context);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
            // dyConsumed is the share the scrolling child used itself, not the parent's; it is
            // summed before the normal handling runs.
            consumed += dyConsumed;
            super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        }
    }
}
