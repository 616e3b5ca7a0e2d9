/*
 * A LinearLayout panel with an animation duration read from the panelDuration attribute, and a
 * fade animation loaded from resources. Its animation listener sets the panel to GONE when an
 * animation ends, so a finished fade removes the panel from layout. SavedState carries one height
 * value through a Parcel after the base view state.
 */
package com.mivorio.dev641680.app742068;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    /**
     * Only takes effect once it is attached to an animation; on end it hides the panel and frees
     * its layout space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // 300 is used when panelDuration is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Writes height after the superclass data, and the Parcel constructor reads it back in the
     * same order. The two orders must stay in step.
     */
    static class SavedState extends View.BaseSavedState
    {
        int height;

        private SavedState(Parcel in)
        {
            super(in);
            height = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(height);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState and its arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
