package com.fennorex.aghanimihjdi201;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/** <p>Defines the Andromo <code>PreferenceFragmentCompat</code> subclass that
 *  hosts the Settings UI.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * An empty override of onCreatePreferences(). Being final, subclasses cannot override it.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
