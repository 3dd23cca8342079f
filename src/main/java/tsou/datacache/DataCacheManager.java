/*
 * Central cache for images and cached strings, created once through init and reached through
 * getInstance. An image lookup first checks an in-memory two-level cache. That cache holds a
 * size-bounded, access-ordered map of strong references, which spills its eldest entries into a
 * map of soft references. On a miss, a BitmapGetTask tries the local file and then the server.
 * saveBitmap puts the result back in memory and either writes a PNG file plus database row or
 * refreshes the row's use time. isNeedCleanCache and the two public limits are shared with
 * CleanCacheTask. Strings are written to files by saveCacheStr and read back asynchronously
 * through a CacheStringGetTask.
 */
package tsou.datacache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tsou.database.DatabaseManager;
import tsou.task.Task;
import tsou.task.TaskManager;

public class DataCacheManager {

    private static final String TAG = "DataCacheManager";

    /**
     * Once the strong-reference map grows past this many entries, its least recently used entry
     * moves to the soft-reference map.
     */
    private static final int HARD_CACHE_CAPACITY = 100;

    private Context context;
    public TaskManager taskManager;

    private DatabaseManager databaseManager;

    // getCacheString类型
    public static String ADVERTISING_DATA = "advertisingdata";
    public static String CHANNEL_DATA = "channeldata";

    /**
     * Compared directly with freeSpaceOnSd, and treated as megabytes by CleanCacheTask.
     */
    public static int MIN_SDCARD_CACHE_SPACE = 100; // 清理缓存限制的空间大小
    public static int MAX_BITMAP_CACHE_COUNT = 200; // 清理缓存限制的文件数

    private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 100; // 可以储存本地的最小值

    /**
     * Null until init runs, so getInstance called before init returns null.
     */
    public static DataCacheManager INSTANCE;

    /**
     * Calling this again creates an instance with an empty strong-reference cache, while the
     * static soft-reference map keeps its entries.
     */
    public static void init(Context context) {
        INSTANCE = new DataCacheManager(context);
    }

    public static DataCacheManager getInstance() {
        return INSTANCE;
    }

    private DataCacheManager(Context context) {
        this.context = context;
        CacheFileUtils.init(context);
        taskManager = TaskManager.getInstance();
        this.databaseManager = DatabaseManager.getInstance(context);
    }

    /**
     * 获取图片给BitMap调用
     * 
     * @param md5
     * @param bitmapCacheListener
     */
    public void getBitmap(String md5, BitmapCachePool.BitmapCacheListener bitmapCacheListener) {
        // Defaults to a size-limited download.
        getBitmap(md5, bitmapCacheListener, true);
    }

    /**
     * 获取图片给BitMap调用
     * 
     * @param md5
     * @param bitmapCacheListener
     * @param isLimitSize
     */
    public void getBitmap(String md5, BitmapCachePool.BitmapCacheListener bitmapCacheListener,
            Boolean isLimitSize) {
        Log.d(TAG, "getBitmap md5 = " + md5);
        // A null key is only logged; the listener is never called.
        if (null != md5) {
            Bitmap bitmap = getBitmapFromCache(md5);

            if (null == bitmap) {
                Log.v(TAG, "getBitmap md5 = " + md5
                        + " get from local or server");
                // On a memory miss, the load runs off-thread, and the task calls the listener only
                // if it finds a bitmap.
                BitmapGetTask bitmapGetTask = new BitmapGetTask(context,
                        Task.TASK_PRIORITY_NORMAL, md5, bitmapCacheListener,
                        isLimitSize);
                taskManager.submit(bitmapGetTask);
            } else {
                Log.v(TAG,
                        "getBitmap md5 = " + md5 + " get from cache "
                                + " RowBytes = " + bitmap.getRowBytes());
                // On a memory hit, the pool holder is filled and the listener is called
                // synchronously on the caller's thread.
                BitmapCachePool.set(md5, bitmap);
                if (bitmapCacheListener != null) {
                    bitmapCacheListener.onFinish();
                }
            }
        } else {	
            Log.e(TAG, "md5 is null");
        }
    }

    /**
     * Returns null when neither level holds the key; a soft entry whose bitmap was collected is
     * removed along the way.
     */
    private Bitmap getBitmapFromCache(String md5) {
        Bitmap bitmap = null;

        // First try the hard reference cache
        synchronized (mHardBitmapCache) {
            // The map is access-ordered, so even get reorders it; the lock is needed because the
            // map itself is not synchronized.
            bitmap = mHardBitmapCache.get(md5);
            if (null != bitmap) {
                return bitmap;
            }
        }

        // Then try the soft reference cache
        synchronized (mSoftBitmapCache) {
            // A soft-cache hit is returned without being moved back into the strong-reference map.
            SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(md5);
            if (bitmapReference != null) {
                bitmap = bitmapReference.get();
                if (null != bitmap) {
                    return bitmap;
                } else {
                    // Soft reference has been Garbage Collected
                    mSoftBitmapCache.remove(md5);
                }
            }
        }
        return null;
    }

    /**
     * @param md5
     * @param bitmap
     * @param isNewFile
     */
    public void saveBitmap(String md5, Bitmap bitmap, boolean isNewFile) {
        // Memory is always updated; the disk work depends on whether the bitmap was freshly
        // downloaded.
        saveBitmapToCache(md5, bitmap);
        if (isNewFile) {
            // A database row is added only when the file write succeeded, because a null path
            // means nothing was stored.
            String filePath = saveBitmapToSdcard(md5, bitmap);
            if (filePath != null) {
                databaseManager.saveCacheBitmap(md5, filePath);
            }
        } else {
            // Local-file hit: only the row's use time is refreshed.
            databaseManager.updateCacheBitmapUseTime(md5);
        }
    }

    // 放到HashMap防止被回收掉
    private void saveBitmapToCache(String md5, Bitmap bitmap) {
        synchronized (mHardBitmapCache) {
            mHardBitmapCache.put(md5, bitmap);
        }
    }

    /**
     * @param md5
     * @param bitmap
     * @return null表示储存失败
     */
    public String saveBitmapToSdcard(String md5, Bitmap bitmap) {
        boolean hasError = true;
        String filePath = null;

        // Only a warning: the write still proceeds. saveCacheStr, by contrast, skips writing on
        // low space.
        if (FREE_SD_SPACE_NEEDED_TO_CACHE > CacheFileUtils.freeSpaceOnSd()) {
            Log.w(TAG, "Low free space onsd, do not cache");
        }

        if (CacheFileUtils.isSDCardAvailable()) {
            filePath = CacheFileUtils.getCacheImagePath(md5);
            File file = new File(filePath);

            try {
                if (!file.exists()) {
                    file.createNewFile();
                }

                // Opening the stream truncates any existing file for the same md5, so a rewrite
                // replaces the old image.
                OutputStream outStream = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality value of 100 is ignored by the compressor.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.flush();
                } finally {
                    outStream.close();
                }

                hasError = false;
                Log.i(TAG, "Image saved to sd");
            } catch (FileNotFoundException e) {
                Log.w(TAG, "FileNotFoundException");
                hasError = true;
            } catch (IOException e) {
                Log.w(TAG, "IOException");
                hasError = true;
            }
        }

        // hasError also stays true when storage is unavailable, so callers get null for both
        // failure and no storage.
        if (hasError) {
            filePath = null;
        }
        return filePath;
    }

    /**
     * Example: 100 MB free against the limit of 100 returns true because the check is at-or-below;
     * 200 files returns false and 201 returns true. A missing folder counts as zero files.
     */
    public static boolean isNeedCleanCache() {
        boolean isNeedCleanCache = false;
        String cacheRootPath = CacheFileUtils.getCacheImageRootPath();
        File cacheFolder = new File(cacheRootPath);
        String[] files = cacheFolder.list();

        int fileCount = 0;
        if (null != files) {
            fileCount = files.length;
        }

        if (CacheFileUtils.freeSpaceOnSd() <= MIN_SDCARD_CACHE_SPACE
                || fileCount > MAX_BITMAP_CACHE_COUNT) {
            isNeedCleanCache = true;
        }
        return isNeedCleanCache;
    }

    /**
     * Static, so it outlives replacement of the instance by init; entries here can be collected
     * under memory pressure.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
            50);
    // Hard cache, with a fixed maximum capacity
    @SuppressWarnings("serial")
    private final HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(
            50, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(
                Map.Entry<String, Bitmap> eldest) {
            // When the size of hard cache goes over max size, move
            // the eldest entry in the hard cache to the secondary cache
            // and remove the eldest entry in the hard cache
            if (size() > HARD_CACHE_CAPACITY) {
                mSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(
                        eldest.getValue()));
                return true;
            } else {
                return false;
            }
        };
    };

    public void saveCacheStr(String cacheName, String content) {
        Log.d(TAG, "saveCacheStr cacheName =  content = " + content);
        // Unlike the image save, low space skips writing entirely.
        if (FREE_SD_SPACE_NEEDED_TO_CACHE > CacheFileUtils.freeSpaceOnSd()) {
            Log.w(TAG, "Low free space onsd, do not cache");
        } else if (CacheFileUtils.isSDCardAvailable()) {
            String filePath = CacheFileUtils.getCacheStrPath(cacheName);
            File file = new File(filePath);

            try {
                if (!file.exists()) { 
                    file.createNewFile();
                }

                FileOutputStream outStream = new FileOutputStream(file);
                try {
                    // getBytes uses the platform default charset, so the reader must decode with
                    // the same one.
                    outStream.write(content.getBytes());
                } finally {
                    outStream.close();
                }
                Log.i(TAG, "Image saved to sd");
            } catch (FileNotFoundException e) {
                Log.w(TAG, "FileNotFoundException");
            } catch (IOException e) {
                Log.w(TAG, "IOException");
            }
        }
    }

    /**
     * Returns at once; the result reaches the listener from the queued task.
     */
    public void getCacheString(String name, StringCacheListener listener) {
        CacheStringGetTask cacheStringGetTask = new CacheStringGetTask(context,
                Task.TASK_PRIORITY_NORMAL, name, listener);

        taskManager.submit(cacheStringGetTask);
    }
}
