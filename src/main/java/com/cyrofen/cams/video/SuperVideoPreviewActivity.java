/*
 * Previews a just-recorded video and returns the user's choice to the caller. The file info comes
 * from the "video" extra. Either button stops playback and finishes with RESULT_OK, and the caller
 * reads actType to tell accepting (9, plus video and thumbnail paths) from re-recording (0).
 */
package com.cyrofen.cams.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrofen.cams.R;
import com.tencent.liteav.demo.ugccommon.TCVideoFileInfo;

/**
 * 录好的视频预览：“使用”返回 actType 9 和视频、封面路径，“重录”返回 actType 0
 */
public class SuperVideoPreviewActivity extends AppCompatActivity implements View.OnClickListener {
    private TCVideoFileInfo video;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_video_preview);
        video = (TCVideoFileInfo) getIntent().getSerializableExtra("video");

        videoView = findViewById(R.id.video_view);
        TextView infoTv = findViewById(R.id.info_tv);
        Button rerecordBtn = findViewById(R.id.rerecord_btn);
        Button acceptBtn = findViewById(R.id.accept_btn);
        rerecordBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);

        // Integer division drops the fraction, so 12999 ms shows as 12 seconds.
        infoTv.setText("视频时长：" + video.getDuration() / 1000 + "秒");
        videoView.setVideoPath(video.getFilePath());
        videoView.start();
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        if (v.getId() == R.id.accept_btn) {
            data.putExtra("actType", 9);
            data.putExtra("videoPath", video.getFilePath());
            data.putExtra("thumbPath", video.getThumbPath());
        } else {
            data.putExtra("actType", 0);
        }
        // Playback is stopped before finishing so the preview player does not keep running while
        // the result is delivered.
        videoView.stopPlayback();
        // The result code is RESULT_OK for both buttons, so actType is the only way to tell them
        // apart.
        setResult(RESULT_OK, data);
        finish();
    }
}
