package com.callerio.exolyricswallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that auto adjusts dimensions to keep an aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean heightRatioEnabled;
	private final double heightRatio;
	private final int ratioTargetId;
	private final boolean widthRatioEnabled;
	private final double widthRatio;

	/**
	 * Constructor.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructor.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// adjustRatio holds the ratio source flags: bit 1 = width, bit 2 = height
		widthRatioEnabled = (a.getInt(R.styleable.AspectRatioImageView_adjustRatio,
				0) & 1) == 1;
		heightRatioEnabled = (a.getInt(
				R.styleable.AspectRatioImageView_adjustRatio, 0) & 2) == 2;
		ratioTargetId = a.getResourceId(
				R.styleable.AspectRatioImageView_ratioTarget, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
				1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
				1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// get padding
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The ratio target matters only when a ratio differs from 1. The nearest ancestor whose id
		// matches caps the available size.
		if ((widthRatio != 1 || heightRatio != 1) && ratioTargetId != -1) {
			// get the ratio target
			// The walk ends at the window's root, whose parent is no View.
			for (ViewParent p = getParent(); p instanceof View; p = p
					.getParent()) {
				View parent = (View) p;
				if (parent.getId() == ratioTargetId) {
					// inspect the layout params for the target
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// calculate the target width
						double pWidth = params.width > 0 ? params.width
								: parent.getMeasuredWidth();
						// For example, a 400 px wide target with widthRatio 0.5 and 20 px of
						// horizontal padding gives a 180 px cap.
						pWidth *= widthRatio;
						// remove padding and set as maximum width
						pWidth -= hPadding;
						// calculate the target height
						double pHeight = params.height > 0 ? params.height
								: parent.getMeasuredHeight();
						pHeight *= heightRatio;
						// remove padding and set as maximum height
						pHeight -= vPadding;

						// A cap applies only when it is positive and smaller than the size from
						// the measure spec.
						if (pWidth > 0 && maxWidth > pWidth) {
							maxWidth = pWidth;
						}
						if (pHeight > 0 && maxHeight > pHeight) {
							maxHeight = pHeight;
						}

					}

					// escape
					break;
				}
			}
		}

		Drawable drawable = getDrawable();
		// With no drawable, or with non-positive intrinsic sizes, the default ImageView measuring
		// is used.
		if (drawable == null) {
			// no drawable
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (widthRatioEnabled && heightRatioEnabled) {
			double maxScale = 1;
			double pWidth = drawable.getIntrinsicWidth();
			double pHeight = drawable.getIntrinsicHeight();

			// avoid 0 and negative values
			if (pWidth > 0 && pHeight > 0) {
				// The smaller scale wins so the drawable fits both bounds. For example, a 100x50
				// drawable in 300x300 scales by 3 to 300x150.
				maxScale = Math.min(Math.abs(maxWidth / pWidth),
						Math.abs(maxHeight / pHeight));

				// calculate resize dimensions
				double newWidth = pWidth * maxScale;
				double newHeight = pHeight * maxScale;

				// spec for the new width
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(
						(int) (newWidth + 0.5) + hPadding,
						MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(
						(int) (newHeight + 0.5) + vPadding,
						MeasureSpec.EXACTLY);

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// something went wrong
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (widthRatioEnabled) {
			double pWidth = drawable.getIntrinsicWidth();
			// Width drives height: 300 px of width over a 100x50 drawable gives 150 px, and the
			// width spec passes through unchanged.
			if (pWidth > 0) {
				// calculate resize dimensions
				double newHeight = maxWidth * drawable.getIntrinsicHeight()
						/ pWidth;

				// spec for the new dimensions
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(
						(int) (newHeight + 0.5) + vPadding,
						MeasureSpec.EXACTLY);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// something went wrong
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (heightRatioEnabled){
			double pHeight = drawable.getIntrinsicHeight();
			// Height drives width the same way, and the height spec passes through unchanged.
			if (pHeight > 0) {
				// calculate resize dimensions
				double newWidth = maxHeight * drawable.getIntrinsicWidth()
						/ pHeight;

				// spec for the new dimensions
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(
						(int) (newWidth + 0.5) + hPadding,
						MeasureSpec.EXACTLY);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// something went wrong
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}			
		} else {
			// use defaults
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
