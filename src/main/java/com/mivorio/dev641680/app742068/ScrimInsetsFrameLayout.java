/*
 * Lays out children as a FrameLayout and paints a styled drawable over the system-window inset
 * margins, on top of the children. initAttributes reads the drawable, fitSystemWindows stores the
 * insets and enables drawing, and draw paints four edge strips from them, so nothing is painted
 * before the first fitSystemWindows call.
 */
package com.mivorio.dev641680.app742068;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    /**
     * Reused for every strip so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();
    private Rect insets;

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (arr == null) return;

        scrimDrawable = arr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        arr.recycle();

        // Self-drawing stays off until fitSystemWindows clears the flag, which it does only when a
        // drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            // With width 1080, height 1920 and insets top 63, bottom 126, left and right 0, the
            // strips are (0,0,1080,63), (0,1794,1080,1920) and two zero-width sides from row 63 to
            // 1794, so each corner is covered once.
            int sc = canvas.save();
            // The scroll offset keeps the strips on the visible edges rather than moving with
            // scrolled content; restoreToCount undoes it.
            canvas.translate(getScrollX(), getScrollY());
            
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height-insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect inInsets) {
        // Returning true consumes the insets, so children do not also apply them.
        insets = new Rect(inInsets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view when it changes state; cleared again on
            // detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
