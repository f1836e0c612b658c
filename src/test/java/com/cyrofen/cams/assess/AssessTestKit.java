/*
 * Shared helpers for the assessment tests. They log in with the permissions the media screens
 * need, write real JPEG and minimal MP4 files into the app's external files directory, answer a
 * pending for-result request with URIs, find a started activity by class, and drive a RecyclerView
 * by touch. pick and next consume entries from the activity's shadow queues, so the order in which
 * a test calls them matters. cell and drag lay a list out at a fixed 1080-pixel width when
 * Robolectric has not laid it out yet.
 */
package com.cyrofen.cams.assess;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cyrofen.cams.testutil.StubServerRule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/** Shared steps of the assessment tests: log in, make media files, answer the pickers. */
public final class AssessTestKit {

    /**
     * Grants camera and storage permissions up front as well as logging in, so screens that check
     * them go straight to their pickers.
     */
    public static void login() {
        StubServerRule.login("1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static File jpeg(String name, int color) throws IOException {
        // A 640 by 480 frame filled with one colour and compressed at JPEG quality 90.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A minimal MP4 (ftyp, moov/mvhd with the length, mdat of padding bytes). */
    static File mp4(String name, long durationMs, int padding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The ftyp box is 20 bytes: size and type (8), the major brand (4), the minor version
        // field (4) and one compatible brand (4).
        out.writeInt(20);
        out.writeBytes("ftypisom");
        out.writeInt(512);
        out.writeBytes("isom");
        // moov holds only the mvhd box, so its size is its own 8-byte header plus mvhd's 108.
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        // mvhd is 108 bytes: the 8-byte header, three zero ints for version/flags and the two
        // timestamps, a timescale of 1000 so the following duration counts milliseconds, then 80
        // zero bytes. The duration is cast to int, so it must stay within int range.
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1000);
        out.writeInt((int) durationMs);
        out.write(new byte[80]);
        // The padding sets the file size independently of the duration. For example, padding
        // 300_000 gives 20 + 116 + 300_008 = 300_144 bytes.
        out.writeInt(8 + padding);
        out.writeBytes("mdat");
        out.write(new byte[padding]);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream fo = new FileOutputStream(file)) {
            fo.write(bytes.toByteArray());
        }
        return file;
    }

    /** Answers the picker the activity opened last (the system content picker) with these files. */
    public static void pick(Activity activity, File... files) {
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) {
            uris[i] = Uri.fromFile(files[i]);
        }
        pick(activity, uris);
    }

    static void pick(Activity activity, Uri... uris) {
        // Takes the pending for-result request off the shadow's queue, so a later pick answers a
        // different request. A picker must already have been started.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        // One answer travels as the intent's data. Several travel as ClipData, with the first URI
        // as the clip's initial item and the rest appended. uris must not be empty, because
        // uris[0] is read on both paths.
        if (uris.length == 1) {
            data.setData(uris[0]);
        } else {
            ClipData clip = ClipData.newRawUri("media", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            data.setClipData(clip);
        }
        // The answer is delivered against the request's own intent, so the activity receives it
        // with the request code it used.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** A GET of an address that the stub server handed out. */
    public static HttpURLConnection get(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /** The next activity the activity started (for a result or not) of this class, or null. */
    static Intent next(Activity activity, Class<?> cls) {
        Intent intent;
        // Drains started intents until one targets cls. Every intent skipped on the way is
        // consumed and lost to later lookups. Intents without a component are skipped.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    /** Long-presses the cell at from and drags it onto the cell at to. */
    static void drag(RecyclerView list, int from, int to) {
        View start = cell(list, from);
        View end = cell(list, to);
        // The gesture starts at the centre of the source cell and moves one tenth of the offset
        // between the two cells' top-left corners per step. For cells at left 0 and 540, dx is 54,
        // and ten steps end over the target's centre.
        float x = start.getLeft() + start.getWidth() / 2f;
        float y = start.getTop() + start.getHeight() / 2f;
        float dx = (end.getLeft() - start.getLeft()) / 10f;
        float dy = (end.getTop() - start.getTop()) / 10f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout lets the press count as a long press before any
        // movement arrives.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i, 0));
            // Each move gets 20 ms of looper time, so work the list schedules in reaction to it
            // runs before the next move.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx * 10, y + dy * 10, 0));
        // Half a second lets the drop and any reordering settle before callers read cells.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The cell at position, laid out the way the window lays it out. */
    static View cell(RecyclerView list, int position) {
        // Pending layout runs first. Only if the holder is still missing is the list measured at
        // exactly 1080 wide and at most 1920 tall, then laid out, which binds as many cells as
        // fit. A position beyond that height still has no holder.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            holder = list.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }
}
