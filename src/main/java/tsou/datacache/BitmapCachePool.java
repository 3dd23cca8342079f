/*
 * Keeps a process-wide map from image key to an ImageInfo holder, and starts loads for keys whose
 * holder has no bitmap yet. submitDownLoadBitmap registers an empty holder the first time a key is
 * seen. It then either asks DataCacheManager, which tries memory, then the local file, then the
 * server, or queues a BitmapDownloadTask that downloads directly. Both paths store the result
 * through set and then call the listener. Because set only fills holders that already exist, a key
 * must go through submitDownLoadBitmap before any result for it is kept.
 */
package tsou.datacache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;

public class BitmapCachePool {
	private static final String TAG = "BitmapCachePool";
	/**
	 * Static and synchronized, so every instance and every task thread sees the same entries;
	 * nothing here ever removes an entry.
	 */
	private static Map<String, ImageInfo> sDownloadData = Collections.synchronizedMap(new HashMap<String, ImageInfo>());
	/**
	 * On the cache path this listener is passed along when the load is submitted; on the
	 * direct-download path it is read only when the task finishes.
	 */
	private BitmapCacheListener mBitmapCacheListener;
	private Context mContext;

	public BitmapCachePool(Context context) {
		mContext = context;
	}

	public static ImageInfo get(String key) {
		return sDownloadData.get(key);
	}

	public static Bitmap getBitmap(String key) {
		ImageInfo imageInfo = sDownloadData.get(key);
		return imageInfo == null ? null : imageInfo.mBitmap;
	}

	/**
	 * Only fills an existing holder; for an unknown key the bitmap is dropped and an error is
	 * logged.
	 */
	public static void set(String key, Bitmap bitmap) {
		ImageInfo imageInfo = sDownloadData.get(key);
		if (null != imageInfo) {
			imageInfo.mBitmap = bitmap;
		} else {
			Log.e(TAG, "no key!");	
		}
	}

	/**
	 * Defaults to checking the caches first and to a size-limited download.
	 */
	public void submitDownLoadBitmap(String key) {
		submitDownLoadBitmap(key, true, true);
	}

	public void submitDownLoadBitmap(String key, boolean isGetFromCache, boolean isLimitSize) {
		ImageInfo imageInfo = sDownloadData.get(key);
		if (imageInfo == null) {
			imageInfo = new ImageInfo();
			// A second submit for this key while this load is still running finds the holder still
			// empty and starts another load.
			sDownloadData.put(key, imageInfo);
			getBitmap(key, isGetFromCache, isLimitSize);
		} else if (imageInfo.mBitmap != null) {
			// Already loaded, so no new load starts; only the listener is notified, on the calling
			// thread.
			if (mBitmapCacheListener != null) {
				mBitmapCacheListener.onFinish();
			}
		} else {
			getBitmap(key, isGetFromCache, isLimitSize);
		}
	}

	private void getBitmap(String key, boolean isGetFromCache, boolean isLimitSize) {
		// The cache path goes memory, then local file, then server, and saves the result; the
		// other path downloads straight away without touching the disk cache.
		if (isGetFromCache) {
			DataCacheManager.getInstance().getBitmap(key, mBitmapCacheListener, isLimitSize);
		} else {
			TaskManager.getInstance().submit(new BitmapDownloadTask(Task.TASK_PRIORITY_NORMAL, key, isLimitSize));
		}
	}

	public void setBitmapCacheListener(BitmapCacheListener bitmapCacheListener) {
		mBitmapCacheListener = bitmapCacheListener;
	}

	/**
	 * Interface definition for a callback to be invoked when a cache loaded.
	 */
	public interface BitmapCacheListener {
		public void onFinish();
	}

	public class ImageInfo {
		public Bitmap mBitmap;
	}

	class BitmapDownloadTask extends Task {
		private String mDownloadKey;
		private boolean mIsLimitSize = true;

		public BitmapDownloadTask(int priority, String downloadKey, boolean isLimitSize) {
			super(priority);
			mDownloadKey = downloadKey;
			mIsLimitSize = isLimitSize;
		}

		@Override
		protected void doTask() {
			Bitmap bitmap = Protocol.getInstance(mContext).downloadBitmap(mDownloadKey, mIsLimitSize);
			// The holder is filled only when a listener is set at finish time; otherwise the
			// downloaded bitmap is not stored.
			if (bitmap != null && mBitmapCacheListener != null) {	
				set(mDownloadKey, bitmap);
				mBitmapCacheListener.onFinish();
			}
		}
	}

}
