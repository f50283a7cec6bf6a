/*
 * Measures an ImageView so that its size follows the aspect ratio of its drawable, within limits
 * that may come from an ancestor view. The constructor reads a set of flags, an ancestor id and
 * two fractions from XML attributes into final fields. onMeasure uses them in two stages. First it
 * narrows the available content width and height to a fraction of the named ancestor's size. Then,
 * depending on the flags, it derives one or both dimensions from the drawable's intrinsic size and
 * passes EXACTLY specs to ImageView.
 */
package com.mivorio.dev763603.app879217;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useIntrinsicWidth;
	private final boolean useIntrinsicHeight;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The attribute holds bit flags: 1 sizes from the intrinsic width, 2 from the intrinsic
		// height, and 3 sets both. The default of 0 turns off aspect sizing.
		int useIntrinsicSize = a.getInt(R.styleable.AspectRatioImageView_aspectIntrinsicSize, 0);
		useIntrinsicWidth = (useIntrinsicSize & 1) == 1;
		useIntrinsicHeight = (useIntrinsicSize & 2) == 2;
		ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioTarget, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specModeW = View.MeasureSpec.getMode(widthMeasureSpec);
		int specModeH = View.MeasureSpec.getMode(heightMeasureSpec);
		int specSizeW = View.MeasureSpec.getSize(widthMeasureSpec);
		int specSizeH = View.MeasureSpec.getSize(heightMeasureSpec);
		
		int horizPaddingPx = getPaddingLeft() + getPaddingRight();
		int vertPaddingPx = getPaddingTop() + getPaddingBottom();
		
		// The available content size is the spec size minus padding. Padding is added back when
		// new specs are built, so every later comparison is in content pixels.
		double targetWidthPx = View.MeasureSpec.getSize(widthMeasureSpec) - horizPaddingPx;
		double targetHeightPx = View.MeasureSpec.getSize(heightMeasureSpec) - vertPaddingPx;
		
		// The ancestor search is skipped when both fractions are 1.0, even if a target id is set.
		if (ratioTargetId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Search the ancestors for the view whose size the ratios refer to
			ViewParent parent = getParent();
			View ratioTarget = (parent instanceof View) ? (View) parent : null;
			while (ratioTarget != null) {
				if (ratioTarget.getId() == ratioTargetId) {
					// We found it
					ViewGroup.LayoutParams lp = ratioTarget.getLayoutParams();
					if (lp != null) {
						// A positive layout width in pixels is used directly. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's measured
						// width. Example: lp.width 400, widthRatio 0.5 and padding 20 give 180.
						double parentWidth = ((lp.width > 0) ? lp.width : ratioTarget.getMeasuredWidth()) * widthRatio - horizPaddingPx;
							
						double parentHeight;
						if (lp.height > 0) {
							parentHeight = lp.height * heightRatio - vertPaddingPx;
						} else {
							parentHeight = ratioTarget.getMeasuredHeight() * heightRatio - vertPaddingPx;
						}

						// These limits only shrink the available size and never enlarge it. A
						// result of zero or less is ignored.
						if (parentWidth > 0 && targetWidthPx > parentWidth) targetWidthPx = parentWidth;
						if (parentHeight > 0 && targetHeightPx > parentHeight) targetHeightPx = parentHeight;
					}
					break;
				}
				// The walk ends at the root, whose parent is null or, in a window, not a View.
				parent = ratioTarget.getParent();
				ratioTarget = (parent instanceof View) ? (View) parent : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (useIntrinsicWidth && useIntrinsicHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				// Drawable reports -1 when it has no intrinsic size. Such a drawable falls through
				// to the default measure at the end.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// These locals shadow the ratio fields. Each is the scale factor that would
					// make the drawable fill one dimension.
					double widthRatio = Math.abs(targetWidthPx / intrinsicWidth);
					double heightRatio = Math.abs(targetHeightPx / intrinsicHeight);
					// Fit both dimensions while keeping the aspect ratio
					double scale = Math.min(widthRatio, heightRatio);

					// Adding 0.5 before truncating rounds to the nearest pixel. Example: a 300x400
					// target with a 100x50 drawable gives scales 3 and 8. The smaller, 3, yields
					// 300x150 plus padding.
					int widthSpec = View.MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5) + horizPaddingPx, View.MeasureSpec.EXACTLY);
					int heightSpec = View.MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5) + vertPaddingPx, View.MeasureSpec.EXACTLY);

					super.onMeasure(widthSpec, heightSpec);
					return;
				}
			} else if (useIntrinsicWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Height follows the available width. Example: 300 px across and a 200x100
					// drawable give 300*100/200 = 150. The original width spec is passed through
					// unchanged.
					double heightScaling = targetWidthPx * intrinsicHeight / intrinsicWidth;

					int heightSpec = View.MeasureSpec.makeMeasureSpec((int) (heightScaling + 0.5) + vertPaddingPx, View.MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, heightSpec);
					return;
				}
			} else if (useIntrinsicHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// This mirrors the width case: width = available height times the intrinsic
					// width/height ratio, and the height spec is left as given.
					double widthScaling = targetHeightPx * intrinsicWidth / intrinsicHeight;

					int widthSpec = View.MeasureSpec.makeMeasureSpec((int) (widthScaling + 0.5) + horizPaddingPx, View.MeasureSpec.EXACTLY);

					super.onMeasure(widthSpec, heightMeasureSpec);
					return;
				}
			}
		}
		// This default path is reached with no drawable, with both flags clear, or when the needed
		// intrinsic size is not positive.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
