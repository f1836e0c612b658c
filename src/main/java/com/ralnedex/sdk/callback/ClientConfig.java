/*
 * ZGleWebViewClient may call it once per matching domain for one request.
 */
package com.ralnedex.sdk.callback;

import android.webkit.WebResourceResponse;

/**
 * 为指定域名的资源请求提供本地应答（ZGleWebViewClient 只对其 domains 中的地址调用）
 *
 * @return 本地资源；null 表示照常从网络加载
 */
public interface ClientConfig {
    WebResourceResponse interceptRequest(String domain, String url);
}
