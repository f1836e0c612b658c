/*
 * Replaces SystemClock.sleep: on the main looper it still advances Robolectric's paused clock,
 * while any other thread blocks for real time.
 */
package com.cyrofen.cams.assess;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep on a worker thread really sleeps (Robolectric's paused clock returns at once, which turns
 * MyPlaceAssessPostActivity's ProgressThread, a sleep-paced loop, into a busy loop). The main thread keeps the fake clock.
 */
@Implements(SystemClock.class)
public class RealSleepShadow extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets a sleep-paced loop see the interruption and stop;
            // the sleep itself just returns early.
            Thread.currentThread().interrupt();
        }
    }
}
