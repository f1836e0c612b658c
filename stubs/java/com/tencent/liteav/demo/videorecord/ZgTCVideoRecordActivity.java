// Stand-in for the Tencent UGC demo's recorder screen ZgTCVideoRecordActivity (LiteAV SDK + demo, not served here):
// it has the device's camera app record the clip (MediaStore.ACTION_VIDEO_CAPTURE), or takes the clip a test hands
// back in that request's result, keeps a copy in the app's folder, checks the minimum length and reports the clip,
// its cover and its length through RecordModuleCallback.
package com.tencent.liteav.demo.videorecord;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.tencent.liteav.demo.ugccommon.TCVideoEditUtil;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoInfoReader;

public class ZgTCVideoRecordActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private long minDuration;
    private long maxDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        minDuration = getIntent().getIntExtra("record_config_min_duration", 0);
        maxDuration = getIntent().getIntExtra("record_config_max_duration", 0);
        if (savedInstanceState == null) {
            Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (maxDuration > 0) {
                capture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, (int) (maxDuration / 1000));
            }
            try {
                startActivityForResult(capture, REQUEST_CAPTURE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "没有可用的录像应用", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        String videoPath = TCVideoEditUtil.copyToAppFile(this, data.getData(), "record");
        TXVideoEditConstants.TXVideoInfo info = videoPath == null ? null
                : TXVideoInfoReader.getInstance().getVideoFileInfo(videoPath);
        if (info == null || info.duration <= 0) {
            Toast.makeText(this, "视频读取失败", Toast.LENGTH_SHORT).show();
        } else if (info.duration < minDuration) {
            Toast.makeText(this, "录制时间不能少于" + minDuration / 1000 + "秒", Toast.LENGTH_SHORT).show();
        } else if (RecordModuleCallback.getListener() != null) {
            String coverPath = TCVideoEditUtil.saveCover(info.coverImage, videoPath);
            RecordModuleCallback.getListener().OnCompleteInteraction(coverPath, videoPath, info.duration);
        }
        finish();
    }
}
