/*
 * Sets up process-wide state at startup: attachBaseContext installs multidex, then onCreate caches
 * resources and the application context in static fields and touches holder singletons.
 */
package com.fennorex.aghanimihjdi201;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

/** <p>The global application class.
 */
public class AndromoApplication extends AirBopApplication {

	private static Context appContext;
	private static Resources appResources;
	private a sharedInstance = null;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed before any class in a secondary dex loads.
		android.support.multidex.MultiDex.install(this);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		sharedInstance = a.a;

		appResources = getResources();

		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		PrefsHolder prefs = PrefsHolder.Holder.INSTANCE;

		AdLoader.initialize();

		ConfigHolder config = ConfigHolder.Holder.INSTANCE;

	}

}
