package com.fennorex.aghanimihjdi201;

import android.app.Activity;
import android.widget.LinearLayout;

/** <p>Stand-in for the ad network: it initialises nothing and loads and shows no ads. */
final class AdLoader {

	private AdLoader() {
	}

	static void initialize() {
	}

	/** Would load a content ad into the given layout; the layout stays empty. */
	static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	static void refresh() {
	}

	static void onAdFinished() {
	}
}
