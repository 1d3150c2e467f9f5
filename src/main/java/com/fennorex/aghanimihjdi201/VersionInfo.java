/*
 * Returns this package's versionName, or the empty string when the package manager cannot find the
 * app's own package.
 */
package com.fennorex.aghanimihjdi201;

import android.content.Context;
import android.content.pm.PackageManager;

/** <p>The app's version as the package manager knows it. */
final class VersionInfo {

	private VersionInfo() {
	}

	static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
