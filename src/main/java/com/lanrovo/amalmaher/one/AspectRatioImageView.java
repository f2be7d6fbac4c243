package com.lanrovo.amalmaher.one;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself during measuring to keep the drawable's aspect ratio inside the
 * space it is given. That space can be further capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	 private final boolean adjustWidth;
	 private final boolean adjustHeight;
	 private final int ratioViewId;
	 private final double widthRatio;
	 private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Load the styled attributes and set their properties
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		 // adjust is a bit mask: bit 1 adjusts the width and bit 2 the height. A value of 3
		 // adjusts both; 0, the default, leaves plain ImageView measuring.
		 adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		 adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		 // NO_ID means no ancestor caps the size. Both ratios default to 1.
		 ratioViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		 widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		 heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		attributes.recycle();
	}

	// Override onMeasure to control the size of the image view and adjust appropriately
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Get the amount of padding on this view
		int paddingHor = this.getPaddingLeft() + this.getPaddingRight();
		int paddingVert = this.getPaddingTop() + this.getPaddingBottom();

		// Set the max width and height to the size values passed in via the measure specs (take padding into account)
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHor;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

		// Find the size of the layoutMask, take padding and widthRatio/heightRatio into account
		if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View mask = null;
			// Only ancestors are searched, nearest first, so a sibling carrying the id is never
			// used.
			// The climb stops at the window root, whose parent is not a View.
			for (ViewParent p = getParent(); (p instanceof View); p = p.getParent()) {
				if (((View) p).getId() == ratioViewId) {
					mask = (View) p;
					break;
				}
			}
			if (mask != null) {
				// Get the layout parameters of the layoutMask
				ViewGroup.LayoutParams layoutMaskParams = mask.getLayoutParams();
				if (layoutMaskParams != null) {
					// If they exist in the xml, use their width/height values, otherwise use their measured size
					double maskWidth = (layoutMaskParams.width > 0 ? layoutMaskParams.width : mask.getMeasuredWidth()) * widthRatio - paddingHor;
					double maskHeight;
					if (layoutMaskParams.height > 0) {
						maskHeight = layoutMaskParams.height * heightRatio - paddingVert;
					} else {
						maskHeight = mask.getMeasuredHeight() * heightRatio - paddingVert;
					}
					// Setting the max height/width to ensure its smaller than the layoutMask height/width
					if (maskWidth > 0 && maxWidth > maskWidth) {
						maxWidth = maskWidth;
					}
					if (maskHeight > 0 && maxHeight > maskHeight) {
						maxHeight = maskHeight;
					}
				}
			}
		}

		if (drawable != null) {
			// Get the images intrinsic (original) height/width
			if (adjustWidth && adjustHeight) {
				// Getting the original image dimensions
				double iWidth = drawable.getIntrinsicWidth();
				double iHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so plain measuring is used.
				// Example: a 200x100 image in a 300x300 limit gives scales 1.5 and 3; the smaller
				// wins, giving 300x150 plus padding.
				if (iWidth > 0 && iHeight > 0) {
					// The width/height scale ratios
					double sWidth = Math.abs(maxWidth / iWidth);
					double sHeight = Math.abs(maxHeight / iHeight);
					// Take the lower scale ratio
					double scale = Math.min(sWidth, sHeight);
					// Multiply the intrinsic width/height by the scale factor, add padding, then measure
					widthSize = (int) (iWidth * scale + 0.5) + paddingHor;
					heightSize = (int) (iHeight * scale + 0.5) + paddingVert;
					// EXACTLY makes super accept the computed size unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// Get the original width/height and calculate the scale ratio
				double iWidth = drawable.getIntrinsicWidth();
				// The width spec passes through unchanged and only the height is derived. Example:
				// a 400x300 image with maxWidth 200 gives scale 0.5, so the height is 150 plus
				// padding.
				if (iWidth > 0) {
					double iHeight = drawable.getIntrinsicHeight();
					double scale = maxWidth / iWidth;
					// Apply the scale to the height and add the padding
					heightSize = (int) (iHeight * scale + 0.5) + paddingVert;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// Get the original width/height and calculate the scale ratio
				double iHeight = drawable.getIntrinsicHeight();
				if (iHeight > 0) {
					double iWidth = drawable.getIntrinsicWidth();
					// This mirrors the width-only case: the height spec is kept and the width is
					// derived from maxHeight.
					double scale = maxHeight / iHeight;
					// Apply the scale to the width and add the padding
					widthSize = (int) (iWidth * scale + 0.5) + paddingHor;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	} // onMeasure
} // Class
