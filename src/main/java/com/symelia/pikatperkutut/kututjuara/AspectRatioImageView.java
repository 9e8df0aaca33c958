/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio within the space that
 * measuring allows. The constructor reads four styled attributes once into final fields. onMeasure
 * may first shrink the available content area to a fraction of a chosen ancestor's size. Then,
 * according to the adjust flags, it scales the drawable's intrinsic size into that area and hands
 * exact specs to ImageView. With no drawable, no flags or no usable intrinsic size, measuring
 * falls through to ImageView unchanged.
 */
package com.symelia.pikatperkutut.kututjuara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * A value of -1 (the default) means no ancestor is looked up.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's size used as an upper bound. When both ratios are 1.0, the
	 * ancestor lookup is skipped even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// adjustFlags is a bit set: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so a value
		// of 3 enables both.
		adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 1) == 1;
		adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjustFlags, 0) & 2) == 2;
		parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int specWidth = MeasureSpec.getSize(widthMeasureSpec);
	    int specHeight = MeasureSpec.getSize(heightMeasureSpec);
	    int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
	    double specWidthExcPadding;
	    double specHeightExcPadding;
	    int widthPadding = getPaddingLeft() + getPaddingRight();
	    int heightPadding = getPaddingTop() + getPaddingBottom();
		// Content size is the spec size minus padding. It can be negative when the padding exceeds
		// the spec.
		specWidthExcPadding = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		specHeightExcPadding = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
	    
		if ((parentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			// Walks up the hierarchy to the first View whose id equals parentId, and stops at the
			// first parent that is not a View.
			while (parent != null && parent instanceof View) {
				View parentView = (View) parent;
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						double maxW;
						double maxH;
						// Only a positive layout size is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured size from its last
						// pass is used instead. Example: a width of 600, a widthRatio of 0.5 and
						// 20 padding give maxW = 280.
						if (params.width > 0) {
							maxW = params.width * widthRatio - widthPadding;
						}
						else {
							maxW = parentView.getMeasuredWidth() * widthRatio - widthPadding;
						}
						
						if (params.height > 0) {
							maxH = params.height * heightRatio - heightPadding;
						}
						else {
							maxH = parentView.getMeasuredHeight() * heightRatio - heightPadding;
						}

						// The cap only ever narrows the area. A non-positive bound, such as an
						// ancestor that has not been measured yet, is ignored.
						if ((maxW > 0)  && (specWidthExcPadding > maxW)) {
							specWidthExcPadding = maxW;
						}
						if ((maxH > 0)  && (specHeightExcPadding > maxH)) {
							specHeightExcPadding = maxH;
						}
					}
					
					// The search ends at the first matching ancestor, even when it has no layout
					// params.
					break;
				}
				
				parent = parent.getParent();
			}
		}
		
	    Drawable d = getDrawable();

	    if (d != null) {
	    	if (adjustWidth && adjustHeight) {
		        double intrinsicWidth = d.getIntrinsicWidth();
		        double intrinsicHeight = d.getIntrinsicHeight();
		        
		        // A drawable without an intrinsic size reports a non-positive value, so default
		        // measuring is used.
		        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
		        	// Scale the image uniformly so that it fits within the available space
			        double widthScale = Math.abs(specWidthExcPadding / intrinsicWidth);
			        double heightScale = Math.abs(specHeightExcPadding / intrinsicHeight);
			        // The smaller scale keeps both sides inside the area. Example: a 400x300
			        // content area and a 200x100 image give scales of 2.0 and 3.0, so the image
			        // becomes 400x200 plus padding. Adding 0.5 before the cast rounds to the
			        // nearest pixel.
			        double minScale = Math.min(widthScale, heightScale);
			        specWidth = (int) (intrinsicWidth * minScale + 0.5) + widthPadding;
			        specHeight = (int) (intrinsicHeight * minScale + 0.5) + heightPadding;
			    	super.onMeasure(
			    		MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
			            MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
		        }
		        else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	    	}
	    	else if (adjustWidth) {
		        double width = d.getIntrinsicWidth();
	    		double height = d.getIntrinsicHeight();
		    	if (width > 0) {
	        		// Height follows the content width, and the width spec is passed on as given.
	        		// Example: a content width of 300 and a 200x100 image give a height of 150
	        		// plus padding.
	        		specHeight = (int) (specWidthExcPadding * height / width + 0.5) + heightPadding;
	        		super.onMeasure(widthMeasureSpec,
	        			MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
		    	}
		        else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	    	}
	    	else if (adjustHeight) {
	    		double height = d.getIntrinsicHeight();
	    		double width = d.getIntrinsicWidth();
		    	if (height > 0) {
		    		// Mirror of the width case: a content height of 150 and a 200x100 image give a
		    		// width of 300 plus padding.
		    		specWidth = (int) (specHeightExcPadding * width / height + 0.5) + widthPadding;
		    		super.onMeasure(
		    			MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		    	}
		        else {
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
	    	}
	    	else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    }
	    else {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
}
