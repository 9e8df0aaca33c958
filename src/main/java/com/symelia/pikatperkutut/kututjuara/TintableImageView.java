/*
 * An ImageView that reads a tint attribute, given as a color or a color-list resource. It applies
 * the tint as a SRC_IN color filter using the color for the current drawable state. Only the
 * constructors that take an AttributeSet load the tint. drawableStateChanged then re-applies the
 * filter whenever the state changes and the tint list is stateful.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	/**
	 * No attributes, so tintList stays null and no filter is set.
	 */
	public TintableImageView(Context context) { super(context); }

	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		loadTintAttributes(context, attrs, defStyleAttr);
	}

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	private void applyTint()
	{
		if (tintList != null)
		{
			// A state with no matching color falls back to TRANSPARENT, which under SRC_IN draws
			// the image fully transparent.
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
		}
	}

	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
		try
		{
			if (context != null)
			{
				final TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

				final int resId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource id goes through AppCompatResources, which can also resolve color-list
				// XML. An inline color has no id and is read directly.
				if (resId != 0)
				{
					this.tintList = AppCompatResources.getColorStateList(context, resId);
				}
				else
				{
					this.tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
				}
				array.recycle();
				applyTint();
			}
		}
		catch (Resources.NotFoundException e)
		{
			// Missing tint resource: the image stays untinted
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// A plain color was applied once at load. Only stateful lists, such as pressed versus
		// default, need the filter recomputed here.
		if (tintList != null && tintList.isStateful())
			applyTint();
	}
}
