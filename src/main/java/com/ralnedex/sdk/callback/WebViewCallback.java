/*
 * Passes a page's address together with its title.
 */
package com.ralnedex.sdk.callback;

/**
 * 页面标题回调
 */
public interface WebViewCallback {
    void onReceivedTitle(String url, String title);
}
