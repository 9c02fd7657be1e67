/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using flags and ratios read once
 * from XML attributes in the constructor. During measurement the bound is the space the parent
 * offers, minus padding. When a target id and a ratio other than 1 are set, an ancestor with that
 * id can shrink the bound to a fraction of its own size. One dimension, or both, is then derived
 * from the drawable's proportions and passed to ImageView as an EXACTLY spec.
 */
package com.mivorio.dev455392.app963495;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set from bit value 1 of aspectRatio; when set alone, the width spec is kept and the height
	 * is derived from it.
	 */
	private final boolean useWidthRatio;
	/**
	 * Set from bit value 2; when set alone, the height spec is kept and the width is derived. With
	 * both bits (value 3) the drawable is fitted inside both bounds.
	 */
	private final boolean useHeightRatio;
	/**
	 * Id of an ancestor whose size caps the bounds; View.NO_ID, the default, turns the cap off.
	 */
	private final int ratioTargetId;
	/**
	 * Fraction of the target's width used as a width cap, default 1; when both ratios are 1 the
	 * target is not consulted at all.
	 */
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Inflation constructor; passes defStyle 0 so no default style attribute is applied.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Read the parameters from XML
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Bit 1 of the ratio target flags selects the width, bit 2 the height
		useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 1) == 1);
		
		useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 2) == 2);	
		
		ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
		
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// A TypedArray must be recycled after use; every value needed has already been copied into
		// the final fields.
		a.recycle();		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int widthPadding = getPaddingLeft() + getPaddingRight();
		int heightPadding = getPaddingTop() + getPaddingBottom();
		
		// Bounds exclude padding so that the derived content size can add the padding back when
		// the specs are built.
		double widthMax = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double heightMax = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		
		// Walks up the parent chain and stops at the first View with the target id; a non-View
		// parent such as the view root ends the loop with target null, leaving the bounds
		// unchanged.
		if (ratioTargetId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {			
			ViewParent parent = getParent();
			View target = null;
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == ratioTargetId) {
                    target = parentView;
                	break;
                }
                parent = parentView.getParent();
            }
            
            if (target != null) {
            	ViewGroup.LayoutParams params = target.getLayoutParams();
            	if (params != null) {
            		double widthTarget;
            		// A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
            		// are negative, so the target's last measured width is used instead. Example:
            		// width 600, widthRatio 0.5 and padding 20 give a cap of 600*0.5-20 = 280.
            		if (params.width > 0) {
            			widthTarget = params.width;
            		} else {
            			widthTarget = target.getMeasuredWidth();
            		}
            		widthTarget *= widthRatio;
            		widthTarget -= widthPadding;
            		
            		double heightTarget;
            		if (params.height > 0) {
            			heightTarget = params.height;
            		} else {
            			heightTarget = target.getMeasuredHeight();
            		}
            		heightTarget *= heightRatio;
            		heightTarget -= heightPadding;
            		
            		// The cap only ever tightens the bound: a non-positive target, or one larger
            		// than the offered size, leaves widthMax as it is.
            		if (widthTarget > 0 && widthMax > widthTarget) {            			
            			widthMax = widthTarget;
            		}
            		if (heightTarget > 0 && heightMax > heightTarget) {
            			heightMax = heightTarget;
            		}
            	}
            }            
		}
		
		final Drawable picDrawable = getDrawable();
		if (picDrawable != null) {
			if (useWidthRatio && useHeightRatio) {
				double myWidth = picDrawable.getIntrinsicWidth();
				double myHeight = picDrawable.getIntrinsicHeight();
				if (myWidth > 0 && myHeight > 0) {
					// The smaller scale keeps the whole image inside both bounds. Example: a
					// 200x100 drawable in 300x300 gives scales 1.5 and 3, so ratio 1.5 and content
					// 300x150 before padding; adding 0.5 rounds to the nearest pixel.
					double widthScale = widthMax / myWidth;
					double heightScale = heightMax / myHeight;
					double ratio = Math.min(Math.abs(widthScale), Math.abs(heightScale)); 
					int width = (int)(myWidth * ratio + 0.5) + widthPadding;
					int height = (int)(myHeight * ratio + 0.5) + heightPadding;
			         super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
			        		 MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			    } else {
			    	// A drawable with no intrinsic size reports -1, as a ColorDrawable does, and
			    	// falls back to normal ImageView measuring.
			    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
			    }
			} else if (useWidthRatio) {
				double myWidth = picDrawable.getIntrinsicWidth();
				if (myWidth > 0) {
					// Height follows the width bound: a 200x100 drawable with widthMax 400 gives
					// 100*400/200 = 200, plus vertical padding.
					int height = (int)(picDrawable.getIntrinsicHeight() * widthMax / myWidth + 0.5);
			        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + heightPadding, MeasureSpec.EXACTLY));
				} else {
			    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
				}
			} else if (useHeightRatio) {
				double myHeight = picDrawable.getIntrinsicHeight();
				if (myHeight > 0) {
					// Mirrors the width case: width = intrinsicWidth * heightMax /
					// intrinsicHeight, plus horizontal padding, while the height spec passes
					// through unchanged.
					int width = (int)(picDrawable.getIntrinsicWidth() * heightMax / myHeight + 0.5);
			        super.onMeasure(MeasureSpec.makeMeasureSpec(width + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
			    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
		}
	}
	
}
