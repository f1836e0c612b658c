package com.cyrofen.cams.util;

import android.content.Context;

import com.android.volley.VolleyError;
import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.R;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.video.VideoManager;
import com.cyrofen.cams.video.videoupload.TXUGCPublish;
import com.cyrofen.cams.video.videoupload.TXUGCPublishTypeDef;
import com.tencent.liteav.demo.ugccommon.TCVideoFileInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频上传：取上传签名 → 上传到点播服务（TXUGCPublish）→ 登记到相册系统（/api/video/add-album-video）。
 * 回调都在主线程；取消后不再回调。
 */
public class VideoUploader implements TXUGCPublishTypeDef.ITXVideoPublishListener {
    private final Context context;
    private CancelCallback cancelCallback;
    private UploadListener uploadListener;
    private TXUGCPublish publisher;
    private TCVideoFileInfo video;
    private long videoTime;
    private long videoFileTime;
    private String desc;
    private boolean cancelled;

    /**
     * 用户在进度框上点了取消
     */
    public interface CancelCallback {
        void onCancel();
    }

    public interface UploadListener {
        /**
         * 0..100
         */
        void onProgress(int progress);

        /**
         * 成功时 errorMsg 为 null
         */
        void onComplete(String videoId, String errorMsg);
    }

    public VideoUploader(Context context) {
        this.context = context;
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    /**
     * 进度框的取消按钮调用：交给 CancelCallback 决定是否真的取消
     */
    public void requestCancel() {
        if (cancelCallback != null) {
            cancelCallback.onCancel();
        }
    }

    /**
     * video 须有本机文件路径（filePath），fileName 为上传后的名称
     */
    public void upload(TCVideoFileInfo video, long videoTime, long videoFileTime, String desc, UploadListener listener) {
        this.video = video;
        this.videoTime = videoTime;
        this.videoFileTime = videoFileTime;
        this.desc = desc;
        this.uploadListener = listener;
        cancelled = false;
        listener.onProgress(5);
        VideoManager.getInstance().getVideoUploadSignature(context, new HashMap<String, Object>(), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (cancelled) {
                    return;
                }
                try {
                    publish(response.getJSONObject("data").getString("signature"));
                } catch (JSONException e) {
                    finish(null, "获取视频上传签名失败");
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError responseError) {
                finish(null, responseError != null ? responseError.getMsg() : networkDisconnected());
            }
        });
    }

    public void cancel() {
        cancelled = true;
        if (publisher != null) {
            publisher.canclePublish();
        }
    }

    private void publish(String signature) {
        String userId = MyApplication.getInstance().getUserInfo().getUserId();
        publisher = new TXUGCPublish(context.getApplicationContext(), userId);
        publisher.setListener(this);
        TXUGCPublishTypeDef.TXPublishParam param = new TXUGCPublishTypeDef.TXPublishParam();
        param.signature = signature;
        param.videoPath = video.getFilePath();
        param.coverPath = video.getThumbPath();
        param.fileName = video.getFileName();
        int result = publisher.publishVideo(param);
        if (result != TXUGCPublishTypeDef.PUBLISH_RESULT_OK) {
            finish(null, "视频发布失败，错误码：" + result);
        }
    }

    @Override
    public void onPublishProgress(long uploadBytes, long totalBytes) {
        if (!cancelled && totalBytes > 0) {
            // 上传进度映射到 10%~90%
            uploadListener.onProgress((int) (10 + uploadBytes * 80 / totalBytes));
        }
    }

    @Override
    public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
        if (cancelled) {
            return;
        }
        if (result.retCode != TXUGCPublishTypeDef.PUBLISH_RESULT_OK) {
            if (result.descMsg != null && (result.descMsg.contains("java.net.UnknownHostException")
                    || result.descMsg.contains("java.net.ConnectException"))) {
                finish(null, networkDisconnected());
            } else {
                finish(null, "视频上传失败：" + result.descMsg);
            }
            return;
        }
        video.setFileId(result.videoId);
        uploadListener.onProgress(92);
        final String videoId = result.videoId;
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/video/add-album-video";
        Map<String, Object> params = new HashMap<>();
        params.put("fileId", result.videoId);
        params.put("videoTime", videoTime);
        params.put("videoFileTime", videoFileTime);
        params.put("deviceTime", System.currentTimeMillis());
        params.put("fileUrl", result.videoURL);
        params.put("coverUrl", result.coverURL);
        params.put("title", video.getFileName());
        params.put("desc", desc);
        ApiClient.request(context, url, url, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                finish(videoId, null);
            }

            @Override
            public void onError(VolleyError error, ResponseError responseError) {
                finish(null, "视频已添加到相册系统时出错！建议再试一次。");
            }
        });
    }

    private void finish(String videoId, String errorMsg) {
        if (!cancelled) {
            uploadListener.onComplete(videoId, errorMsg);
        }
    }

    private String networkDisconnected() {
        return context.getString(R.string.tc_video_publisher_activity_network_connection_is_disconnected_video_upload_failed);
    }
}
