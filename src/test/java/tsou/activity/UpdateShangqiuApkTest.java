/*
 * Drives UpdateShangqiuApk from a bare Activity against the stub server. In the first test the
 * constructor starts the check. The test then waits for the offer dialog, accepts it, waits for
 * the install intent and compares the saved file byte for byte with the bytes served at
 * apk/update.apk. In the second test the server reports version code 1, and the test expects only
 * the no-update toast and no dialog.
 */
package tsou.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import beldalia.android.tsou.activity.R;
import tsou.TestBase;

@RunWith(RobolectricTestRunner.class)
public class UpdateShangqiuApkTest extends TestBase {
	private Activity mActivity;

	@Before
	public void setUp() {
		// A plain Activity taken through setup() is enough as the host that shows the dialog and
		// starts the install intent.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
		new UpdateShangqiuApk(mActivity, true);
		// The dialog appears only after the server replies, so the test polls for it instead of
		// checking right after the constructor.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
		Intent install = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served;
		// The expected bytes are fetched separately over HTTP so the comparison checks the whole
		// downloaded file, not just that a file exists.
		try (InputStream in = new URL(mServer.getBaseUrl() + "apk/update.apk").openStream()) {
			served = in.readAllBytes();
		}
		// The install intent's data URI carries the local path of the saved package, which is read
		// back from disk here.
		assertArrayEquals(served, Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void theSameVersionIsNotOffered() throws Exception {
		mServer.setVersionCode(1);
		new UpdateShangqiuApk(mActivity, true);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(mActivity.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
		// Checking that no dialog exists makes sure the toast was the only response, not one shown
		// alongside an offer.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
