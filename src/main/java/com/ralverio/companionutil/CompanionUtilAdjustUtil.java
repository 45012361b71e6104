/*
 * Scales a view's XML layout size, margins and padding by one ratio, and offers static helpers for
 * the default display's size and rotation. A caller builds it around a view, calls initAttribute
 * with the view's AttributeSet to read the dimensions as pixels, sets a ratio, then calls
 * setLayoutParams and setPadding to push the scaled values onto the view. Density and scaled
 * density are read once in the constructor and used by the dp, dip, pt and sp conversions.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class CompanionUtilAdjustUtil {
	public static final String NAME_SPACE_ANDROID = "http://schemas.android.com/apk/res/android";

	private View mView;
	/**
	 * Multiplier used by applyRatio; at 1.0 values pass through unchanged until setRatio is
	 * called.
	 */
	private float mRatio = 1.0f;
	private float mHeight;
	private float mWidth;
	private float mMarginLeft;
	private float mMarginRight;
	private float mMarginTop;
	private float mMarginBottom;
	private float mPaddingLeft;
	private float mPaddingRight;
	private float mPaddingTop;
	private float mPaddingBottom;
	/**
	 * Last padding values pushed to the view, kept so setPadding can skip a repeated call; they
	 * start at 0.
	 */
	private int mRatioPaddingLeft;
	private int mRatioPaddingRight;
	private int mRatioPaddingTop;
	private int mRatioPaddingBottom;
	private float mDensity;
	private float mScaleDensity;

	public CompanionUtilAdjustUtil(View view) {
		mView = view;
		mDensity = mView.getResources().getDisplayMetrics().density;
		mScaleDensity = mView.getResources().getDisplayMetrics().scaledDensity;
	}

	public void setRatio(float ratio) {
		mRatio = ratio;
	}

	/**
	 * The product is truncated toward zero, so ratio 1.5 and value 33 give 49.5, which is returned
	 * as 49.
	 */
	public int applyRatio(float value) {
		return (int) (mRatio * value);
	}

	/**
	 * Uses the values stored by initAttribute, so that must run first; the view's layout params
	 * must be MarginLayoutParams, or the cast throws ClassCastException.
	 */
	public void setLayoutParams() {

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mView
				.getLayoutParams();

		// Only positive sizes are scaled; zero and negatives such as MATCH_PARENT (-1) or
		// WRAP_CONTENT (-2) are copied as they are.
		if (mHeight > 0) {
			layoutParams.height = this.applyRatio(mHeight);
		} else {
			layoutParams.height = (int) mHeight;
		}

		if (mWidth > 0) {
			layoutParams.width = this.applyRatio(mWidth);
		} else {
			layoutParams.width = (int) mWidth;
		}

		// Margins are rewritten and setLayoutParams is called only when at least one scaled margin
		// differs from the current one.
		if (layoutParams.leftMargin != this.applyRatio(mMarginLeft)
				|| layoutParams.rightMargin != this.applyRatio(mMarginRight)
				|| layoutParams.topMargin != this.applyRatio(mMarginTop)
				|| layoutParams.bottomMargin != this.applyRatio(mMarginBottom)) {

			layoutParams.leftMargin = this.applyRatio(mMarginLeft);
			layoutParams.rightMargin = this.applyRatio(mMarginRight);
			layoutParams.topMargin = this.applyRatio(mMarginTop);
			layoutParams.bottomMargin = this.applyRatio(mMarginBottom);

			mView.setLayoutParams(layoutParams);

		}
	}

	public float getDensity() {
		return mDensity;
	}

	public void setPadding() {
		// Compares against the values cached by the previous call, not the view's current padding;
		// on a first call where every scaled value is 0, nothing is applied.
		if (mRatioPaddingLeft != this.applyRatio(mPaddingLeft)
				|| mRatioPaddingTop != this.applyRatio(mPaddingTop)
				|| mRatioPaddingRight != this.applyRatio(mPaddingRight)
				|| mRatioPaddingBottom != this.applyRatio(mPaddingBottom)) {
			mRatioPaddingLeft = this.applyRatio(mPaddingLeft);
			mRatioPaddingTop = this.applyRatio(mPaddingTop);
			mRatioPaddingRight = this.applyRatio(mPaddingRight);
			mRatioPaddingBottom = this.applyRatio(mPaddingBottom);

			mView.setPadding(this.applyRatio(mPaddingLeft), this.applyRatio(mPaddingTop),
					this.applyRatio(mPaddingRight), this.applyRatio(mPaddingBottom));
		}
	}

	public float getAndroidAttrPx(String attrString, AttributeSet attrs) {
		return getAttrPx(NAME_SPACE_ANDROID, attrString, attrs);
	}

	public float getUserAttrPx(String attrString, AttributeSet attrs) {
		return getAttrPx(null, attrString, attrs);
	}

	/**
	 * Returns 0 when the attribute is absent; otherwise the unit suffix is stripped and converted
	 * to pixels: pt uses density*160/72, so 9pt at density 2 gives 40; dp and dip use density; sp
	 * uses scaledDensity; px and bare numbers pass through.
	 */
	public float getAttrPx(String nameSpace, String attrString, AttributeSet attrs) {
		float value = 0.0f;
		String valueString = attrs.getAttributeValue(nameSpace, attrString);
		if (valueString == null) {
			return 0.0f;
		}
		if (valueString.endsWith("px")) {
			value = Float.parseFloat(valueString.replace("px", ""));
		} else if (valueString.endsWith("pt")) {
			value = Float.parseFloat(valueString.replace("pt", "")) * mDensity * 160 / 72;
		} else if (valueString.endsWith("dip")) {
			value = Float.parseFloat(valueString.replace("dip", "")) * mDensity;
		} else if (valueString.endsWith("dp")) {
			value = Float.parseFloat(valueString.replace("dp", "")) * mDensity;
		} else if (valueString.endsWith("sp")) {
			value = Float.parseFloat(valueString.replace("sp", "")) * mScaleDensity;
		} else {
			// With no known suffix the text is parsed as a plain number, and Float.parseFloat
			// throws NumberFormatException on non-numeric text.
			value = Float.parseFloat(valueString);
		}
		return value;
	}

	/**
	 * All names are read from the android namespace, and each missing attribute becomes 0.
	 */
	public void initAttribute(AttributeSet attrs) {
		mHeight = getAndroidAttrPx("layout_height", attrs);
		mWidth = getAndroidAttrPx("layout_width", attrs);
		mMarginLeft = getAndroidAttrPx("layout_marginLeft", attrs);
		mMarginRight = getAndroidAttrPx("layout_marginRight", attrs);
		mMarginTop = getAndroidAttrPx("layout_marginTop", attrs);
		mMarginBottom = getAndroidAttrPx("layout_marginBottom", attrs);
		mPaddingLeft = getAndroidAttrPx("paddingLeft", attrs);
		mPaddingRight = getAndroidAttrPx("paddingRight", attrs);
		mPaddingTop = getAndroidAttrPx("paddingTop", attrs);
		mPaddingBottom = getAndroidAttrPx("paddingBottom", attrs);
	}

	public static Display getDisplay(Context context) {
		@SuppressWarnings("deprecation")
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay();
	}

	/**
	 * Rotation is measured from the display's natural orientation, so 90 or 270 degrees counts as
	 * landscape.
	 */
	public static boolean isLandscape(Display disp) {
		boolean landscape = (Surface.ROTATION_90 == disp.getRotation() || Surface.ROTATION_270 == disp
				.getRotation());
		return landscape;
	}

	public static float getDisplayWidth(Context context) {
		Display disp = CompanionUtilAdjustUtil.getDisplay(context);
		return getDisplaySize(disp).x;
	}

	public static float getDisplayHeight(Context context) {
		Display disp = CompanionUtilAdjustUtil.getDisplay(context);
		return getDisplaySize(disp).y;
	}

	/**
	 * Display.getSize fills the new Point with the width in x and the height in y.
	 */
	private static Point getDisplaySize(Display disp) {

		final Point size = new Point();

		disp.getSize(size);

		return size;
	}
}
