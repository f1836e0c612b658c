package com.cyrofen.cams.article;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Shared steps of the article tests. */
final class ArticleTestSupport {
    private ArticleTestSupport() {
    }

    /** Idles the main looper for ms (for answers that change nothing on screen). */
    static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
