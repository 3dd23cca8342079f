package tsou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

import tsou.constant.NETWORK_CONST;
import tsou.stub.ContentServer;

/**
 * Starts the content server's stand-in for each test and points the app at it.
 */
public abstract class TestBase {
	protected ContentServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new ContentServer(0);
		mServer.start();
		NETWORK_CONST.port_serve = mServer.getBaseUrl();
		// The IMEI report goes to a fixed outside host: through this proxy it lands here too.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Runs the UI thread's messages until the screens' requests have all been answered. */
	public void settle() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		int seen = -1;
		for (int quiet = 0; quiet < 8 && System.currentTimeMillis() < end; Thread.sleep(30)) {
			shadowOf(Looper.getMainLooper()).idle();
			int count = mServer.getRequests().size();
			quiet = count == seen ? quiet + 1 : 0;
			seen = count;
		}
	}

	/** Runs the UI thread's messages while the task threads work, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting");
	}
}
