package com.zenredex.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that checks the connection before it starts: offline, it is cancelled (so neither
 * doInBackground nor onPostExecute runs) and internetNotConnected() is called on the UI thread.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!Common.isOnline(MyApplication.getInstance())) {
			cancel(true);
			internetNotConnected();
		}
	}

	public abstract void internetNotConnected();
}
