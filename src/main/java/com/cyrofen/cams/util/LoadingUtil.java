package com.cyrofen.cams.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中提示；dismiss 可在未显示时调用
 */
public class LoadingUtil {

    private static ProgressDialog dialog;

    public static void show(Context context, String msg) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
