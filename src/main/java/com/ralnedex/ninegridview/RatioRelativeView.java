/*
 * A RelativeLayout whose height is always its measured width times a ratio, which defaults to 1
 * for a square.
 */
package com.ralnedex.ninegridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RatioRelativeView extends RelativeLayout {

    private float mRatio = 1.0f;

    public RatioRelativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioRelativeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RatioRelativeView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidthSize = getMeasuredWidth();
        // The width comes from the parent's spec, and the height is then forced exactly: width 300
        // with ratio 0.75 gives 225.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (childWidthSize * mRatio), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The new ratio takes effect at the next measure; no layout is requested here.
     */
    public void setRatio(float ratio) {
        this.mRatio = ratio;
    }
}
