/*
 * Helpers shared by the screen tests: they read visible texts, click a view by its text, pick a
 * date and time in the picker dialog, count outstanding requests on the app's Volley queue, and
 * read or confirm the latest alert. The helpers that act idle the main looper afterwards, so UI
 * work posted by the screen runs before the test checks anything. collect walks the view tree
 * depth-first and skips invisible subtrees, so texts and click see views in the same order.
 */
package com.cyrofen.cams.asset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.RequestQueue;
import com.cyrofen.cams.R;
import com.cyrofen.cams.network.ApiClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Shared steps of the asset, place-order and comment screen tests. */
final class AssetTestSupport {

    /** Texts of all visible TextViews (buttons included) under root, after a layout pass. */
    static List<String> texts(View root) {
        // Idling runs queued main-thread tasks, so texts set by posted callbacks or network
        // responses are already in the views.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        collect(root, out, null);
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** Clicks the first visible view whose text is exactly text. */
    static void click(Activity a, String text) {
        // Called only for its idling side effect before the views are gathered.
        texts(a);
        List<View> found = new ArrayList<>();
        // Views are gathered in tree order, so the first match is clicked; in a list that is the
        // first row's button.
        collect(a.getWindow().getDecorView(), new ArrayList<String>(), found);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure message lists every visible text to show what was on screen instead.
        throw new AssertionError("no view with text " + text + " in " + texts(a));
    }

    /** Picks a time in the DateTimePicker dialog that the tap on field opened. */
    static void pick(Activity a, int fieldId, int year, int month, int day, int hour, int minute) {
        a.findViewById(fieldId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
        TimePicker time = dialog.findViewById(R.id.time_picker);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        // The positive button applies the choice; idling lets the screen write the new text into
        // the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Counts the app's requests to path not yet answered and handled; call it before the screen asks. */
    static AtomicInteger pending(final String path) {
        // The queue is fetched through reflection with the application context, so the listener
        // sits on the same queue the app's requests use.
        RequestQueue queue = ReflectionHelpers.callStaticMethod(ApiClient.class, "getQueue",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        final AtomicInteger pending = new AtomicInteger();
        // Matching is by URL suffix. Each matching request adds one when queued and removes one
        // when finished, so the count returns to zero once every counted request has completed.
        queue.addRequestEventListener((request, event) -> {
            if (request.getUrl().endsWith(path) && event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
            if (request.getUrl().endsWith(path) && event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
        });
        return pending;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String latestAlert() {
        // String.valueOf turns a null message into "null" rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void confirmLatestAlert() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View v, List<String> out, List<View> views) {
        // A view that is not VISIBLE hides its whole subtree, matching what a user could see.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
            // The views list is null when only texts are wanted.
            if (views != null) views.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, views);
        }
    }

    private AssetTestSupport() {
    }
}
