// Stand-in for Matisse's picker screen (com.zhihu.matisse, not served here). Of that screen only the capture button of a
// video pick is here, offered next to the system's content picker (see SelectionCreator): choosing it answers
// action=callback_record_video, which asks the caller to record the video with its own recorder.
package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MatisseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes at once with no screen, unlike Matisse's media-grid picker.
        setResult(RESULT_OK, new Intent().putExtra("action", "callback_record_video"));
        finish();
    }
}
