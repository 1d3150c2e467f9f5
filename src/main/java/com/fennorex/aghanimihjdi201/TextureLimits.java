/*
 * Two process-wide static limits, both 0 until something assigns them.
 */
package com.fennorex.aghanimihjdi201;

/** <p>The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout reads it. */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;
}
