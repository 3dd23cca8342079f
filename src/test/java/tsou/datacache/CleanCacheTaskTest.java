/*
 * Exercises CleanCacheTask on empty cache files, some recorded in the database with rising use
 * times and one not recorded. Over the count limit it deletes the unrecorded file and the oldest
 * records until only the limit remains. Within the limit it deletes nothing, not even the stray
 * file.
 */
package tsou.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tsou.database.DatabaseManager;
import tsou.task.TaskManager;

@RunWith(RobolectricTestRunner.class)
public class CleanCacheTaskTest {
	/**
	 * The limit is a mutable static, so its value is saved here and restored after each test to
	 * leave other tests unaffected.
	 */
	private final int mMaxCount = DataCacheManager.MAX_BITMAP_CACHE_COUNT;

	@After
	public void restoreLimit() {
		DataCacheManager.MAX_BITMAP_CACHE_COUNT = mMaxCount;
	}

	private File cachedFile(String key, boolean recorded) throws Exception {
		File file = new File(CacheFileUtils.getCacheImagePath(key));
		// createNewFile must create the file, so no file may exist for the key beforehand.
		assertTrue(file.createNewFile());
		if (recorded) {
			DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveCacheBitmap(key, file.getAbsolutePath());
			Thread.sleep(5); // a later use time for the next one
		}
		return file;
	}

	@Test
	public void removesUnrecordedFilesThenTheOldestPastTheLimit() throws Exception {
		File stray = cachedFile("stray", false);
		File oldest = cachedFile("img/a.png", true);
		File older = cachedFile("img/b.png", true);
		File newest = cachedFile("img/c.png", true);
		// With a limit of one, only the newest recorded file may stay.
		DataCacheManager.MAX_BITMAP_CACHE_COUNT = 1;

		new CleanCacheTask(TaskManager.DELETE_BITMAP_CACHE_PRIORITY, RuntimeEnvironment.getApplication()).doTask();

		assertFalse(stray.exists());
		assertFalse(oldest.exists());
		assertFalse(older.exists());
		assertTrue(newest.exists());
		List<CacheFIleInfo> left = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getAllCacheBitmap();
		assertEquals(1, left.size());
		// The record's md5 field holds the key exactly as it was passed to saveCacheBitmap.
		assertEquals("img/c.png", left.get(0).md5);
	}

	@Test
	public void leavesTheCacheAloneWithinTheLimits() throws Exception {
		File recorded = cachedFile("img/a.png", true);
		// The limit is left as it is, so the two files stay within it and the stray one survives.
		File stray = cachedFile("stray", false);

		new CleanCacheTask(TaskManager.DELETE_BITMAP_CACHE_PRIORITY, RuntimeEnvironment.getApplication()).doTask();

		assertTrue(recorded.exists());
		assertTrue(stray.exists());
	}
}
