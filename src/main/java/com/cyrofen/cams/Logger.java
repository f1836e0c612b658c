package com.cyrofen.cams;

import android.util.Log;

/**
 * 调试日志
 */
public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
