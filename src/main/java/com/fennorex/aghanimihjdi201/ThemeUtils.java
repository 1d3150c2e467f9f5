/*
 * Static helpers that resolve theme attributes against a Context. Colours are read through a
 * one-entry styled-attribute array and fall back to a default when the theme lacks the attribute.
 */
package com.fennorex.aghanimihjdi201;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** <p>Reads colours and themes from theme attributes. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute gives, e.g. colorPrimary. */
	public static int resolveColor(Context context, int attr) {
		return readColor(context, attr, 0);
	}

	/** The resource a theme attribute names, e.g. the toolbar's theme; 0 when none. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId names the final resource;
		// a false return means the attribute is absent.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A context that uses the given theme. */
	public static Context resolveTheme(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour: controls that are on. */
	public static int getColor(Context themed) {
		return readColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary, dimmer text colour: controls that are off; the active colour when
	 *  the theme has none. */
	public static int getColor(Context themed, int activeColor) {
		return readColor(themed, android.R.attr.textColorSecondary, activeColor);
	}

	/**
	 * Every colour lookup ends here; the TypedArray is recycled after the read because obtained
	 * arrays are pooled and must be given back.
	 */
	private static int readColor(Context context, int attr, int defaultColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}
