/*
 * Replies even when no handler matches, so a waiting page callback is always released.
 */
package com.ralnedex.jsbridge;

/**
 * 没有注册同名处理器时使用：不做处理，回给页面空字符串
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack("");
        }
    }
}
