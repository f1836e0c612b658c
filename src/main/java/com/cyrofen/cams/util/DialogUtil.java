package com.cyrofen.cams.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框与确认框，均返回显示的对话框
 */
public class DialogUtil {

    public static AlertDialog showAlert(Context context, String msg, String title) {
        return showAlert(context, msg, title, null);
    }

    public static AlertDialog showAlert(Context context, String msg, String title, DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", okListener)
                .show();
    }

    /**
     * cancelListener 为 null 时取消按钮只关闭对话框
     */
    public static AlertDialog showConfirm(Context context, String msg, String title,
                                          DialogInterface.OnClickListener okListener,
                                          DialogInterface.OnClickListener cancelListener) {
        return showConfirmWithButtons(context, msg, title, "确定", "取消", okListener, cancelListener);
    }

    public static AlertDialog showConfirmWithButtons(Context context, String msg, String title,
                                                     String okText, String cancelText,
                                                     DialogInterface.OnClickListener okListener,
                                                     DialogInterface.OnClickListener cancelListener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .show();
    }
}
