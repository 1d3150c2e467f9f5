package com.fennorex.aghanimihjdi201;

import android.os.AsyncTask;

/** <p>The base of the tasks that fetch a track's info for the track-info dialog; a screen keeps
 *  the running one to cancel it.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
