/*
 * The nested class makes the JVM create INSTANCE lazily, once, on the first use of Holder.
 */
package com.fennorex.aghanimihjdi201;

/** <p>Application-wide configuration object, created once (holder idiom). */
final class ConfigHolder {

	static final class Holder {
		static final ConfigHolder INSTANCE = new ConfigHolder();
	}

	private ConfigHolder() {
	}
}
