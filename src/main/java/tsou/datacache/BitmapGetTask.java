/*
 * Background task that resolves one image by its MD5 key. It first reads the local file that the
 * database records for that key. If the file is missing or unreadable, it downloads from the
 * server, but only when external storage is available and the device is connected. A found bitmap
 * goes to DataCacheManager.saveBitmap, then into BitmapCachePool, and then the listener is
 * notified. When neither source yields a bitmap, no callback is made.
 */
package tsou.datacache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import tsou.database.DatabaseManager;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;

public class BitmapGetTask extends Task {

    private static String TAG = "BitmapGetTask";

    private boolean mIsLimitSize = true;

    private Context mContext;
    private DatabaseManager databaseManager;

    private String mFileMd5; // 缓存图片的MD5
    private BitmapCachePool.BitmapCacheListener bitmapCacheListener; // 是否获取成功的回调

    public BitmapGetTask(Context context, int priority, String fileMd5,
            BitmapCachePool.BitmapCacheListener bitmapCacheListener, boolean isLimitSize) {
        super(priority);
        this.mContext = context;
        this.mFileMd5 = fileMd5;
        this.mIsLimitSize = isLimitSize;
        databaseManager = DatabaseManager.getInstance(context);
        this.bitmapCacheListener = bitmapCacheListener;
    }

    @Override
    public void doTask() {
        // Set only for a server download, so that saveBitmap writes a file and database row
        // instead of just refreshing the use time.
        boolean isNewFile = false;
        String fileLocalPath = databaseManager.getBitmapLocal(mFileMd5);
        Log.v(TAG, "fileLocalPath = " + fileLocalPath);
        Bitmap bitmap = null;
        // 先看本地是否存在
        if (null != fileLocalPath && CacheFileUtils.isSDCardAvailable()) {
            bitmap = CacheFileUtils.readLocalCacheImage(mContext, fileLocalPath);
            if (null == bitmap) {
                // A recorded path that no longer decodes has its row removed, so later runs stop
                // trying it; the download below can then replace it.
                databaseManager.deleteCacheBitmap(mFileMd5);
            }
        }

        // 本地没有从网络获取
        if (null == bitmap && CacheFileUtils.isSDCardAvailable()
                && Utils.isConnect(mContext)) {
            // 清理以前的缓存
            cleanOld();
            // 从SERVER获取
            bitmap = Protocol.getInstance(mContext).downloadBitmap(mFileMd5,
                    mIsLimitSize);
            // isNewFile stays false when the download returns null, and the null bitmap skips
            // saving and the callback.
            if (null != bitmap) {
                isNewFile = true;
            }
        }

        if (null != bitmap) {
            DataCacheManager.getInstance().saveBitmap(mFileMd5, bitmap, isNewFile);

            // 保存到cache里面
            BitmapCachePool.set(mFileMd5, bitmap);
            // The listener runs on the task's thread, after the pool holder has been filled.
            if (bitmapCacheListener != null) {
                bitmapCacheListener.onFinish();
            }
        }
    }

    /**
     * Submits a cleanup only when DataCacheManager reports that a space or file-count limit is
     * exceeded; the cleanup runs later on the task queue at its own priority, so this download
     * does not wait for it.
     */
    private void cleanOld() {
        if (DataCacheManager.isNeedCleanCache()) {
            CleanCacheTask cleanCacheTask = new CleanCacheTask(
                    TaskManager.DELETE_BITMAP_CACHE_PRIORITY, mContext);
            TaskManager.getInstance().submit(cleanCacheTask);
        }
    }
}
