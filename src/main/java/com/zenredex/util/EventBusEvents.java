/*
 * Plain value carriers for download progress, download completion, and image position events; none
 * of them has any behavior.
 */
package com.zenredex.util;

public class EventBusEvents {

	static public class FileDownloadProgress {
		public long progress;
		public String cacheKey;

		/**
		 * Takes its arguments in field order: progress first, then the cache key.
		 */
		public FileDownloadProgress(long progress, String cacheKey) {
			this.progress = progress;
			this.cacheKey = cacheKey;
		}
	}

	static public class FileDownloaded {
		public String url;
		public String cacheKey;

		/**
		 * The arguments are in reverse of the field order, cache key first and then url, so
		 * swapping them builds a wrong event.
		 */
		public FileDownloaded(String cacheKey, String url) {
			this.cacheKey = cacheKey;
			this.url = url;
		}
	}

	static public class ContentViewShownImage {
		int position = 0;

		public ContentViewShownImage(int position) {
			this.position = position;
		}

		public int getPosition() {
			return position;
		}
	}

}
