/*
 * Provides shared helpers for video upload: a lazily created singleton that asks the business
 * server for a VOD upload signature, and a static connectivity check. The signature request goes
 * to the configured server base plus /api/video/upload-signature, and the raw response is handed
 * to the caller's callback.
 */
package com.cyrofen.cams.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrofen.cams.MyApplication;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.HashMap;

/**
 * 视频上传的辅助：向业务服务器取点播上传签名，检查网络
 */
public class VideoManager {
    private static VideoManager instance;

    public static synchronized VideoManager getInstance() {
        // The instance is created on first use; synchronized so that concurrent callers get the
        // same instance.
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    /**
     * 应答的 data.signature 即上传签名
     */
    public void getVideoUploadSignature(Context context, HashMap<String, Object> params, ResponseCallback callback) {
        String url = MyApplication.getInstance().getServerConfig().getServer() + "/api/video/upload-signature";
        ApiClient.request(context, url, url, params, callback);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the network is treated as unavailable.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // An active network that exists but is not connected also counts as unavailable.
        return info != null && info.isConnected();
    }
}
