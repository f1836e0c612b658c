/*
 * Draws a rounded, shadowed bubble behind its children, with a triangular arrow on one side that
 * sits inside that side's padding. initAttributes reads the colour, shadow, corner radius, arrow
 * side and offset once. onSizeChanged turns the padding and size into bounds and arrowPoint, and
 * onDraw builds one path from both. The side codes are 1 left, 2 top, 3 right and 4 bottom.
 */
package com.cyrofen.cams.extended;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrofen.cams.AttrIds;

public class BubbleLayout extends FrameLayout {
    private Paint paint;

    private Path path;

    private   RectF bounds;
    private   Point arrowPoint;
    private   int   arrowDirection;
    private   int triangleOffset;

    /**
     * 圆角
     */
    private int cornerRadius;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Values are read by index into AttrIds.Styleables.BubbleLayout: 0 background, 1 arrow
        // side (default 4, bottom), 2 arrow offset, 3 corner radius, 4 shadow colour, 5 shadow
        // size.
        TypedArray ta = context.obtainStyledAttributes(attrs, AttrIds.Styleables.BubbleLayout);
        int backgroundColor = ta.getColor(0, Color.WHITE);
        int shadowColor = ta.getColor(4, Color.parseColor("#999999"));
        // The fallback uses COMPLEX_UNIT_PX, so it is 4 raw pixels, not density scaled.
        int shadowSize = ta.getDimensionPixelSize(5, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 4,
                                                                                     getResources()
                                                                                             .getDisplayMetrics())); // 阴影发散宽度

        cornerRadius = ta.getDimensionPixelSize(3, 0);
        arrowDirection = ta.getInt(1, 4);
        triangleOffset = ta.getDimensionPixelOffset(2, 0);
        ta.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setShadowLayer(shadowSize, 0, 0, shadowColor);

        path = new Path();
        bounds = new RectF();
        arrowPoint = new Point();

        // FrameLayout skips onDraw by default, so drawing is switched on here. The software layer
        // is needed because hardware acceleration on older Android versions does not draw a shadow
        // layer on a path.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
        protected void onDraw(Canvas canvas) {
        // super.onDraw runs before the bubble, and children are drawn after onDraw returns, so the
        // bubble stays beneath them.
        super.onDraw(canvas);

        int x = arrowPoint.x;
        int y = arrowPoint.y;
        // arrowPoint stays at (0,0) until onSizeChanged runs, so nothing is drawn before the first
        // layout. An unknown side code also draws nothing.
        if (x > 0 && y > 0) {
            path.reset();
            switch (arrowDirection) {
                case 1:
                    drawLeftArrow(canvas);
                    break;
                case 2:
                    drawTopArrow(canvas);
                    break;
                case 3:
                    drawRightArrow(canvas);
                    break;
                case 4:
                    drawBottomArrow(canvas);
                    break;
            }
        }
    }

    /**
     * 绘制左侧尖角
     */
    private void drawLeftArrow(Canvas canvas) {
        //Left
        //Triangle
        int triangleWidth = getPaddingLeft();
        // The triangle is sized by the padding on its side, so zero padding skips the whole
        // bubble, body included.
        if (triangleWidth == 0) {
            return;
        }

        path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        // The base lies on the body's left edge and the tip points half the padding outward. With
        // paddingLeft 20 and height 100 the points are (20,40), (10,50) and (20,60).
        path.moveTo(arrowPoint.x, arrowPoint.y - (triangleWidth / 2));
        path.lineTo(arrowPoint.x - (triangleWidth / 2), arrowPoint.y);
        path.lineTo(arrowPoint.x, arrowPoint.y + (triangleWidth / 2));
        path.close();

        canvas.drawPath(path, paint);
    }

    private void drawTopArrow(Canvas canvas) {
        //Top
        //Triangle
        int triangleHeight = getPaddingTop();
        if (triangleHeight == 0) {
            return;
        }

        path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        path.moveTo(arrowPoint.x + (triangleHeight / 2), arrowPoint.y);
        path.lineTo(arrowPoint.x, arrowPoint.y - (triangleHeight / 2));
        path.lineTo(arrowPoint.x - (triangleHeight / 2), arrowPoint.y);
        path.close();

        canvas.drawPath(path, paint);
    }

    private void drawRightArrow(Canvas canvas) {
        //Right
        //Triangle
        int triangleWidth = getPaddingRight();
        if (triangleWidth == 0) {
            return;
        }

        path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        path.moveTo(arrowPoint.x, arrowPoint.y - (triangleWidth / 2));
        path.lineTo(arrowPoint.x + (triangleWidth / 2), arrowPoint.y);
        path.lineTo(arrowPoint.x, arrowPoint.y + (triangleWidth / 2));
        path.close();

        canvas.drawPath(path, paint);
    }

    private void drawBottomArrow(Canvas canvas) {
        //Bottom
        //Triangle
        int triangleHeight = getPaddingBottom();
        if (triangleHeight == 0) {
            return;
        }

        path.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        path.moveTo(arrowPoint.x + (triangleHeight / 2), arrowPoint.y);
        path.lineTo(arrowPoint.x, arrowPoint.y + (triangleHeight / 2));
        path.lineTo(arrowPoint.x - (triangleHeight / 2), arrowPoint.y);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * Recomputes the body as the view minus its padding and centres the arrow on the chosen side.
     * It then re-applies any stored offset, so an offset survives size changes.
     */
    @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds.left = getPaddingLeft();
        bounds.top = getPaddingTop();
        bounds.right = w - getPaddingRight();
        bounds.bottom = h - getPaddingBottom();

        switch (arrowDirection) {
            case 1:
                arrowPoint.x = getPaddingLeft();
                arrowPoint.y = h / 2;
                break;
            case 2:
                arrowPoint.x = w / 2;
                arrowPoint.y = getPaddingTop();
                break;
            case 3:
                arrowPoint.x = w - getPaddingRight();
                arrowPoint.y = h / 2;
                break;
            case 4:
                arrowPoint.x = w / 2;
                arrowPoint.y = h - getPaddingBottom();
                break;
        }

        //设置尖角偏移量
        if (triangleOffset != 0) {
            applyTriangleOffset();
        }
    }

    /**
     * 设置三角偏移量(正右负左，正下负上)
     */
    public void setTriangleOffset(int triangleOffset) {
        // The offset is added to the current arrowPoint rather than to the centred position.
        // Repeated calls therefore add up until the next onSizeChanged rebuilds the point from the
        // stored value.
        this.triangleOffset = triangleOffset;
        applyTriangleOffset();

        invalidate();//重新绘制
    }

    private void applyTriangleOffset() {
        // Left and right arrows move along y, top and bottom arrows along x. With a left arrow
        // centred at y 50, an offset of 15 puts the tip at y 65.
        switch (arrowDirection) {
            case 1: //左偏移
            case 3: //右偏移
                arrowPoint.y += triangleOffset;
                break;
            case 2: //上偏移
            case 4: //下偏移
                arrowPoint.x += triangleOffset;
                break;
        }
    }
}
