/*
 * Uploads a recorded video, with an optional cover image, to the server's /api/vod/upload endpoint
 * as one hand-built multipart POST. publishVideo validates the parameters, marks an upload as
 * running and starts a worker thread. upload writes the text fields and video header, streams the
 * video file in chunks, then appends the cover part and the closing boundary. Progress and the
 * final result reach the listener on the main thread, and canclePublish suppresses all later
 * callbacks. The publishing and cancelled flags are volatile because both the worker and the main
 * thread read and write them.
 */
package com.cyrofen.cams.video.videoupload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyrofen.cams.MyApplication;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 把视频（和封面）上传到点播服务（地址为服务器设置下的 /api/vod/upload，multipart），凭业务服务器签发的签名。
 * 上传在工作线程进行，进度和结果在主线程回调。
 */
public class TXUGCPublish {
    /**
     * The boundary separates the multipart parts and must not occur inside any field value or file
     * content.
     */
    private static final String BOUNDARY = "----CamsVodBoundary3ZkQp8RvX2";

    private final String userId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TXUGCPublishTypeDef.ITXVideoPublishListener listener;
    /**
     * True from a successful start until the worker finishes; used to reject overlapping uploads.
     */
    private volatile boolean publishing;
    /**
     * Checked between video chunks and again before every posted callback.
     */
    private volatile boolean cancelled;

    /**
     * userId 标明上传者（点播服务记在文件上）
     */
    public TXUGCPublish(Context context, String userId) {
        this.userId = userId;
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        this.listener = listener;
    }

    /**
     * 开始上传；返回 0 表示已开始，其他值为参数错误或正在上传
     */
    public int publishVideo(final TXUGCPublishTypeDef.TXPublishParam param) {
        // Each instance runs one upload at a time; a second call while one is running returns BUSY
        // and leaves the running upload alone.
        if (publishing) {
            return TXUGCPublishTypeDef.PUBLISH_RESULT_BUSY;
        }
        // A non-empty signature and an existing regular file at videoPath are both required; the
        // cover is optional and is checked later.
        if (param.signature == null || param.signature.length() == 0
                || param.videoPath == null || !new File(param.videoPath).isFile()) {
            return TXUGCPublishTypeDef.PUBLISH_RESULT_PARAM_INVALID;
        }
        publishing = true;
        // Reset so that an earlier cancel does not stop this new upload.
        cancelled = false;
        final String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/vod/upload";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TXUGCPublishTypeDef.TXPublishResult result = upload(url, param);
                // Cleared before the result is posted, so the listener may start another upload
                // from onPublishComplete.
                publishing = false;
                if (cancelled) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because a cancel can arrive after the
                        // post was queued.
                        if (!cancelled && listener != null) {
                            listener.onPublishComplete(result);
                        }
                    }
                });
            }
        }, "vod-upload").start();
        return TXUGCPublishTypeDef.PUBLISH_RESULT_OK;
    }

    /**
     * 取消正在进行的上传，之后不再回调
     */
    public void canclePublish() {
        // Only sets the flag. The worker stops at the next video chunk; an upload already past the
        // video loop still finishes but reports nothing.
        cancelled = true;
    }

    private TXUGCPublishTypeDef.TXPublishResult upload(String url, TXUGCPublishTypeDef.TXPublishParam param) {
        TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
        File video = new File(param.videoPath);
        File cover = param.coverPath == null ? null : new File(param.coverPath);
        // A cover path that does not point to a regular file is dropped silently instead of
        // failing the upload.
        if (cover != null && !cover.isFile()) {
            cover = null;
        }
        // The fileName form field defaults to the video's own file name, while the part's filename
        // header always uses the real file name.
        String fileName = param.fileName != null ? param.fileName : video.getName();
        // The head holds the signature, userId and fileName fields followed by the video part's
        // headers; the raw video bytes follow it directly.
        byte[] head = (field("signature", param.signature) + field("userId", userId) + field("fileName", fileName)
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"video\"; filename=\"" + video.getName()
                + "\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // Stays empty when there is no cover, so neither the length sum nor the write below needs
        // a special case.
        byte[] coverPart = new byte[0];
        try {
            if (cover != null) {
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                part.write(("\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"cover\"; filename=\""
                        + cover.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // The whole cover is read into memory so that its size is known before the fixed
                // request length is set.
                part.write(readAll(new FileInputStream(cover)));
                coverPart = part.toByteArray();
            }
            byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
            // Progress counts only video bytes; the head, cover and tail are not part of total.
            final long total = video.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                // The request length is fixed in advance and must equal the bytes written exactly.
                // For example, a 300-byte head, a 5,000,000-byte video, no cover and a 40-byte
                // tail give 5,000,340, so the video file must not change size during the upload.
                connection.setFixedLengthStreamingMode(head.length + total + coverPart.length + tail.length);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                OutputStream out = connection.getOutputStream();
                out.write(head);
                InputStream in = new FileInputStream(video);
                // Chunks are 16 KiB, so a 40,960-byte video produces three progress posts: 16,384,
                // 32,768 and 40,960 of 40,960.
                byte[] buffer = new byte[16 * 1024];
                long sent = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancelling mid-stream ends the upload with UPLOAD_FAILED and "cancelled",
                    // and the worker in publishVideo then drops that result without a callback.
                    if (cancelled) {
                        in.close();
                        result.retCode = TXUGCPublishTypeDef.PUBLISH_RESULT_UPLOAD_FAILED;
                        result.descMsg = "cancelled";
                        return result;
                    }
                    out.write(buffer, 0, n);
                    sent += n;
                    final long uploaded = sent;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled && listener != null) {
                                listener.onPublishProgress(uploaded, total);
                            }
                        }
                    });
                }
                in.close();
                out.write(coverPart);
                out.write(tail);
                out.close();
                int status = connection.getResponseCode();
                // Statuses of 400 and above still read the body, from the error stream, so the
                // server's code and msg are reported for rejected uploads too.
                InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                JSONObject json = new JSONObject(new String(readAll(answer), StandardCharsets.UTF_8));
                // A body without a code field counts as UPLOAD_FAILED; otherwise the server's code
                // becomes retCode unchanged.
                result.retCode = json.optInt("code", TXUGCPublishTypeDef.PUBLISH_RESULT_UPLOAD_FAILED);
                result.descMsg = json.optString("msg", "");
                JSONObject data = json.optJSONObject("data");
                // The video id and URLs are filled only when the server reports success with a
                // data object; otherwise they stay null.
                if (result.retCode == TXUGCPublishTypeDef.PUBLISH_RESULT_OK && data != null) {
                    result.videoId = data.optString("fileId", null);
                    result.videoURL = data.optString("videoUrl", null);
                    result.coverURL = data.optString("coverUrl", null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure in file reading, the connection or JSON parsing ends as UPLOAD_FAILED,
            // with the exception text as the message.
            result.retCode = TXUGCPublishTypeDef.PUBLISH_RESULT_UPLOAD_FAILED;
            result.descMsg = e.toString();
        }
        return result;
    }

    /**
     * Builds one text part: boundary line, headers, a blank line, the value and a CRLF. A null
     * value is sent as an empty string.
     */
    private static String field(String name, String value) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + (value == null ? "" : value) + "\r\n";
    }

    /**
     * Reads the stream to its end into memory and then closes it; used for the cover file and for
     * the server's answer.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
