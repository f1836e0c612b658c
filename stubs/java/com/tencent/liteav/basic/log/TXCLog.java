// Stand-in for the Tencent LiteAV SDK's TXCLog (not served here): writes to the platform log.
package com.tencent.liteav.basic.log;

import android.util.Log;

public class TXCLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
