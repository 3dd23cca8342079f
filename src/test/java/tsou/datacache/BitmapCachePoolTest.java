/*
 * Checks that BitmapCachePool downloads an image once, writes it to its cache file and records
 * that path in the database. A newly initialised DataCacheManager must then serve the image from
 * the file without asking the server again.
 */
package tsou.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tsou.TestBase;
import tsou.database.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class BitmapCachePoolTest extends TestBase {
	/**
	 * No other test uses this key, which keeps the request count checked at the end at exactly
	 * one.
	 */
	private static final String KEY = "img/cache_test.png"; // asked for by no other test

	@Test
	public void imageIsFetchedOnceThenServedFromTheCache() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The download finishes on another thread. The listener counts down a latch that the test
		// waits on for up to ten seconds.
		final CountDownLatch loaded = new CountDownLatch(1);
		BitmapCachePool pool = new BitmapCachePool(app);
		pool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
			@Override
			public void onFinish() {
				loaded.countDown();
			}
		});
		pool.submitDownLoadBitmap(KEY);
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		assertNotNull(BitmapCachePool.getBitmap(KEY));
		String path = CacheFileUtils.getCacheImagePath(KEY);
		assertTrue(new File(path).length() > 0);
		assertEquals(path, DatabaseManager.getInstance(app).getBitmapLocal(KEY));

		// A new manager has nothing in memory: the picture comes from the file this time.
		DataCacheManager.init(app);
		final CountDownLatch again = new CountDownLatch(1);
		DataCacheManager.getInstance().getBitmap(KEY, new BitmapCachePool.BitmapCacheListener() {
			@Override
			public void onFinish() {
				again.countDown();
			}
		});
		assertTrue(again.await(10, TimeUnit.SECONDS));
		// The server saw the key only once, so the second read came from the file.
		assertEquals(1, Collections.frequency(mServer.getRequests(), KEY));
	}
}
