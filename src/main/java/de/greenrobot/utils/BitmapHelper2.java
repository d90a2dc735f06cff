/*
 * Turns a URL into a Bitmap as the work step of CachedWorkExecutor, whose completion and failure
 * callbacks get the outcome. work() downloads through the persistent cache when one is set, with
 * an expiration from the optional provider, and otherwise downloads directly. Both fields are read
 * on each call, so a setter change affects only later downloads.
 */
package de.greenrobot.utils;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import de.britero.easyclaim.BitmapUtils;
import de.greenrobot.cache.PersistentCache;

/**
 * Downloads bitmaps by URL, optionally through a persistent cache.
 */
public class BitmapHelper2 extends CachedWorkExecutor<String, Bitmap> {
	public static interface CompletedCallback extends WorkCompletedCallback<String, Bitmap> {
	}

	public static interface FailedCallback extends WorkFailedCallback<String> {
	}

	public static interface CacheExpirationProvider {
		Long getExpirationForUrl(String url);
	}

	public static class AdapterNotifier implements CompletedCallback {
		private final BaseAdapter adapter;

		public AdapterNotifier(BaseAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onWorkCompleted(String input, Bitmap result) {
			adapter.notifyDataSetChanged();
		}
	}

	protected PersistentCache persistentCache;
	protected CacheExpirationProvider cacheExpirationProvider;

	public BitmapHelper2() {
	}

	public BitmapHelper2(WorkCompletedCallback<String, Bitmap> workCompletedCallback) {
		super(workCompletedCallback);
	}

	/**
	 * Builds a helper whose completion callback calls notifyDataSetChanged on the adapter, so its
	 * rows redraw once a bitmap arrives.
	 */
	public static BitmapHelper2 createForAdapterNotifications(BaseAdapter adapter) {
		return new BitmapHelper2(new AdapterNotifier(adapter));
	}

	public void setPersistentCache(PersistentCache persistentCache) {
		this.persistentCache = persistentCache;
	}

	public void setCacheExpirationProvider(CacheExpirationProvider cacheExpirationProvider) {
		this.cacheExpirationProvider = cacheExpirationProvider;
	}

	@Override
	public Bitmap work(String url) throws Exception {
		Bitmap bitmap;
		if (persistentCache != null) {
			// Stays null when no provider is set or the provider returns null, and that null is
			// passed on to downloadBitmapCached.
			Long cacheExpiration = null;
			if (cacheExpirationProvider != null) {
				cacheExpiration = cacheExpirationProvider.getExpirationForUrl(url);
			}
			bitmap = BitmapUtils.downloadBitmapCached(persistentCache, url, cacheExpiration);
		} else {
			bitmap = BitmapUtils.downloadBitmap(url);
		}
		return bitmap;
	}
}
