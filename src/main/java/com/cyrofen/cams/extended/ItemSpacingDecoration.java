package com.cyrofen.cams.extended;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.cyrofen.cams.util.DensityUtils;

/**
 * 列表、网格的 item 间距（dp）：每个 item 四周留出同样的间距，相邻 item 之间也是这个间距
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
            return;
        }
        int space = DensityUtils.dp2px(parent.getContext(), spacing);

        int spanCount = 1;
        int spanIndex = 0;
        boolean firstLine = position == 0;
        boolean vertical = true;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            spanCount = gridLayoutManager.getSpanCount();
            GridLayoutManager.SpanSizeLookup lookup = gridLayoutManager.getSpanSizeLookup();
            spanIndex = lookup.getSpanIndex(position, spanCount);
            firstLine = lookup.getSpanGroupIndex(position, spanCount) == 0;
            vertical = gridLayoutManager.getOrientation() == GridLayoutManager.VERTICAL;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggered = (StaggeredGridLayoutManager) layoutManager;
            spanCount = staggered.getSpanCount();
            spanIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            firstLine = position < spanCount;
            vertical = staggered.getOrientation() == StaggeredGridLayoutManager.VERTICAL;
        } else if (layoutManager instanceof LinearLayoutManager) {
            vertical = ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;
        }

        // 横向：每列分到 space * (spanCount + 1) / spanCount，列与列之间、两边都是 space
        int start = space - spanIndex * space / spanCount;
        int end = (spanIndex + 1) * space / spanCount;
        if (vertical) {
            outRect.left = start;
            outRect.right = end;
            outRect.top = firstLine ? space : 0;
            outRect.bottom = space;
        } else {
            outRect.top = start;
            outRect.bottom = end;
            outRect.left = firstLine ? space : 0;
            outRect.right = space;
        }
    }
}
