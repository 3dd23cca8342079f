/*
 * Saves a string under a cache name and reads it back through the asynchronous getCacheString,
 * waiting on a latch for the callback.
 */
package tsou.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCacheManagerTest {
	private String[] mResult;

	private String readCache(String name) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The "unset" marker tells a callback that delivered null apart from one that never came.
		// The await result is ignored, so a timeout returns "unset".
		mResult = new String[] { "unset" };
		DataCacheManager.getInstance().getCacheString(name, new StringCacheListener() {
			@Override
			public void onFinish(String content) {
				mResult[0] = content;
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
		return mResult[0];
	}

	@Test
	public void savedStringComesBack() throws Exception {
		DataCacheManager.getInstance().saveCacheStr(DataCacheManager.CHANNEL_DATA, "[{\"title\":\"新闻\"}]");
		assertEquals("[{\"title\":\"新闻\"}]", readCache(DataCacheManager.CHANNEL_DATA));
	}

	@Test
	public void nameNeverSavedCallsBackWithNothing() throws Exception {
		// A name that was never saved must call back with null.
		assertNull(readCache("never-saved"));
	}
}
