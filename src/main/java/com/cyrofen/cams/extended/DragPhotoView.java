/*
 * dispatchTouchEvent sees raw touch positions before the base class does. Once a downward pull
 * starts while the photo is unzoomed, it cancels the base gestures and passes the offset to drag.
 * drag updates the translate, scale and alpha fields that onDraw applies. On release, a pull past
 * a sixth of the height goes to the exit listener; otherwise springBack animates the fields back
 * to rest. prepareExit and setBackgroundAlpha let a caller run its own exit animation on those
 * same fields.
 */
package com.cyrofen.cams.extended;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * PhotoView that paints its own black background and, at scale 1, can be dragged down: the photo
 * follows the finger and shrinks, and the background fades. Let go past the threshold, it reports
 * onExit; otherwise it springs back. A single tap reports onTap.
 */
public class DragPhotoView extends PhotoView {
    private static final float MIN_DRAG_SCALE = 0.5f;

    private Paint backgroundPaint;
    private int backgroundAlpha = 255;
    private float translateX;
    private float translateY;
    private float dragScale = 1;
    private float downX;
    private float downY;
    private boolean dragging;
    private int touchSlop;
    private OnTapListener tapListener;
    private OnExitListener exitListener;

    public DragPhotoView(Context context) {
        super(context);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (tapListener != null) {
                    tapListener.onTap(DragPhotoView.this);
                }
            }
        });
    }

    public void setBackgroundAlpha(int alpha) {
        backgroundAlpha = alpha;
        invalidate();
    }

    /**
     * Before the exit animation: no background, and the shrunk photo drawn from the view's top
     * left corner, so the caller can move the view itself.
     */
    public void prepareExit() {
        backgroundAlpha = 0;
        // Scaling about the centre puts the photo's left edge at width × (1 − scale) / 2, and this
        // shift cancels that offset. For a width of 1000 and a scale of 0.75, the shift is −125.
        translateX = -getWidth() * (1 - dragScale) / 2;
        translateY = -getHeight() * (1 - dragScale) / 2;
        invalidate();
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    public void setOnExitListener(OnExitListener listener) {
        exitListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        backgroundPaint.setAlpha(backgroundAlpha);
        // The backdrop is drawn before save, so the drag translate and scale never affect it and
        // it always fills the whole view.
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(dragScale, dragScale, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A drag starts only when the photo is at roughly its unzoomed scale (1.01 allows
                // for rounding), one finger is down, and the finger has moved down past the touch
                // slop by more than it moved sideways. Other moves stay with the base class for
                // panning and zooming.
                if (!dragging && getScale() <= 1.01f && event.getPointerCount() == 1
                        && dy > touchSlop && dy > Math.abs(dx)) {
                    dragging = true;
                    if (getParent() != null) {
                        // Keeps the parent from intercepting the rest of this gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // The zoom and tap gestures underneath stop here.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    drag(dx, dy);
                    // The event is consumed here, so the base class receives no more moves while
                    // the drag lasts.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // For a height of 1200 the threshold is 200 pixels of downward offset. Without
                    // an exit listener the photo always springs back.
                    if (translateY > getHeight() / 6f && exitListener != null) {
                        exitListener.onExit(this, translateX, translateY, getWidth() * dragScale,
                                getHeight() * dragScale);
                    } else {
                        springBack();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void drag(float dx, float dy) {
        translateX = dx;
        // Upward movement is clamped to 0, so the photo never rises above its rest position; the
        // sideways offset follows the finger freely.
        translateY = Math.max(dy, 0);
        float height = getHeight() > 0 ? getHeight() : 1;
        // For a height of 1200 and a pull of 300, the scale is 0.75 and the alpha is 127. At half
        // the height the alpha reaches 0 and the scale reaches MIN_DRAG_SCALE.
        dragScale = Math.max(MIN_DRAG_SCALE, 1 - translateY / height);
        backgroundAlpha = (int) (255 * Math.max(0, 1 - 2 * translateY / height));
        invalidate();
    }

    private void springBack() {
        final float startX = translateX;
        final float startY = translateY;
        final float startScale = dragScale;
        final int startAlpha = backgroundAlpha;
        // f runs from 1 to 0 over 200 ms and moves each field linearly from its release value back
        // to rest: offset 0, scale 1, alpha 255.
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                translateX = startX * f;
                translateY = startY * f;
                dragScale = 1 - (1 - startScale) * f;
                backgroundAlpha = (int) (255 - (255 - startAlpha) * f);
                invalidate();
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    public interface OnTapListener {
        void onTap(DragPhotoView view);
    }

    public interface OnExitListener {
        void onExit(DragPhotoView view, float x, float y, float w, float h);
    }
}
