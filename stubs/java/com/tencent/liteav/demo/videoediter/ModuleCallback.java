// Stand-in for the Tencent UGC demo's videoediter.ModuleCallback (not served here): the static hook through which the
// trimmer hands its result back to the screen that opened it.
package com.tencent.liteav.demo.videoediter;

public class ModuleCallback {
    private static OnEditorListener listener;
    private static long maxDuration;

    public interface OnEditorListener {
        void OnCompleteInteraction(String thumbPath, String videoPath);
    }

    public static void setOnEditorListener(OnEditorListener editorListener, long maxDurationMs) {
        listener = editorListener;
        maxDuration = maxDurationMs;
    }

    static OnEditorListener getListener() {
        return listener;
    }

    static long getMaxDuration() {
        return maxDuration;
    }
}
