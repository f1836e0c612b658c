/*
 * Builds a multipart/form-data body in memory and sends it over HttpURLConnection, blocking the
 * calling thread. post writes each map entry as a text part and each byte array as a JPEG file
 * part named files. It then streams the finished body in 8 KB chunks and reports progress in whole
 * percents. multipleUploadImage parses the reply into ImageUploadModels.MultipleImageRes and hands
 * it to a listener. uploadImage wraps a single image and returns the raw reply text.
 */
package com.cyrofen.cams.network;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.model.ImageUploadModels;
import com.cyrofen.cams.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 图片上传（multipart/form-data）。同步执行，须在工作线程调用。
 * 参数作为文本字段，图片作为 files 字段（JPEG）。
 */
public class UploadFileUtils {
    /**
     * Separates the parts of the body. It must not appear inside any field value or image, or the
     * server would split the body in the wrong place.
     */
    private static final String BOUNDARY = "----CamsUploadBoundary7MA4YWxkTrZu0gW";

    public interface MultipleImageUploadListener {
        /**
         * 已发送的百分比 0..100
         */
        void onUploadProgress(int progress);

        /**
         * Called once, after the last progress call, on the thread that called
         * multipleUploadImage. It is not called if the upload throws.
         */
        void onUploadComplete(ImageUploadModels.MultipleImageRes images);
    }

    private interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * 一次请求上传多张图片，服务器返回 {code, msg, data:[{identity}]}
     */
    public static void multipleUploadImage(String url, Map<String, Object> params, List<byte[]> images,
                                           final MultipleImageUploadListener listener) throws IOException {
        // Progress is forwarded straight through, so the listener's callbacks run on this worker
        // thread and must post to the UI thread themselves.
        String result = post(url, params, images, new ProgressListener() {
            @Override
            public void onProgress(int percent) {
                listener.onUploadProgress(percent);
            }
        });
        // Runs only after post returns, so an IOException skips it and reaches the caller instead.
        listener.onUploadComplete(JsonUtil.fromJson(result, ImageUploadModels.MultipleImageRes.class));
    }

    /**
     * 上传一张图片，返回服务器的应答文本
     */
    public static String uploadImage(String url, Map<String, Object> params, byte[] image) throws IOException {
        List<byte[]> images = new ArrayList<>();
        images.add(image);
        // A null listener means no progress is reported for a single image.
        return post(url, params, images, null);
    }

    private static String post(String url, Map<String, Object> params, List<byte[]> images,
                               ProgressListener listener) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // params must be non-null; an empty map adds no text parts. Each value is written as its
        // string form through concatenation.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            write(body, "--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                    + param.getValue() + "\r\n");
        }
        for (int i = 0; i < images.size(); i++) {
            // Every image gets the same field name, files, and a filename built from its list
            // index (image_0.jpg, image_1.jpg, and so on), so the parts go out in list order.
            write(body, "--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"files\"; filename=\"image_" + i + ".jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n");
            body.write(images.get(i));
            // The CRLF after the bytes ends this part before the next delimiter.
            write(body, "\r\n");
        }
        // The closing delimiter is always written, so the body is never empty and the percent
        // calculation below never divides by zero, even with no params and no images.
        write(body, "--" + BOUNDARY + "--\r\n");
        byte[] bytes = body.toByteArray();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // Fixed-length streaming sends the exact byte count and stops HttpURLConnection from
            // buffering the whole body a second time. As a result, the progress below follows what
            // is actually handed to the network.
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            String token = MyApplication.getInstance().getUserInfo().getToken();
            if (token != null) {
                connection.setRequestProperty("token", token);
            }
            OutputStream out = connection.getOutputStream();
            int sent = 0;
            int percent = -1;
            // Example: a 20000-byte body goes out as 8192, 8192 and 3616 bytes and reports 40, 81
            // and 100. percent starts at -1, so the first chunk always reports, and a value equal
            // to the last one is not repeated.
            while (sent < bytes.length) {
                int n = Math.min(8192, bytes.length - sent);
                out.write(bytes, sent, n);
                sent += n;
                // The 100L keeps sent * 100 in long arithmetic, so bodies larger than about 21 MB
                // don't overflow int.
                int now = (int) (sent * 100L / bytes.length);
                if (listener != null && now != percent) {
                    percent = now;
                    listener.onProgress(percent);
                }
            }
            out.close();
            int status = connection.getResponseCode();
            // A status of 400 or above is read from the error stream, which may be null; that case
            // falls back to empty text.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            // A non-200 status still returns its body when that body starts like a JSON object, so
            // server error envelopes reach the caller. Anything else becomes an IOException
            // carrying the status.
            if (status != HttpURLConnection.HTTP_OK && !text.trim().startsWith("{")) {
                throw new IOException("HTTP " + status);
            }
            return text;
        } finally {
            // Runs both on success and on any exception, releasing the connection.
            connection.disconnect();
        }
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Closes the stream it was given once the stream is fully read.
        in.close();
        // Decodes the whole reply as UTF-8, whatever charset the server names.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
