/*
 * A task that loads one text cache by name off the caller's thread; the result goes only to the
 * listener and is never returned. The caller must pass the same name that was used when saving.
 */
package tsou.datacache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import tsou.task.Task;

/**
 * Reads a string cache that DataCacheManager.saveCacheStr wrote, and always calls the listener,
 * with null when the file is missing or unreadable.
 */
public class CacheStringGetTask extends Task {
	private static final String TAG = "CacheStringGetTask";

	private String mName;
	private StringCacheListener mListener;

	public CacheStringGetTask(Context context, int priority, String name, StringCacheListener listener) {
		super(priority);
		mName = name;
		mListener = listener;
	}

	@Override
	protected void doTask() {
		String content = null;
		if (CacheFileUtils.isSDCardAvailable()) {
			File file = new File(CacheFileUtils.getCacheStrPath(mName));
			if (file.exists()) {
				try {
					FileInputStream in = new FileInputStream(file);
					// The buffer is sized from the file's length at this moment, and the loop
					// repeats because one read may return fewer bytes than asked for.
					byte[] data = new byte[(int) file.length()];
					int read = 0;
					while (read < data.length) {
						int n = in.read(data, read, data.length - read);
						// Reaching the end of the file before the buffer is full keeps only the
						// bytes read, through the read count used below.
						if (n < 0) {
							break;
						}
						read += n;
					}
					in.close();
					// saveCacheStr writes with the default charset, so read it back the same way.
					content = new String(data, 0, read);
				} catch (IOException e) {
					Log.v(TAG, "read " + mName + ": " + e);
				}
			}
		}
		if (mListener != null) {
			mListener.onFinish(content);
		}
	}
}
