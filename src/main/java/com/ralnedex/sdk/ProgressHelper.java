/*
 * Drives a 0–100 progress bar for page loading: show resets and reveals it, and setProgress
 * updates it and hides it once loading reports 100.
 */
package com.ralnedex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * 页面加载进度条：显示时从 0 开始，到 100 时隐藏
 */
public class ProgressHelper {

    private ProgressBar progressBar;

    public ProgressHelper(Context context, ProgressBar progressBar) {
        this.progressBar = progressBar;
        progressBar.setMax(100);
    }

    public void show() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Values at or above 100 hide the bar, and any lower value shows it again, so 80 after 100
        // makes it reappear.
        if (progress >= 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
