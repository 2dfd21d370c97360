/*
 * Keeps at most one running FileToBeFetched per cache key in a shared map. A repeat request for a
 * key reuses the running fetch and moves the new listener onto it. Each fetch reports back through
 * pleaseKillMe, which cancels it and removes it from the map.
 */
package com.zenredex.util;

import android.content.Context;

import java.util.HashMap;

public class FileFetcherManager implements
		FileToBeFetched.IamDoneListener {

	public static FileFetcherManager manager;
	public HashMap<String, FileToBeFetched> downloads;

	public static FileFetcherManager getFetcher() {
		if (manager == null) {
			manager = new FileFetcherManager();
		}
		return manager;
	}

	public FileFetcherManager() {
		downloads = new HashMap<String, FileToBeFetched>();
	}

	/**
	 * When the key is already present, the new object is never executed; only its listener is
	 * passed to the running one.
	 */
	public synchronized void enqueDownload(FileToBeFetched fileToBeFetched) {
		fileToBeFetched.setDlistener(this);
		if (downloads.containsKey(fileToBeFetched.getFileCacheKey())) {
			FileToBeFetched old = downloads.get(fileToBeFetched
					.getFileCacheKey());
			old.setUpdatesListener(fileToBeFetched.listener, true);
			downloads.put(fileToBeFetched.getFileCacheKey(), old);

		} else {
			downloads.put(fileToBeFetched.getFileCacheKey(), fileToBeFetched);
			Common.execute(fileToBeFetched);
		}
	}

	@Override
	public void pleaseKillMe(FileToBeFetched fileToBeFetched) {
		if (downloads.containsKey(fileToBeFetched.getFileCacheKey())) {
			FileToBeFetched old = downloads.get(fileToBeFetched
					.getFileCacheKey());
			old.cancel(true);
			downloads.remove(fileToBeFetched.getFileCacheKey());
		}
	}

	/**
	 * Does the same job as enqueDownload, but builds the fetch object itself from url, cacheKey
	 * and ctx.
	 */
	public void registerListener(Context ctx, String cacheKey, String url,
			FileToBeFetched.FileToBeFetchedListener listener) {
		if (downloads.containsKey(cacheKey)) {
			FileToBeFetched old = downloads.get(cacheKey);
			old.setUpdatesListener(listener, true);
			downloads.put(cacheKey, old);

		} else {
			FileToBeFetched ftfo = new FileToBeFetched(url, cacheKey, ctx);
			ftfo.setUpdatesListener(listener, false);
			ftfo.setDlistener(this);
			downloads.put(ftfo.getFileCacheKey(), ftfo);
			Common.execute(ftfo);
		}
	}

	/**
	 * Only detaches the listener; the fetch keeps running and stays in the map until it reports
	 * back.
	 */
	public void unregisterListener(String cacheKey) {
		if (downloads.containsKey(cacheKey)) {
			FileToBeFetched old = downloads.get(cacheKey);
			old.setUpdatesListener(null, true);
			downloads.put(old.getFileCacheKey(), old);
		}
	}
}
