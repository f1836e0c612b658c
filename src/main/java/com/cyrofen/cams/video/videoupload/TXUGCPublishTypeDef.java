/*
 * Holds the types shared by the upload: result codes, the parameter and result holders, and the
 * progress and completion listener that TXUGCPublish calls on the main thread.
 */
package com.cyrofen.cams.video.videoupload;

/**
 * 视频发布的参数、结果与回调
 */
public class TXUGCPublishTypeDef {
    /**
     * Also the server's success code; retCode equals it only when the server's answer reports code
     * 0.
     */
    public static final int PUBLISH_RESULT_OK = 0;
    // 参数无效：没有签名或视频文件
    public static final int PUBLISH_RESULT_PARAM_INVALID = 1001;
    // 上一个发布还没有结束
    public static final int PUBLISH_RESULT_BUSY = 1002;
    // 上传请求失败（网络或服务器）
    public static final int PUBLISH_RESULT_UPLOAD_FAILED = 1003;

    public interface ITXVideoPublishListener {
        /**
         * uploadBytes counts only the video bytes sent so far, and totalBytes is the video file's
         * length.
         */
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }

    public static final class TXPublishParam {
        // 点播上传签名，由业务服务器签发
        public String signature;
        // 必填
        public String videoPath;
        // 可选
        public String coverPath;
        // 可选，默认为视频文件名
        public String fileName;
    }

    public static final class TXPublishResult {
        public int retCode;
        public String descMsg;
        public String videoId;
        public String videoURL;
        public String coverURL;
    }
}
