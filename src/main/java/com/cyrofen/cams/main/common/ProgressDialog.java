/*
 * Shows publish progress on a 0–100 scale in one of two modes, chosen by the constructor: it
 * either toggles a ProgressBar that already sits on the page, or shows a non-cancelable
 * AlertDialog inflated from a layout with a hint and a cancel button. Every method checks whether
 * dialog is null to tell the modes apart. show() resets progress to 0 before showing. showSuccess
 * dismisses and showFailure only hides, and each then shows a toast.
 */
package com.cyrofen.cams.main.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrofen.cams.R;
import com.cyrofen.cams.util.ToastUtils;
import com.cyrofen.cams.util.VideoUploader;

/**
 * 发布进度。用页面上的进度条构造时只显示进度条；用视频上传器构造时是一个带提示和取消按钮的进度框，
 * 取消交给上传器的 CancelCallback。
 */
public class ProgressDialog {
    private final Context context;
    private ProgressBar progressBar;
    private TextView hintView;
    /**
     * Null in page-bar mode, and every method uses that null to pick its branch.
     */
    private AlertDialog dialog;

    public ProgressDialog(Context context, ProgressBar progressBar) {
        this.context = context;
        this.progressBar = progressBar;
        progressBar.setMax(100);
    }

    public ProgressDialog(Context context, final VideoUploader uploader) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_common_progress_dialog, null);
        progressBar = view.findViewById(R.id.progress_pb);
        progressBar.setMax(100);
        hintView = view.findViewById(R.id.msg_tv);
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploader.requestCancel();
            }
        });
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so the
        // user can only leave through the cancel button, which calls uploader.requestCancel.
        dialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
    }

    public void show() {
        progressBar.setProgress(0);
        if (dialog != null) {
            dialog.show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (dialog != null) {
            dialog.hide();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        if (dialog != null) {
            // This guard means a dialog that was never shown, or was already closed, is not
            // dismissed again.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setProgress(int value) {
        progressBar.setProgress(value);
    }

    public void updateProgress(int value, String hint) {
        progressBar.setProgress(value);
        // A null or empty hint leaves the previous text in place. In page-bar mode hintView is
        // null, so hints are ignored.
        if (hintView != null && hint != null && hint.length() > 0) {
            hintView.setText(hint);
        }
    }

    public void showSuccess() {
        dismiss();
        ToastUtils.show(context, "发布成功");
    }

    public void showFailure() {
        // hide keeps the dialog instance rather than dismissing it, so a later show() can reuse it
        // and start again from 0.
        hide();
        ToastUtils.show(context, "发布失败");
    }
}
