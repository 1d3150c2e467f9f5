package com.fennorex.aghanimihjdi201;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** <p>The <code>AspectRatioImageView</code> class is an <code>ImageView</code> that
 *  sizes itself to keep the image's aspect ratio (height to width) in the
 *  available space, optionally limited by the scaled size of an anchor view
 *  among its ancestors.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;       // Scale image to match our width
	private final boolean matchHeight;      // Scale image to match our height
	private final double widthRatio;        // Width modifier
	private final double heightRatio;       // Height modifier
	private final int anchorViewId;         // ID of view to scale with

	/** Constructor
	 * @param context App context
	 * @param attrs Attributes specified for this instance
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/** Constructor
	 * @param context App context
	 * @param attrs Attributes specified for this instance
	 * @param defStyle Default style to use if specific style is not requested
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				AttributeIds.Styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 holds the match flags: 1 = width, 2 = height
		matchWidth = (ta.getInt(0, 0) & 1) == 1;
		matchHeight = (ta.getInt(0, 0) & 2) == 2;
		// View.NO_ID means no anchor, and onMeasure then skips the ancestor search.
		anchorViewId = ta.getResourceId(1, View.NO_ID);
		// Both ratios default to 1.0. The anchor is only consulted when at least one ratio differs
		// from 1.0.
		widthRatio = ta.getFloat(2, 1.0f);
		heightRatio = ta.getFloat(3, 1.0f);
		// Every attribute must be read before recycle; the TypedArray cannot be used afterwards.
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		double widthAvailable = MeasureSpec.getSize(widthMeasureSpec);
		double heightAvailable = MeasureSpec.getSize(heightMeasureSpec);
		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		// Available space excludes padding. For example, a 300px spec with 10px left and 10px
		// right padding gives 280.
		widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// Adjust proposed dimensions to match any specified anchor view
		if (anchorViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			View reference = parent instanceof View ? (View) parent : null;
			// Walks up the ancestors until the anchor ID is found or the parent is not a View.
			// Only the first match is used.
			while (reference != null) {
				if (reference.getId() == anchorViewId) {
					// We found our anchor view. Limit the available space to the
					// anchor view's size scaled by our ratios.
					ViewGroup.LayoutParams lp = reference.getLayoutParams();
					// Example: anchor lp.width 400, widthRatio 0.5 and padding 20 give w = 400 *
					// 0.5 - 20 = 180.
					if (lp != null) {
						double w;
						double h;

						// If the anchor view's size has not been explicitly set in the layout
						// params we'll use the measured width/height instead. As this view
						// doesn't really have a size until it's laid out we may or may
						// not actually return a usable result here.
						if (lp.width > 0)
							w = lp.width * widthRatio - paddingHorizontal;
						else
							w = reference.getMeasuredWidth() * widthRatio - paddingHorizontal;
						if (lp.height > 0)
							h = lp.height * heightRatio - paddingVertical;
						else
							h = reference.getMeasuredHeight() * heightRatio - paddingVertical;

						// The anchor can only shrink the available space, never grow it. A result
						// of zero or less, as from an unmeasured anchor, is ignored.
						if (h > 0 && heightAvailable > h)
							heightAvailable = h;
						if (w > 0 && widthAvailable > w)
							widthAvailable = w;
					}
					break;
				}
				parent = reference.getParent();
				reference = parent instanceof View ? (View) parent : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (matchHeight && matchWidth) {
				// Calculate size where largest dimension exactly matches available
				// space and keep the other dimension scaled to maintain the aspect
				// ratio so we don't clip any of the image's contents.
				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so the incoming specs are used
				// unchanged.
				if (w > 0 && h > 0) {
					// Example: a 200x100 image in 300x300 gives min(1.5, 3.0) = 1.5, so 300x150.
					// Math.abs keeps the scale positive when padding exceeds the spec size.
					double scale = Math.min(Math.abs(widthAvailable/w),
							Math.abs(heightAvailable/h));
					w *= scale;
					h *= scale;
					// Adding 0.5 rounds to the nearest pixel before the int cast. Padding is added
					// back, and EXACTLY forces this size whatever the parent's mode.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (matchWidth) {
				// Keep the available width and adjust the height to maintain
				// the image's aspect ratio.
				double w = drawable.getIntrinsicWidth();
				if (w > 0) {
					// Example: width 280 and a 200x100 image give h = 280 * 100 / 200 = 140.
					double h = widthAvailable * drawable.getIntrinsicHeight() / w;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (matchHeight) {
				// Keep the available height and adjust the width to maintain
				// the image's aspect ratio.
				double h = drawable.getIntrinsicHeight();
				if (h > 0) {
					// Example: height 150 and a 200x100 image give w = 150 * 200 / 100 = 300.
					double w = heightAvailable * drawable.getIntrinsicWidth() / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				// Last resort...
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
