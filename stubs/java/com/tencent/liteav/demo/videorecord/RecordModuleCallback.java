// Stand-in for the Tencent UGC demo's videorecord.RecordModuleCallback (not served here): the static hook through which
// the recorder hands its result back to the screen that opened it.
package com.tencent.liteav.demo.videorecord;

public class RecordModuleCallback {
    private static OnRecordListener listener;

    public interface OnRecordListener {
        void OnCompleteInteraction(String coverPath, String videoPath, long duration);
    }

    /**
     * The recorder takes its limits from the extras of the intent that starts it.
     */
    public static void setOnRecordListener(OnRecordListener recordListener, long minDurationMs, long maxDurationMs) {
        listener = recordListener;
    }

    static OnRecordListener getListener() {
        return listener;
    }
}
