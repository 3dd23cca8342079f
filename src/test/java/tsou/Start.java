/*
 * A Robolectric test used as a launcher. It binds ContentServer to the port in
 * NETWORK_CONST.port_serve and routes HTTP through that server as a proxy. It then builds
 * MainActivity and waits until four tabs exist and the weather text is filled in. Next it switches
 * to each tab and prints its title and the class of the screen it runs. The server stays up until
 * its request count stops growing.
 */
package tsou;

import android.app.Application;
import android.widget.TabHost;
import android.widget.TextView;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import beldalia.android.tsou.activity.R;
import tsou.activity.MainActivity;
import tsou.constant.NETWORK_CONST;
import tsou.stub.ContentServer;

/**
 * The start command (README): starts the content server's stand-in on server_url's port, opens
 * the launcher screen, lets the channel list and the weather load, and prints what it shows. Run
 * by the "start" profile only, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentServer server = new ContentServer(URI.create(NETWORK_CONST.port_serve).getPort());
		server.start();
		// Proxying sends requests for any host to this server, not only those addressed to
		// port_serve.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			final TabHost tabs = main.getTabHost();
			final TextView weather = (TextView) main.findViewById(R.id.TV_weather);
			TestBase.waitFor(() -> tabs.getTabWidget().getTabCount() == 4 && weather.getText().length() > 0);
			System.out.println(app.getString(R.string.app_name) + " (" + NETWORK_CONST.port_serve + ")");
			System.out.println("weather: " + weather.getText().toString().replace('\n', ' '));
			for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
				// The first three tabs come from the loaded channel list; the fourth is fixed.
				String title = i < 3 ? MainActivity.sChannelBeanList.get(i).getTitle() : "更多";
				tabs.setCurrentTab(i);
				TestBase.waitFor(() -> true);
				System.out.println("tab " + i + ": " + title + " -> " + main.getCurrentActivity().getClass().getSimpleName());
			}
			// Lets the tabs' own requests end before the server goes.
			for (int seen = -1; seen != server.getRequests().size(); Thread.sleep(300)) {
				seen = server.getRequests().size();
				TestBase.waitFor(() -> true);
			}
		} finally {
			server.stop();
		}
	}
}
