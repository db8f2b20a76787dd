/*
 * A LinearLayout that reads android:duration (300 ms if absent) for a fade animation and sets
 * itself GONE when that animation ends. It also declares a saved-state type that parcels a
 * visibility int after the superclass state.
 */
package com.dalnelio.jjmht;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Milliseconds; replaced in the constructor by the styled attribute when it is set.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The TypedArray is recycled immediately because it is pooled.
        duration = array.getInt(R.styleable.SlidingPanel_android_duration, 300);
        array.recycle();
        // Duration and listener are applied once here, so every run of this animation uses them.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE, not INVISIBLE, so the panel also stops taking layout space once the fade ends.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Fields must be read in the same order writeToParcel wrote them: superclass state first,
         * then visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }
    }
}
