package com.velverix.skibidi.rusian.musica;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A subclass of <code>ImageView</code> that resizes the view such that the 
 * entire image shows and its aspect ratio is preserved.
 * <p>
 * Optionally the <code>AspectRatioImageView</code> can be set to also enforce 
 * a size relationship to an enclosing view in the layout. In such cases 
 * <code>widthRatio</code> and <code>heightRatio</code> are applied to the 
 * size of the referenced view.
 * </p>
 */
public class AspectRatioImageView extends ImageView {
    /** Derive the height from the width. */
	private final boolean adjustWidth;
	/** Derive the width from the height. */
	private final boolean adjustHeight;
	/** View.NO_ID means don't use a reference view; otherwise it's a reference 
	 * view's R.id constant. */
	private final int referenceViewId;
	/** This ratio is applied to the width of the referenced view. */
    private final double widthRatio;
    /** This ratio is applied to the height of the referenced view. */
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attrsToUse = context.obtainStyledAttributes(
        		attrs, Attrs.Styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: bit 1 enables adjustWidth and bit 2 enables
        // adjustHeight. A value of 3 sets both, and then both sides share one scale factor.
        adjustWidth = (attrsToUse.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (attrsToUse.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // A missing reference attribute yields View.NO_ID, which turns off the ancestor search in
        // onMeasure.
        referenceViewId = attrsToUse.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1.0, and when both are 1.0 the reference view is ignored even if
        // an id is set.
        widthRatio = attrsToUse.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attrsToUse.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attrsToUse.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// get specification mode, which is one of 
		// MeasureSpec.EXACTLY, MeasureSpec.AT_MOST, or MeasureSpec.UNSPECIFIED
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// get specification size, that is, suggested width or height
		int widthSizeSuggested = MeasureSpec.getSize(widthMeasureSpec);
		int heightSizeSuggested = MeasureSpec.getSize(heightMeasureSpec);
		// if drawable is available, get its intrinsic bounds
		Drawable d = getDrawable();
		// get maximum size
		int left = getPaddingLeft();
		int right = getPaddingRight();
		int top = getPaddingTop();
		int bottom = getPaddingBottom();
		double nonPaddedWidth = MeasureSpec.getSize(widthMeasureSpec) - (left + right);
		double nonPaddedHeight = MeasureSpec.getSize(heightMeasureSpec) - (top + bottom);
		double nonPaddedWidthRatio = 0.0d; // initialize as invalid
		double nonPaddedHeightRatio = 0.0d; // initialize as invalid
		if (referenceViewId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// walk up the ancestors looking for the reference view
			ViewParent parent = getParent();
			// Only ancestors are searched, and the first one with a matching id ends the walk,
			// whether or not it has layout params.
			while (parent instanceof View) {
				View referenceView = (View) parent;
				if (referenceView.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = referenceView.getLayoutParams();
					if (params != null) {
						// Only a positive layout size is used as given. Otherwise the measured
						// size is used, which may come from an earlier pass. Example: width 400,
						// ratio 0.5 and 10+10 padding give 180.
						if (params.width > 0)
							nonPaddedWidthRatio = (params.width * widthRatio - (left + right));
						else
							nonPaddedWidthRatio = (referenceView.getMeasuredWidth() * widthRatio - (left + right));
						if (params.height > 0)
							nonPaddedHeightRatio = (params.height * heightRatio - (top + bottom));
						else
							nonPaddedHeightRatio = (referenceView.getMeasuredHeight() * heightRatio - (top + bottom));
						// compare ratio with suggested
						if (nonPaddedWidthRatio > 0 && nonPaddedWidth > nonPaddedWidthRatio)
							nonPaddedWidth = nonPaddedWidthRatio;
						if (nonPaddedHeightRatio > 0 && nonPaddedHeight > nonPaddedHeightRatio)
							nonPaddedHeight = nonPaddedHeightRatio;
					}
					break;
				}
				parent = referenceView.getParent();
			}
		}
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				// Drawables that report no intrinsic size fall through to default measuring.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double scaleFactorX = nonPaddedWidth / intrinsicWidth;
					double scaleFactorY = nonPaddedHeight / intrinsicHeight;
					// The smaller factor makes the whole image fit both ways. Example: a 200x100
					// image in a 300x300 space gives factors 1.5 and 3.0, so it is drawn 300x150.
					// Adding 0.5 before the int cast rounds to nearest.
					double scaleFactorMin = Math.min(Math.abs(scaleFactorX), Math.abs(scaleFactorY));
					super.onMeasure(
							// width measurement
							MeasureSpec.makeMeasureSpec(left 
									+ (int) (intrinsicWidth * scaleFactorMin + 0.5d) 
									+ right, MeasureSpec.EXACTLY), 
							// height measurement
							MeasureSpec.makeMeasureSpec(top 
									+ (int) (intrinsicHeight * scaleFactorMin + 0.5d) 
									+ bottom, MeasureSpec.EXACTLY));
					return;
				} // if
			} else if (adjustWidth) { // adjust height to keep aspect ratio
				double intrinsicWidth = (double) d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The width spec is passed on unchanged, and the height follows the image
					// ratio. Example: 300 content width and a 200x100 image give 150 plus padding.
					super.onMeasure(
							// width measurement
							widthMeasureSpec, 
							// height measurement
							MeasureSpec.makeMeasureSpec(top 
									+ (int) (0.5d + nonPaddedWidth * 
											(double) d.getIntrinsicHeight() 
											/ intrinsicWidth) 
									+ bottom, MeasureSpec.EXACTLY)
							);
					return;
				} // if
			} else if (adjustHeight) { // adjust width to keep aspect ratio
				double intrinsicHeight = (double) d.getIntrinsicHeight();
				if (intrinsicHeight>0) {
					// This mirrors the adjustWidth branch with the sides swapped. The height spec
					// stays as given.
					super.onMeasure(
							// width measurement
							MeasureSpec.makeMeasureSpec(left 
									+ (int) (0.5d + nonPaddedHeight * 
											(double) d.getIntrinsicWidth() 
											/ intrinsicHeight) 
									+ right, MeasureSpec.EXACTLY),
							// height measurement
							heightMeasureSpec);
					return;
				} // if
			} // if
			// in any other case, not enough intrinsic dimensions, or other options
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		} // if
		// no drawable, so no scaling
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	} // onMeasure
    
}
