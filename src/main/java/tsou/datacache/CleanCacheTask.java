/*
 * Background task that trims the on-disk image cache. It first deletes files in the cache folder
 * that have no database row. It then deletes database-listed files in list order, removing each
 * row, until enough megabytes are freed and the file count is within DataCacheManager's limits.
 * doTask re-checks those limits before cleaning, because several cleanup tasks can be queued
 * before one runs.
 */
package tsou.datacache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.List;

import tsou.database.DatabaseManager;
import tsou.task.Task;

public class CleanCacheTask extends Task {
    private static String TAG = "CleanCacheTask";
    private Context context;

    public CleanCacheTask(int priority, Context context) {
        super(priority);
        this.context = context;
    }

    @Override
    public void doTask() {
        // 是否已经被清理了
        if (DataCacheManager.isNeedCleanCache()
                && CacheFileUtils.isSDCardAvailable()) {
            doClean();
        }
    }

    private void doClean() {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        // Rows come in the order getAllCacheBitmap returns them, and that order decides which
        // files are deleted first in the loop below.
        List<CacheFIleInfo> dbFiles = databaseManager.getAllCacheBitmap();

        String rootPath = CacheFileUtils.getCacheImageRootPath();
        File rootFolder = new File(rootPath);
        File[] files = rootFolder.listFiles();
        // 缓存目录不存在时按空目录处理
        if (files == null) {
            // listFiles returns null when the folder is missing or unreadable, and treating that
            // as empty makes the local file count start at zero.
            files = new File[0];
        }

        int localFileCount = files.length;
        for (int i = 0; i < files.length; i++) {
            File tempFile = files[i];
            String tempFilePath = tempFile.getAbsolutePath();

            // Matching is on the exact absolute path string, so a row keeps its file only if it
            // stores the path in the same form.
            if (!isFileInList(dbFiles, tempFilePath)) {
                Log.d(TAG, "delete no record in db file path = "
                        + tempFilePath);
                CacheFileUtils.deleteLocalCacheImage(tempFile);
                localFileCount--;
            }
        }

        // Example: a 100 MB limit with 40 MB free gives 60 MB to free; with 150 MB free the value
        // is -50, and space alone never keeps the loop running.
        int needCleanSpaceMB = DataCacheManager.MIN_SDCARD_CACHE_SPACE
                - CacheFileUtils.freeSpaceOnSd();
        // Example: 230 files left against a limit of 200 gives 30 deletions; at or under the limit
        // the value is zero or negative.
        int needCleanFileCount = localFileCount
                - DataCacheManager.MAX_BITMAP_CACHE_COUNT;
        float cleanedSpace = 0;
        int cleanedFileCount = 0;
        int deleteIndex = 0;
        int dbFileCount = dbFiles.size();
        long deleteFileSize = 0;
        // Runs while either target is unmet, and stops once both are met or every database row has
        // been used.
        while (cleanedSpace < needCleanSpaceMB
                || cleanedFileCount < needCleanFileCount) {
            if (deleteIndex >= dbFileCount) {
                return;
            }

            CacheFIleInfo fileInfo = dbFiles.get(deleteIndex);
            File tempFile = new File(fileInfo.path);
            // Sizes accumulate and are converted to megabytes each step, so cleanedSpace is the
            // running total freed; a file already gone adds zero bytes.
            deleteFileSize += tempFile.length();
            cleanedSpace = CacheFileUtils.getFileSizeForMB(deleteFileSize);

            deleteIndex++;
            cleanedFileCount++;
            CacheFileUtils.deleteLocalCacheImage(tempFile);
            // The row goes with the file, so the database does not keep pointing at deleted files.
            databaseManager.deleteCacheBitmap(fileInfo.md5);

            Log.d(TAG, "delete local file path = " + fileInfo.path);
        }
    }

    /**
     * Linear scan, so the orphan pass costs files times rows string comparisons.
     */
    private boolean isFileInList(List<CacheFIleInfo> files, String filePath) {
        boolean isIn = false;

        int size = files.size();
        for (int i = 0; i < size; i++) {
            CacheFIleInfo fileInfo = files.get(i);
            if (fileInfo.path.equals(filePath)) {
                isIn = true;
                break;
            }
        }
        return isIn;
    }

}
