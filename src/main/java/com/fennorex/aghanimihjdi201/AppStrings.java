/*
 * Static helpers that give the app-name string resource as the default text and resolve a resource
 * id to its string through the given context.
 */
package com.fennorex.aghanimihjdi201;

import android.content.Context;

/** <p>The app's default texts: the screens share "listening to" the app's name when a track
 *  gives nothing better.
 */
public final class AppStrings {

	private AppStrings() {
	}

	/** The string resource of the default text: the app's name. */
	public static int getDefaultTextResId(Context context) {
		return R.string.app_name;
	}

	public static String getText(Context context, int id) {
		return context.getString(id);
	}
}
