package com.cyrofen.cams.util;

import android.app.Activity;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrofen.cams.R;

/**
 * 页面右上角的更多菜单（底部弹出）：1 微信好友，2 朋友圈，9 复制链接
 */
public class MenuDialogManager {

    private static MenuDialogManager instance = new MenuDialogManager();

    private BottomSheetDialog dialog;

    public static MenuDialogManager getInstance() {
        return instance;
    }

    public void show(Activity activity, final MoreMenuListener listener) {
        dismiss();
        dialog = new BottomSheetDialog(activity);
        View view = View.inflate(activity, R.layout.content_common_bottom_sheet_dialog, null);
        LinearLayout menuLayout = view.findViewById(R.id.menu_layout);
        addItem(activity, menuLayout, "微信好友", 1, listener);
        addItem(activity, menuLayout, "朋友圈", 2, listener);
        addItem(activity, menuLayout, "复制链接", 9, listener);
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    private void addItem(Activity activity, LinearLayout menuLayout, String text, final int menuId, final MoreMenuListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setBackgroundResource(menuLayout.getChildCount() == 0 ? R.drawable.shape_bottom_menu_first_bg : R.drawable.shape_bottom_menu_row_bg);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onMenuClick(menuId);
            }
        });
        menuLayout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(activity, 56)));
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    public interface MoreMenuListener {
        void onMenuClick(int menuId);
    }
}
