/*
 * Base class for Robolectric screen tests. Before each test it starts a ContentServer on a free
 * port and points NETWORK_CONST.port_serve and the HTTP proxy at it; after the test it stops the
 * server. Screens do their network work on TaskManager threads and report back on the main looper,
 * so settle and waitFor alternate between idling that looper and short sleeps. The other helpers
 * build activities from intents, fetch channel lists directly through Protocol, filter the
 * server's request log and read or set text views.
 */
package tsou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import tsou.bean.ChannelBean;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.stub.ContentServer;

/**
 * Starts the content server's stand-in for each test and points the app at it; helpers of the
 * screens' tests.
 */
public abstract class TestBase {
	protected ContentServer mServer;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port.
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
		// Returns after eight quiet polls in a row, at least 240 ms with no new request, or after
		// ten seconds. Any new request resets the quiet count to zero.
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
		// The failure names no condition; the caller's stack trace shows which wait expired.
		fail("timed out waiting");
	}

	/** Opens the screen an intent names, as its starter does, and lets its requests be answered. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent intent) throws Exception {
		// The screen class comes from the intent's component name, so the intent must name an
		// explicit component.
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/** The channels of a Channel_List query ("cid=12", "id=3"), as the server gives them. */
	public static List<ChannelBean> channels(String query) throws Exception {
		// Calls the server synchronously on the test thread, without going through any screen; the
		// request still lands in the server's log.
		return new Gson().fromJson(Protocol.getInstance(null).getJsonData("Channel_List?" + query),
				new TypeToken<ArrayList<ChannelBean>>() {}.getType());
	}

	/** The requests the server received whose path starts with prefix, decoded. */
	public List<String> requests(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String request : mServer.getRequests()) {
			// Decoding first lets callers compare against readable text, such as Chinese titles
			// and a literal "&" in values.
			request = URLDecoder.decode(request, StandardCharsets.UTF_8);
			if (request.startsWith(prefix)) {
				found.add(request);
			}
		}
		return found;
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}
}
