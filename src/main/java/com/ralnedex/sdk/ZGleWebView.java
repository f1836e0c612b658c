/*
 * A WebView subclass that sets up JavaScript, storage, scrolling and zoom settings at construction
 * and attaches its own chrome and page clients. Chrome events come back through chromeListener,
 * which updates the custom-view flag and the progress bar and forwards page titles to the
 * callback. An error overlay is added to the activity's decor view, placed below the web view's
 * top edge, and a tap on it reloads refreshUrl. onKeyDown decides in turn whether the back key
 * leaves a custom view, dismisses the overlay, steps back through history, or goes to the host.
 */
package com.ralnedex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralnedex.jsbridge.BridgeWebView;
import com.ralnedex.sdk.callback.ClientConfig;
import com.ralnedex.sdk.callback.WebViewCallback;
import com.ralnedex.sdk.res.R;

public class ZGleWebView extends BridgeWebView {

    private static final String TAG = "ZGleWebView";

    private Context context;
    private ZGleWebChromeClient  webChromeClient;
    private ZGleWebViewClient  webViewClient;
    private ZGleWebViewJSInterface  jsInterface;
    /**
     * Created on the first setProgressBar call and kept; a later call with a different bar only
     * shows the existing helper again.
     */
    public ProgressHelper progressHelper;
    /**
     * Set by chromeListener when the chrome client enters or leaves a custom view, and read by
     * onKeyDown.
     */
    private boolean inCustomView;
    /**
     * The overlay currently attached to the decor view; its tag is how showOverlay tells whether a
     * new view replaces it.
     */
    private View errorView;
    private View closeView;
    private String refreshUrl;
    private DialogFragment dialogFragment;
    private WebViewCallback webViewCallback;

    /**
     * When false, the back key never moves through page history here and falls through to the
     * host.
     */
    public boolean canBackPreviousPage = false;
    public String extensionScript;

    public ZGleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initWebSettings(false);
    }

    public ZGleWebView(Context context) {
        super(context);
        this.context = context;

        initWebSettings(false);
    }

    /**
     * Returns this so calls can be chained with setCloseView.
     */
    public ZGleWebView setProgressBar(ProgressBar progressBar) {
        if (progressHelper == null) {
            progressHelper = new ProgressHelper(context, progressBar);
        }

        progressHelper.show();

        return this;
    }

    public ZGleWebView setCloseView(View view) {
        this.closeView = view;
        return this;
    }

    public View getCloseView() {
        return this.closeView;
    }

    /**
     * Writes straight into the client built in initWebSettings, so the constructor must already
     * have run.
     */
    public void setClientConfig(ClientConfig clientConfig, String[] domains) {
        webViewClient.clientConfig = clientConfig;
        webViewClient.domains = domains;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initWebSettings(boolean zoom) {
        setFocusable(true);
        requestFocus();
        requestFocusFromTouch();

        WebSettings webSettings = getSettings();
        String ua = webSettings.getUserAgentString();
        // Appends a marker to whatever user agent string the platform reports, so pages can see
        // it.
        webSettings.setUserAgentString(ua + "; appZGle");

        //启用 js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        //启用 DOM 缓存
        webSettings.setDomStorageEnabled(true);
        // These file URL access settings exist only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
        }
        // Both constructors pass false, so only the non-zoom branch runs.
        if (zoom) {
            //支持缩放操作
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            setInitialScale(100);
        } else {
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setTextZoom(100);

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        //不显示水平滚动条
        setHorizontalScrollBarEnabled(false);
        setHorizontalScrollbarOverlay(false);
        //不显示竖直滚动条
        setVerticalScrollBarEnabled(false);
        // chromeListener is already set here, because field initializers run after super() and
        // before the rest of the constructor body.
        webChromeClient = new ZGleWebChromeClient(getContext(), this);
        this.setWebChromeClient(webChromeClient);
        webChromeClient.setChromeListener(chromeListener);
        webViewClient = new ZGleWebViewClient(getContext(), this);
        this.setWebViewClient(webViewClient);
    }

    public void setCanBackPreviousPage(boolean canBackPreviousPage) {
        this.canBackPreviousPage = canBackPreviousPage;
    }

    //显示错误框
    public View showErrorView() {
        // The first call inflates the default layout tagged "default" and adds it; later calls
        // reuse the same view with the same tag, so it is only made visible again.
        if (errorView == null) {
            View view = View.inflate(context, R.layout.layout_webview_access_error, null);
            view.setTag("default");
            showOverlay(view);
        } else {
            showOverlay(errorView);
        }

        return errorView;
    }

    private void showOverlay(View view) {
        // The context must be an Activity whose decor view is a FrameLayout, or this cast throws.
        FrameLayout decor = (FrameLayout) ((Activity) context).getWindow().getDecorView();

        int location[] = new int[2];
        getLocationOnScreen(location);

        // A view with a different tag replaces the old overlay; one with an equal tag keeps it in
        // place.
        if (this.errorView != null && !this.errorView.getTag().equals(view.getTag())) {
            decor.removeView(this.errorView);
            this.errorView = null;
        }

        if (this.errorView == null) {
            this.errorView = view;

            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            // The overlay starts at the web view's on-screen y, so if the web view's top is at 200
            // px, everything above 200 px stays visible.
            layout.topMargin = location[1];

            this.errorView.setLayoutParams(layout);
            decor.addView(this.errorView);
        }

        this.errorView.setVisibility(View.VISIBLE);

        this.errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String refreshUrl = getRefreshUrl();
                if (refreshUrl != null && refreshUrl.indexOf("http") == 0) {
                    view.setVisibility(View.GONE);
                    loadUrl(refreshUrl);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The checks run in order: custom view first, then the error overlay, then history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView) {
                webChromeClient.onHideCustomView();
                return true;
            }

            //如果有 errorView 则隐藏，并且不再继续向上执行
            if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
                // The overlay is hidden in either case; returning false when there is no history
                // lets the host handle the key.
                errorView.setVisibility(View.GONE);
                if (canGoBack()) {
                    goBack();
                    return true;
                }

                return false;
            }
            //获得网页返回上一页的权限
            if (canBackPreviousPage) {
                if (canGoBack()) {
                    goBack();
                    return true;
                }
                if (!canGoBack()) {
                    //如果没有上一页，则关闭Activity或Dialog
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                    // Returning false lets an Activity run its own back handling; for any other
                    // context the key is consumed.
                    if (context instanceof Activity) {
                        return false;
                    }
                    return true;
                }
            }

        }

        // Keys other than back, and back when canBackPreviousPage is false, are not handled here.
        return false;
    }

    /**
     * Routes chrome client events into this view's state; progress is ignored until setProgressBar
     * has created the helper.
     */
    private ZGleWebChromeClient.ChromeListener chromeListener = new ZGleWebChromeClient.ChromeListener() {
        @Override
        public void onCustomViewChanged(boolean status) {
            inCustomView = status;
        }

        @Override
        public void onReceivedTitle(String url, String title) {
            if (webViewCallback != null) {
                webViewCallback.onReceivedTitle(url, title);
            }
        }

        //设置进度
        @Override
        public void onProgressChanged(int newProgress) {
            if (progressHelper != null) {
                progressHelper.setProgress(newProgress);
            }
        }
    };

    /**
     * 获取 ZGleWebChromeClient
     *
     * @return ZGleWebChromeClient
     */
    public ZGleWebChromeClient getmZGleWebChromeClient() {
        return this.webChromeClient;
    }

    /**
     * 获取 ZGleWebViewClient
     *
     * @return ZGleWebViewClient
     */
    public ZGleWebViewClient getmZGleWebViewClient() {
        return this.webViewClient;
    }

    /**
     * 获取 ZGleWebViewJSInterface
     *
     * @return ZGleWebViewJSInterface
     */
    public ZGleWebViewJSInterface getmZGleWebViewJSInterface() {
        return this.jsInterface;
    }

    public String getRefreshUrl() {
        return refreshUrl;
    }
    //设置发生错误时要返回的页面
    public void setRefreshUrl(String refreshUrl) {
        this.refreshUrl = refreshUrl;
    }

    public void setWebViewCallback(WebViewCallback callback) {
        this.webViewCallback = callback;
    }
}
