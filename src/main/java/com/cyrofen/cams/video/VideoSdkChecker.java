/*
 * Reports whether the video SDK can be loaded by trying to load and initialize one of its classes,
 * then delivers READY, or UNAVAILABLE with the caught error, on the main thread. The check itself
 * runs synchronously on the calling thread; only the callback is deferred.
 */
package com.cyrofen.cams.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 检查视频 SDK（录制、剪辑、读取视频信息）能否使用，结果在主线程回调
 */
public class VideoSdkChecker {
    private static VideoSdkChecker instance;

    public enum Status {
        READY,
        UNAVAILABLE
    }

    public interface Callback {
        /**
         * UNAVAILABLE 时 data 为原因
         */
        void onResult(Status status, Object data);
    }

    public static synchronized VideoSdkChecker getInstance() {
        if (instance == null) {
            instance = new VideoSdkChecker();
        }
        return instance;
    }

    public void check(Context context, final Callback callback) {
        Status status;
        Object data = null;
        try {
            // Passing true also runs static initialization, so errors raised there, which arrive
            // as LinkageError subclasses, are caught here as well.
            Class.forName("com.tencent.ugc.TXVideoInfoReader", true, context.getClassLoader());
            status = Status.READY;
        } catch (ClassNotFoundException | LinkageError e) {
            status = Status.UNAVAILABLE;
            data = e;
        }
        final Status result = status;
        final Object reason = data;
        // The result is always posted, even when check is called on the main thread, so callers
        // receive it only after check has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result, reason);
            }
        });
    }
}
