/*
 * Has one constant, so every player-type check resolves to streaming.
 */
package com.fennorex.aghanimihjdi201;

/** <p>How the player plays remote tracks; only streaming is offered. */
public enum PlayerType {
	STREAM
}
