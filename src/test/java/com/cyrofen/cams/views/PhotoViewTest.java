/*
 * Opens PhotoViewActivity with an intent built by intent(): real PNG files in a temporary folder,
 * the middle index as the start page, and optionally the positions of the thumbnails it opened
 * from. The tests check the zoom from and back to a thumbnail, the page dots, closing by back or
 * by a downward drag, and saving through a long press with and without storage permission. The
 * current page is found by scroll position, and touches go through dispatchTouchEvent. Time moves
 * on by idling the main looper's clock.
 */
package com.cyrofen.cams.views;

import static com.cyrofen.cams.search.SearchFiltersTest.find;
import static com.cyrofen.cams.testutil.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.extended.DragPhotoView;
import com.cyrofen.cams.main.common.PhotoViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The photo viewer (PhotoViewActivity on DragPhotoView) with images on this device, as the assessment screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {
    /**
     * Each test gets a new folder, and its files are deleted afterwards.
     */
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pagesWithDotsZoomsInFromTheThumbnailAndBackToItOnATap() throws Exception {
        // Built up to resume but not yet made visible, so the layout listener below is in place
        // before the first layout happens in visible().
        ActivityController<PhotoViewActivity> c = Robolectric.buildActivity(PhotoViewActivity.class, intent(3, true))
                .create().start().postCreate(null).resume();
        ViewPager pager = c.get().findViewById(R.id.view_pager);
        float[] onThumb = new float[2];
        // Captures scale and translation only at the first layout, before the enter animation
        // moves them.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (onThumb[0] == 0) {
                onThumb[0] = pager.getChildAt(0).getScaleX();
                onThumb[1] = pager.getChildAt(0).getTranslationX();
            }
        });
        c.visible();
        // Worked numbers: the start index is 1, whose thumbnail spans x 60..100 with centre 80.
        // That gives a scale of 40/320 and a shift of 80 - 160 = -80 from the screen centre.
        assertEquals(40f / 320, onThumb[0], 0.001);  // the 40 px thumbnail at x 60..100 on a 320 px screen
        assertEquals(80 - 160, onThumb[1], 0.001);
        DragPhotoView photo = current(pager);
        // await() idles the looper while the image decodes, which also runs the enter animation to
        // its end.
        await(() -> photo.getDrawable() != null);
        assertEquals(1f, photo.getScaleX(), 0.001);
        assertEquals(0f, photo.getTranslationX(), 0.001);

        ViewGroup dots = c.get().findViewById(R.id.dots_layout);
        assertEquals(3, dots.getChildCount());
        // Dot 1 matches the start index, so it is the one shown in the primary colour.
        assertEquals(c.get().getResources().getColor(R.color.primary), ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        pager.setCurrentItem(2);
        // Advances the looper clock 500 ms so that the page scroll can finish.
        idle(500);
        assertEquals(c.get().getResources().getColor(R.color.primary), ((TextView) dots.getChildAt(2)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) dots.getChildAt(1)).getCurrentTextColor());

        DragPhotoView third = current(pager);
        await(() -> third.getDrawable() != null);
        // A down and up at the same point with no time between them is a tap, which starts the
        // exit animation.
        touch(third, MotionEvent.ACTION_DOWN, 100, 100);
        touch(third, MotionEvent.ACTION_UP, 100, 100);
        // Lets the 800 ms pass for the exit animation to end.
        idle(800);
        assertEquals(130 - 160, pager.getX(), 0.5);  // shrunk onto the third thumbnail (x 110..150)
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void backBeforeTheImageHasLoadedCloses() throws Exception {
        Intent in = intent(3, true);
        // intent() has already written the files, so deleting them leaves paths that cannot load
        // and the drawable stays null.
        for (File f : tmp.getRoot().listFiles()) f.delete();  // images that never load
        Activity a = Robolectric.buildActivity(PhotoViewActivity.class, in).setup().get();
        assertNull(current(a.findViewById(R.id.view_pager)).getDrawable());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aDragDownCloses() throws Exception {
        // One image and no thumbnail positions, so index is 0 and there is no thumbnail to zoom
        // from.
        Activity a = Robolectric.buildActivity(PhotoViewActivity.class, intent(1, false)).setup().get();
        DragPhotoView photo = current(a.findViewById(R.id.view_pager));
        touch(photo, MotionEvent.ACTION_DOWN, 100, 100);
        touch(photo, MotionEvent.ACTION_MOVE, 100, 140);
        assertFalse(a.isFinishing());
        // A 40 px drag leaves the viewer open; a 200 px drag with a 2 px sideways shift closes it
        // once the finger is lifted.
        touch(photo, MotionEvent.ACTION_MOVE, 102, 300);
        touch(photo, MotionEvent.ACTION_UP, 102, 300);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aLongPressSavesToTheAlbumAndSaysSoOnlyWhenSaved() throws Exception {
        Activity a = Robolectric.buildActivity(PhotoViewActivity.class, intent(1, false)).setup().get();
        DragPhotoView photo = current(a.findViewById(R.id.view_pager));
        save(photo);  // no storage permission yet: asked for, nothing saved
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowToast.getLatestToast());

        // The permission is granted on the application's shadow, so the second save attempt finds
        // it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        save(photo);
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // The inserted media row is named after the source file.
        assertEquals("p0.png", shadowOf(a.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    /**
     * Writes count blank 200×100 PNGs named p0, p1 and so on. The start index is count/2, so 3
     * images start at 1 and 1 image at 0. The thumbnail lists hold three entries, matching the
     * count of 3 used with them.
     */
    private Intent intent(int count, boolean thumbnails) throws Exception {
        ArrayList<String> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            File f = tmp.newFile("p" + i + ".png");
            ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", f);
            uris.add(f.getAbsolutePath());
        }
        Intent in = new Intent().putExtra("index", count / 2).putStringArrayListExtra("uris", uris);
        if (thumbnails) {
            in.putIntegerArrayListExtra("xs", new ArrayList<>(Arrays.asList(10, 60, 110)))
                    .putIntegerArrayListExtra("ys", new ArrayList<>(Arrays.asList(20, 20, 20)))
                    .putExtra("width", 40).putExtra("height", 40);
        }
        return in;
    }

    /** Long press, then "保存当前图片" in the bottom sheet; waits for the save to end. */
    private static void save(DragPhotoView photo) {
        await(() -> photo.getDrawable() != null);
        touch(photo, MotionEvent.ACTION_DOWN, 100, 100);
        // Holding for 700 ms passes the platform's long-press timeout, so the release comes after
        // a long press rather than a tap.
        idle(700);
        touch(photo, MotionEvent.ACTION_UP, 100, 100);
        // The newest dialog is the bottom sheet that the long press opened.
        Dialog sheet = ShadowDialog.getLatestDialog();
        find(sheet.getWindow().getDecorView(), Button.class, "保存当前图片").performClick();
        await(() -> !sheet.isShowing());
        // No progress dialog may still be showing once the save has ended.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    /**
     * The current page is the child whose left edge equals the pager's scroll offset; the result
     * is null when no child matches.
     */
    private static DragPhotoView current(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (DragPhotoView) pager.getChildAt(i);
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Goes through dispatchTouchEvent so that touch listeners and onTouchEvent both see the
        // event.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs every message due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
