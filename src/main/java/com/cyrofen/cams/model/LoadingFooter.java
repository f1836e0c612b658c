/*
 * Keeps a list footer's state and mirrors it onto a bound TextView. setState and bindView both
 * store their input and then call show, so the two calls can come in either order.
 */
package com.cyrofen.cams.model;

import android.view.View;
import android.widget.TextView;

/**
 * 列表页脚：加载中、正常、已到底、无数据。状态改变时直接更新绑定的页脚文字
 */
public class LoadingFooter {

    public enum FooterState {
        Loading, Normal, TheEnd, Empty
    }

    private FooterState state = FooterState.Normal;
    private TextView footerView;

    public void setState(FooterState state) {
        this.state = state;
        show();
    }

    /**
     * 适配器绑定页脚时调用
     */
    public void bindView(TextView footerView) {
        // Replaces any earlier view. The old view is no longer updated and keeps its last text.
        this.footerView = footerView;
        show();
    }

    /**
     * A null view means nothing is bound yet, and the state waits for bindView. Normal maps to
     * empty text, which hides the view with INVISIBLE so it keeps its space in the layout.
     */
    private void show() {
        if (footerView == null) {
            return;
        }
        String text = "";
        switch (state) {
            case Loading:
                text = "正在加载…";
                break;
            case TheEnd:
                text = "已经到底了";
                break;
            case Empty:
                text = "暂无数据";
                break;
            default:
                break;
        }
        footerView.setText(text);
        footerView.setVisibility(text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
