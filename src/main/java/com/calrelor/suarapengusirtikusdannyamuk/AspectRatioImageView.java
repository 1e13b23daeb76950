/*
 * Sizes an ImageView so its drawable keeps its aspect ratio while filling the available width,
 * height or both. The constructor reads these attributes once: which dimensions to fit, and an
 * optional ancestor whose size, scaled by the ratios, caps the available space. onMeasure takes
 * the space inside the padding and shrinks it to that ancestor if one is found. It then derives
 * the other dimension from the drawable's intrinsic size and passes EXACTLY specs to ImageView's
 * own measuring.
 */
package com.calrelor.suarapengusirtikusdannyamuk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	
	private final int anchorViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The TypedArray must be recycled once all values are read, which happens at the end of
		// this constructor.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.AspectRatioImageView, defStyle, 0);
		
		// The fit flags: 1 = fit width, 2 = fit height
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;

		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		
		// -1 means no anchor; onMeasure also ignores the anchor when both ratios are 1.0.
		anchorViewId = a.getResourceId(R.styleable.AspectRatioImageView_anchorView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int paddingx = getPaddingLeft() + getPaddingRight();
		final int paddingy = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingx;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingy;
		
		//
		// If an anchor view id was given then use the width and height of
		// that view as basis for a maximum width and height
		//
		if (anchorViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// These stay 0 when no ancestor has the anchor id or it has no layout params, so the
			// caps below are skipped.
			double anchorWidth = 0.0;
			double anchorHeight = 0.0;
			
			ViewParent p = this.getParent();
			// Climbs the parent chain until it reaches a parent that is not a View, such as the
			// view root.
			while (p instanceof View) {
				View pv = (View) p;
				
				if (pv.getId() == anchorViewId) {
					ViewGroup.LayoutParams lp = pv.getLayoutParams();
					if (lp != null) {
						// MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to the
						// measured size, which may come from an earlier layout pass.
						if (lp.width > 0) {
							anchorWidth = lp.width;
						} else {
							anchorWidth = pv.getMeasuredWidth();
						}
						anchorWidth *= widthRatio;
						anchorWidth = anchorWidth - paddingx;
						
						if (lp.height > 0) {
							anchorHeight = lp.height;
						} else {
							anchorHeight = pv.getMeasuredHeight();
						}
						anchorHeight *= heightRatio;
						anchorHeight = anchorHeight - paddingy;
					}
					break;
				}
				
				p = pv.getParent();
			}

			// The anchor can only shrink the space the parent offers, never enlarge it.
			if (anchorWidth > 0 && maxWidth > anchorWidth) {
				maxWidth = anchorWidth;
			}
			if (anchorHeight > 0 && maxHeight > anchorHeight) {
				maxHeight = anchorHeight;
			}
		}
				
		Drawable drawable = getDrawable();
		if (drawable != null) {			
			if (fitWidth && fitHeight) {
				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so ImageView measures them
				// normally.
				if (dw <= 0 || dh <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// ratios
				final double rw = Math.abs(maxWidth / dw);
				final double rh = Math.abs(maxHeight / dh);

				// set final size
				final double scale = Math.min(rw, rh);
				final int width = (int) ((dw * scale) + 0.5) + paddingx;
				final int height = (int) ((dh * scale) + 0.5) + paddingy;

				super.onMeasure(
						MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			} else if (fitWidth) {
				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();
				if (dw <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// calc the new height
				final double height = (maxWidth * dh / dw);

				super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingy, MeasureSpec.EXACTLY));
			} else if (fitHeight) {
				final double dw = drawable.getIntrinsicWidth();
				final double dh = drawable.getIntrinsicHeight();
				if (dh <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// calc the new width
				final double width = (maxHeight * dw / dh);

				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingx, MeasureSpec.EXACTLY),
						heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
