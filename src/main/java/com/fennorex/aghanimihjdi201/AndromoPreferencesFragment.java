package com.fennorex.aghanimihjdi201;

import android.support.v7.preference.PreferenceFragmentCompat;

/** <p>Defines the Andromo <code>PreferenceFragmentCompat</code> subclass that
 *  hosts the Settings UI.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * An empty override of a(). Being final, subclasses cannot override it.
	 */
	@Override
	public final void a() {
	}
}
