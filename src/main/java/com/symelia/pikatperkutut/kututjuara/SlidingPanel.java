/*
 * A LinearLayout that reads a duration attribute and loads the fade animation when it is inflated,
 * and keeps a hidden flag. It also carries a listener that takes the panel out of layout once an
 * animation ends. SavedState adds one int to the superclass state when the view state goes through
 * a Parcel.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	/**
	 * Animation length; the constructor replaces this with the duration attribute.
	 */
	private int duration = 300;

	private boolean hidden = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// 300 is used when the duration attribute is absent. The array must be recycled once read.
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = styled.getInt(R.styleable.SlidingPanel_duration, 300);
		styled.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState
	{
		int state;

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			// The int is written after the superclass state, so the Parcel constructor must call
			// super(in) before reading it back in the same order.
			out.writeInt(state);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in)
		{
			super(in);
			state = in.readInt();
		}
	}

	Animation.AnimationListener hideListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationStart(Animation animation)
		{
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// GONE removes the panel from layout, where INVISIBLE would keep its space. This only
			// runs for animations that have this listener attached.
			setVisibility(GONE);
		}
	};
}
