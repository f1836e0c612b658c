// Stand-in for the Tencent UGC demo's videorecord.RecordModuleCallback (not served here): the static hook through which
// the recorder hands its result back to the screen that opened it.
package com.tencent.liteav.demo.videorecord;

public class RecordModuleCallback {
    private static OnRecordListener listener;
    private static long minDuration;
    private static long maxDuration;

    public interface OnRecordListener {
        void OnCompleteInteraction(String coverPath, String videoPath, long duration);
    }

    public static void setOnRecordListener(OnRecordListener recordListener, long minDurationMs, long maxDurationMs) {
        listener = recordListener;
        minDuration = minDurationMs;
        maxDuration = maxDurationMs;
    }

    static OnRecordListener getListener() {
        return listener;
    }

    static long getMinDuration() {
        return minDuration;
    }

    static long getMaxDuration() {
        return maxDuration;
    }
}
