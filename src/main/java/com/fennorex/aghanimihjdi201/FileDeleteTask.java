/*
 * Runs File.delete on a background thread, then reports the outcome to a DeleteCallback on the
 * main thread, through AsyncTask's doInBackground and then onPostExecute.
 */
package com.fennorex.aghanimihjdi201;

import android.os.AsyncTask;

import java.io.File;

/** <p>Deletes the file at the given path off the main thread and answers on the main thread. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		/** deleted is true when the file was deleted. */
		void onComplete(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is deleted; delete returns false for a missing file or a non-empty
		// folder.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onComplete(deleted);
	}
}
