// Stand-in for the Tencent UGC demo's trimmer TCVideoPreprocessActivity (LiteAV SDK + demo, not served here): no
// video editor runs here, so it asks for the trimmed clip (the system's content picker, or the clip a test hands back
// in that request's result), keeps a copy in the app's folder, checks it against the maximum length and reports the
// clip and its cover through ModuleCallback.
package com.tencent.liteav.demo.videoediter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.liteav.demo.ugccommon.TCVideoEditUtil;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoInfoReader;

public class TCVideoPreprocessActivity extends Activity {
    private static final int REQUEST_TRIMMED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("video/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(Intent.createChooser(pick,
                        "请选择剪辑后的视频（不超过" + ModuleCallback.getMaxDuration() / 1000 + "秒）"), REQUEST_TRIMMED);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "没有可用的文件应用", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TRIMMED || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        long maxDuration = ModuleCallback.getMaxDuration();
        String videoPath = TCVideoEditUtil.copyToAppFile(this, data.getData(), "cut");
        TXVideoEditConstants.TXVideoInfo info = videoPath == null ? null
                : TXVideoInfoReader.getInstance().getVideoFileInfo(videoPath);
        if (info == null || info.duration <= 0) {
            Toast.makeText(this, "视频读取失败", Toast.LENGTH_SHORT).show();
        } else if (maxDuration > 0 && info.duration > maxDuration) {
            Toast.makeText(this, "视频时长不能超过" + maxDuration / 1000 + "秒", Toast.LENGTH_SHORT).show();
        } else if (ModuleCallback.getListener() != null) {
            ModuleCallback.getListener().OnCompleteInteraction(TCVideoEditUtil.saveCover(info.coverImage, videoPath), videoPath);
        }
        finish();
    }
}
