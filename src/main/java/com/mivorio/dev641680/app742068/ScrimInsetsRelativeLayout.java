/*
 * Lays out children as a RelativeLayout and paints a styled drawable into the system-window insets
 * over the children. The drawable comes from the ScrimInsetsFrameLayout styleable's
 * insetForeground attribute; fitSystemWindows records the insets, turns drawing on when a drawable
 * exists and schedules a redraw, and draw then fills the four margins.
 */
package com.mivorio.dev641680.app742068;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A {@link android.widget.RelativeLayout} is a view group that displays child
 * views in relative positions. This layout also draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;

    /**
     * Shared scratch Rect, set afresh before each strip is drawn.
     */
    private Rect scrimBounds = new Rect();
    private Rect insets;

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        // Without attributes the drawable stays null and no strips are ever drawn.
        if (arr == null) return;

        scrimDrawable = arr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        arr.recycle();

        // Suppresses self-drawing until insets arrive and a drawable is present.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            // Saved state restores the translation after the strips.
            int sc = canvas.save();
            // Offsetting by scroll pins the strips to the visible frame.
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
        // Copied so the stored insets are this view's own; returning true consumes them for the
        // children.
        insets = new Rect(inInsets);
        setWillNotDraw(scrimDrawable == null);
        // Redraws on the next animation frame to show the updated strips.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Allows the drawable to invalidate this view; cleared on detach so it no longer
            // drives redraws.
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

    /**
     * Declares no methods.
     */
    public interface OnInsetsCallback {
    }
}
