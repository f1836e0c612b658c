/*
 * Plays one video passed in the intent extra "video": a local play URL is played directly,
 * otherwise the file id is sent to the server's video-info endpoint and the returned fileUrl is
 * played. The message text view serves as the status line: it shows loading text and server or
 * playback errors, and it is cleared once playback starts. Both paths end in play, so the
 * VideoView only ever receives a resolved URI.
 */
package com.cyrofen.cams.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.VolleyError;
import com.cyrofen.cams.BaseActivity;
import com.cyrofen.cams.R;
import com.cyrofen.cams.model.response.ResponseError;
import com.cyrofen.cams.model.video.TCVideoInfo;
import com.cyrofen.cams.network.ApiClient;
import com.cyrofen.cams.util.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放视频：本机视频按 playurl 播放，已上传的视频先按 fileid 向服务器取播放地址
 */
public class SuperVideoPlayerActivity extends BaseActivity {
    private VideoView videoView;
    private TextView msgTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_video_player);
        videoView = findViewById(R.id.video_view);
        msgTv = findViewById(R.id.msg_tv);
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                msgTv.setText("视频播放失败");
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the message view is the only feedback.
                return true;
            }
        });

        TCVideoInfo video = (TCVideoInfo) getIntent().getSerializableExtra("video");
        // playurl takes precedence, and fileid is read only when playurl is null, so a video that
        // has both plays without any server call.
        if (video.playurl != null) {
            play(video.playurl);
        } else {
            loadPlayUrl(video.fileid);
        }
    }

    private void loadPlayUrl(String fileId) {
        msgTv.setText("视频加载中……");
        String url = baseUrl + "/api/video/video-info";
        Map<String, Object> params = new HashMap<>();
        params.put("fileId", fileId);
        ApiClient.request(this, url, url, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The answer must have the shape {"data":{"fileUrl":...}}; a missing key
                    // throws JSONException and shows the load-failure text instead.
                    play(response.getJSONObject("data").getString("fileUrl"));
                } catch (JSONException e) {
                    msgTv.setText("视频加载失败");
                }
            }

            @Override
            public void onError(VolleyError error, ResponseError responseError) {
                // The server's own message is preferred; without a parsed ResponseError, as on a
                // plain network failure, the generic text is used.
                msgTv.setText(responseError != null ? responseError.getMsg() : "视频加载失败");
            }
        });
    }

    private void play(String url) {
        // Clearing the message removes the loading text before playback begins.
        msgTv.setText("");
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the media player so playback does not continue after the screen closes.
        videoView.stopPlayback();
    }
}
