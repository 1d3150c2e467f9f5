package com.fennorex.aghanimihjdi201;

/** <p>Stand-in for the ad network's interstitial states, as InterstitialHelperBase compares them. */
final class AdState {
	static final int BEFORE_SHOW = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_CLOSE = 2;
	static final int ON_RETURN = 3;

	private AdState() {
	}
}
