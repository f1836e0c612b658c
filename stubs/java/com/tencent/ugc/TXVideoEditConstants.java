// Stand-in for the Tencent UGC SDK's TXVideoEditConstants (not served here): only the video info record is used.
package com.tencent.ugc;

import android.graphics.Bitmap;

public class TXVideoEditConstants {

    public static class TXVideoInfo {
        // 毫秒
        public long duration;
        public Bitmap coverImage;
    }
}
