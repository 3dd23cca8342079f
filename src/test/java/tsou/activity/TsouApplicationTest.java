/*
 * Checks that the test runtime uses TsouApplication and that static settings hold this build's
 * values: the channel id, the database and cache names derived from it, the local server base URL
 * and five feature flags.
 */
package tsou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tsou.constant.CONST;
import tsou.constant.NETWORK_CONST;
import tsou.datacache.DataCacheManager;

@RunWith(RobolectricTestRunner.class)
public class TsouApplicationTest {
	@Test
	public void settingsComeFromTheResources() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TsouApplication);
		// The CID "12" is the suffix carried by DB_NAME and by both cache keys below, so the four
		// checks must change together.
		assertEquals("12", CONST.CID);
		assertEquals("TSOUDB12", CONST.DB_NAME);
		assertEquals("channeldata12", DataCacheManager.CHANNEL_DATA);
		assertEquals("advertisingdata12", DataCacheManager.ADVERTISING_DATA);
		assertEquals("http://localhost:8080/", NETWORK_CONST.port_serve);
		assertTrue(CONST.IS_FIXED_WEATHER_CITY);
		assertTrue(CONST.HAS_ADVERTISEMENT);
		assertFalse(CONST.HAS_AREA);
		assertFalse(CONST.HAS_NOTIFICATION);
		assertTrue(CONST.HAS_HEADER_EXTRA_BTN_GO_TO_HOME_PAGE);
	}
}
