/*
 * The nested class makes the JVM create INSTANCE lazily, once, on the first use of Holder.
 */
package com.fennorex.aghanimihjdi201;

/** <p>Application-wide preferences object, created once (holder idiom). */
final class PrefsHolder {

	static final class Holder {
		static final PrefsHolder INSTANCE = new PrefsHolder();
	}

	private PrefsHolder() {
	}
}
