package com.welradex.eminem_song3.eminem;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() and reports on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteFinished(success);
	}
}
