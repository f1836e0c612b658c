/*
 * Re-injects the bridge script after every finished page load, because each navigation starts a
 * fresh page without it; the script itself skips installation when the bridge already exists.
 */
package com.ralnedex.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 每个页面加载完成后注入桥接脚本，页面即可使用 window.WebViewJavascriptBridge
 */
public class BridgeWebViewClient extends WebViewClient {

    private BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.evaluateJavascript(BridgeWebView.BRIDGE_SCRIPT, null);
    }
}
