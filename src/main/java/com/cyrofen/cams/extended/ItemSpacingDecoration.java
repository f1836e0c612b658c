/*
 * Gives each item offsets so that a linear list or a GridLayoutManager grid gets equal outer
 * margins and equal gaps. Each item's column and row come from the grid's span lookup.
 */
package com.cyrofen.cams.extended;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrofen.cams.util.DensityUtils;

/**
 * 纵向列表、网格的 item 间距（dp）：每个 item 四周留出同样的间距，相邻 item 之间也是这个间距
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            // Items with no adapter position keep the offsets they were given.
            return;
        }
        int space = DensityUtils.dp2px(parent.getContext(), spacing);

        int spanCount = 1;
        int spanIndex = 0;
        boolean firstLine = position == 0;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            spanCount = gridLayoutManager.getSpanCount();
            GridLayoutManager.SpanSizeLookup lookup = gridLayoutManager.getSpanSizeLookup();
            spanIndex = lookup.getSpanIndex(position, spanCount);
            firstLine = lookup.getSpanGroupIndex(position, spanCount) == 0;
        }

        // 每列分到 space * (spanCount + 1) / spanCount，列与列之间、两边都是 space
        outRect.left = space - spanIndex * space / spanCount;
        outRect.right = (spanIndex + 1) * space / spanCount;
        // Only the first row gets a top offset; every row's bottom offset then forms the gap below
        // it.
        outRect.top = firstLine ? space : 0;
        outRect.bottom = space;
    }
}
