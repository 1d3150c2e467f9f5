package com.fennorex.aghanimihjdi201;

/** <p>The base of the app's dashboard, the screen that lists the others. */
public abstract class DashboardActivity extends AndromoActivity {
}
