/*
 * Forwards title and progress events to a ChromeListener and handles full-screen video for the web
 * view. onShowCustomView places the page's video view over the whole window and hides the web
 * view; onHideCustomView reverses that and tells the page through the saved callback.
 * applyFullScreen runs on both transitions and on orientation changes, and it hides the status bar
 * only while a custom view is shown in landscape. Full screen works only when the context is an
 * Activity.
 */
package com.ralnedex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * 把标题、进度和全屏播放（视频）交给 ZGleWebView
 */
public class ZGleWebChromeClient extends WebChromeClient {

    private Context context;
    private ZGleWebView webView;
    private ChromeListener chromeListener;
    private View customView;
    private CustomViewCallback customViewCallback;
    /**
     * Starts as portrait, so the status bar stays visible until the host reports landscape through
     * setOrientation.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    public ZGleWebChromeClient(Context context, ZGleWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public void setChromeListener(ChromeListener chromeListener) {
        this.chromeListener = chromeListener;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (chromeListener != null) {
            // The listener receives the view's current URL together with the title.
            chromeListener.onReceivedTitle(view.getUrl(), title);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (chromeListener != null) {
            chromeListener.onProgressChanged(newProgress);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one is already shown, or a context that is not an Activity, is
        // refused by telling the page at once that the view is hidden.
        if (customView != null || !(context instanceof Activity)) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        FrameLayout decor = (FrameLayout) ((Activity) context).getWindow().getDecorView();
        // The custom view is added to the window's decor view at full size, so it covers the whole
        // window.
        decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // INVISIBLE rather than GONE keeps the web view's place in the layout while it is hidden.
        webView.setVisibility(View.INVISIBLE);
        applyFullScreen();
        if (chromeListener != null) {
            chromeListener.onCustomViewChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        // The cast is reached only with a shown custom view, and onShowCustomView sets one only
        // for an Activity context.
        FrameLayout decor = (FrameLayout) ((Activity) context).getWindow().getDecorView();
        decor.removeView(customView);
        // Cleared before applyFullScreen so that the full-screen flag is removed.
        customView = null;
        webView.setVisibility(View.VISIBLE);
        applyFullScreen();
        if (customViewCallback != null) {
            // Tells the page the custom view is gone; the callback is then cleared so it is called
            // only once.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        if (chromeListener != null) {
            chromeListener.onCustomViewChanged(false);
        }
    }

    /**
     * 屏幕方向变化时由宿主告知：全屏播放时横屏隐藏状态栏，竖屏显示
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        applyFullScreen();
    }

    private void applyFullScreen() {
        if (!(context instanceof Activity)) {
            return;
        }
        // A shown video in landscape adds FLAG_FULLSCREEN; turning back to portrait or closing the
        // video clears it.
        if (customView != null && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public interface ChromeListener {
        /**
         * status is true when full-screen video starts and false when it ends.
         */
        void onCustomViewChanged(boolean status);

        void onReceivedTitle(String url, String title);

        void onProgressChanged(int newProgress);
    }
}
