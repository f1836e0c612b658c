/*
 * Keeps only the application context, then maps each request to an asset path and answers from
 * that asset when it exists. The path is the URL after the domain with any query string removed,
 * and the MIME type is chosen from its extension.
 */
package com.cyrofen.cams.web;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.ralnedex.sdk.callback.ClientConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * 用 App 自带的文件应答 SDK 资源：域名之后的路径对应 assets/sdk/ 下的同名文件，没有该文件时照常从网络加载
 */
public class DomainResourceInterceptor implements ClientConfig {

    private Context context;

    public DomainResourceInterceptor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public WebResourceResponse interceptRequest(String domain, String url) {
        // Everything after the first occurrence of domain is taken as the path. For example, a
        // remainder of "js/app.js?v=3" is cut below to "js/app.js" and opened as "sdk/js/app.js".
        String path = url.substring(url.indexOf(domain) + domain.length());
        int end = path.indexOf('?');
        if (end > -1) {
            path = path.substring(0, end);
        }
        // An empty path, as for a URL that ends at the domain, is never served from assets.
        if (path.length() == 0) {
            return null;
        }
        try {
            InputStream in = context.getAssets().open("sdk/" + path);
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            // js and css get fixed types; other extensions go to MimeTypeMap, which returns null
            // for unknown ones.
            String mimeType = "js".equals(extension) ? "application/javascript"
                    : "css".equals(extension) ? "text/css"
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new WebResourceResponse(mimeType, "utf-8", in);
        } catch (IOException e) {
            return null;
        }
    }
}
