/*
 * Shared helpers for Robolectric screen tests, each of which starts logged out. A test builds an
 * intent for a starter screen, opens it and clicks a view, then checks which activity was started
 * next. send ties a click to the stub server's request log: it waits for a new request on one
 * path, then settles so the reply is applied. logIn types the credentials and submits them through
 * send. refuse and failFor cover the offline case: refuse points the base URL at a freed port so
 * the next click cannot connect, and failFor waits for that click's toast.
 */
package tsou.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import beldalia.android.tsou.activity.R;
import tsou.TestBase;
import tsou.bean.User;
import tsou.constant.NETWORK_CONST;

/** Helpers of UserScreensTest and FavouritesAndSettingsTest. */
public abstract class ScreenTestBase extends TestBase {
	/**
	 * Runs before every test so a login left in the static User state by an earlier test cannot
	 * change which screens open.
	 */
	@Before
	public void logOut() {
		User.LogOut();
	}

	static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	static Intent started(Activity activity, Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk through the
		// started screens in order; when nothing was started it yields null and the next line
		// fails with a NullPointerException rather than an assertion.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The screen a row or button of the starter opens, as the user clicks it. */
	Intent from(Class<? extends Activity> starter, int button, Class<?> screen) throws Exception {
		Activity activity = open(intent(starter));
		activity.findViewById(button).performClick();
		return started(activity, screen);
	}

	static CharSequence error(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	/** Clicks a view whose job asks the server for path, and lets the reply land. */
	void send(View view, String path) throws Exception {
		// Counting the existing requests first means only a request made by this click ends the
		// wait, not one left over from an earlier step on the same path.
		int before = requests(path).size();
		view.performClick();
		waitFor(() -> requests(path).size() > before);
		settle();
	}

	/** Points the app at a closed port: each connection is refused. */
	static void refuse() throws Exception {
		// Port 0 lets the system pick a free port; try-with-resources closes it before the app
		// connects, so connections there are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			NETWORK_CONST.port_serve = "http://localhost:" + socket.getLocalPort() + "/";
		}
	}

	/** Clicks a view whose job fails to connect, and waits for its notice. */
	static void failFor(View view, String toast) throws Exception {
		// Clearing toasts first keeps an earlier toast with the same text from ending the wait at
		// once.
		ShadowToast.reset();
		view.performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	void logIn(Activity login, String name, String password) throws Exception {
		type(login, R.id.load_userName_edit, name);
		type(login, R.id.load_userPw_edit, password);
		send(login.findViewById(R.id.userload_login), "User_Log");
	}
}
