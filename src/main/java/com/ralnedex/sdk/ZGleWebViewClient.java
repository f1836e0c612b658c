/*
 * Routes WebView resource requests for the configured domains to a ClientConfig and otherwise
 * falls back to the bridge client's handling. Page start and finish drive the owning ZGleWebView's
 * progress helper. On finish it also shows the close view when there is back history and runs the
 * view's extension script. A load error hands the failing address to the view and shows its error
 * view. Interception only happens once both public fields, clientConfig and domains, have been set
 * from outside.
 */
package com.ralnedex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.ralnedex.jsbridge.BridgeWebViewClient;
import com.ralnedex.sdk.callback.ClientConfig;

/**
 * 在桥接之上：指定域名的资源交给 clientConfig，页面出错时显示错误框，页面完成后执行 ZGleWebView.extensionScript 中的扩展脚本
 */
public class ZGleWebViewClient extends BridgeWebViewClient {

    /**
     * The view whose progress helper, close view, extension script and error view the callbacks
     * update.
     */
    private ZGleWebView webView;

    /**
     * Both must be non-null before any request is intercepted; with either missing, every request
     * goes straight to the bridge client.
     */
    public ClientConfig clientConfig;
    public String[] domains;

    public ZGleWebViewClient(Context context, ZGleWebView webView) {
        super(webView);
        this.webView = webView;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (clientConfig != null && domains != null) {
            for (String domain : domains) {
                if (url.contains(domain)) {
                    WebResourceResponse response = clientConfig.interceptRequest(domain, url);
                    if (response != null) {
                        return response;
                    }
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (webView.progressHelper != null) {
            webView.progressHelper.show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (webView.progressHelper != null) {
            webView.progressHelper.setProgress(100);
        }
        // 有历史页面时显示关闭按钮，可直接关闭整个页面
        if (webView.getCloseView() != null) {
            webView.getCloseView().setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
        }
        // Runs after every finished page, including reloads; a null or empty script is skipped.
        if (webView.extensionScript != null && webView.extensionScript.length() > 0) {
            webView.evaluateJavascript(webView.extensionScript, null);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        webView.setRefreshUrl(failingUrl);
        webView.showErrorView();
    }
}
