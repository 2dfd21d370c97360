package com.zenredex.util;

import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This asynctask checks the cached images directory. If it has more files
 * than needed, deletes the supperflous.
 * 
 */
public class CacheCleaner extends AsyncTask<Object, Void, Void> {

	public static boolean isCleaning = false;

	@Override
	protected Void doInBackground(Object... params) {

		if (!isCleaning) {
			isCleaning = true;
			try {
				File[] files = Common.CACHE_IMAGES_PATH.listFiles();
				// Nothing happens at 40 files or fewer; above that, the oldest files over 40 are
				// deleted, e.g. 45 files gives 5 deletions. If the directory can't be listed, the
				// exception is swallowed and nothing is deleted.
				if (files.length > 40) {
					Arrays.sort(files, new Comparator() {
						public int compare(Object o1, Object o2) {

							if (((File) o1).lastModified() > ((File) o2)
									.lastModified()) {
								return -1;
							} else if (((File) o1).lastModified() < ((File) o2)
									.lastModified()) {
								return +1;
							} else {
								return 0;
							}
						}
					});
					// Sorted newest first, so the files past the first 40 are the oldest.
					for (int i = 40; i < files.length; i++) {
						files[i].delete();
					}

				}
			} catch (Exception e) {
			}

		}
		isCleaning = false;
		return null;
	}

}
