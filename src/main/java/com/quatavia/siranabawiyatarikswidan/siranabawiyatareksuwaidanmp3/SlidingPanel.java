/*
 * A LinearLayout that reads its panel duration from XML attributes and loads a fade animation
 * once, when it is constructed. It also holds a listener that hides the panel when an animation
 * ends. A nested saved-state type carries one int through the view's parcel, written after the
 * base state and read back in that same order.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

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
	 * Holds one int alongside the standard view state, and is rebuilt from a parcel by the CREATOR
	 * below.
	 */
	static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int value;

        private SavedState(Parcel in) {
            super(in);
            // Read after super(in) because writeToParcel writes the base state first; if either
            // order changes, the int is read from the wrong place in the parcel.
            this.value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.value);
        }
    }


	private int duration = 300;
	private boolean hidden = false;
	private Animation animation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The TypedArray is recycled right after the one read, so no other attribute can be read
		// from it below.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// When the attribute is absent the duration stays 300.
		duration = array.getInt(R.styleable.SlidingPanel_panelDuration, 300);
		array.recycle();

		// Loaded once per panel, so every fade reuses this single Animation instance.
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Sets the panel to GONE when an animation finishes, so the panel stays on screen while it
	 * fades and then gives up its layout space; the start and repeat events are ignored.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};
}
