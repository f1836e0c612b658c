/*
 * Helpers for the home tests. find searches the view tree depth-first for a shown TextView with
 * exactly the given text. await polls until find succeeds, and badge reads the badge view of one
 * bottom-bar tab.
 */
package com.cyrofen.cams.home;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.testutil.StubServerRule;

/** Shared steps of the home tests: log a seed user in, find a shown text, read a tab's badge. */
final class HomeTests {
    /** The shown TextView with exactly this text under root, or null. */
    static TextView find(View root, String text) {
        // isShown requires the view and all its ancestors to be visible. contentEquals compares
        // with the CharSequence directly.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView await(Activity activity, String text) {
        StubServerRule.await(() -> find(activity.getWindow().getDecorView(), text) != null);
        // The search runs again after the wait so the matching view itself is returned.
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The badge of tab i of the bottom bar (null if hidden; "" = a dot). */
    static String badge(Activity activity, int i) {
        // Each tab item is a ViewGroup whose second child is taken as the badge.
        TextView badge = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab)).getChildAt(i)).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }
}
