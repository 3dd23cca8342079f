/*
 * Reads a city's weather through WeatherUtil and maps weather descriptions to icons. Icons are
 * checked by the resource id the shadow drawable was created from.
 */
package tsou.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import beldalia.android.tsou.activity.R;
import tsou.TestBase;
import tsou.utils.HelpClass;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilTest extends TestBase {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void readsACitysWeatherAndNothingForAnUnknownCity() {
		WeatherBean bean = WeatherUtil.getWeatherJson("北京", mContext);
		assertFalse(HelpClass.isEmpty(bean.getTemp1()));
		assertFalse(HelpClass.isEmpty(bean.getWeather()));
		// An unknown city gives null, not an empty bean.
		assertNull(WeatherUtil.getWeatherJson("没有这个城市", mContext));
	}

	@Test
	public void picksTheIconOfTheWeatherNow() {
		// A compound description picks the leizhenyu icon. A description with no match and null
		// both fall back to bg_weather.
		assertEquals(R.drawable.leizhenyu, iconOf("雷阵雨转多云"));
		assertEquals(R.drawable.bg_weather, iconOf("沙尘"));
		assertEquals(R.drawable.bg_weather, iconOf(null));
	}

	private int iconOf(String weather) {
		return shadowOf(WeatherUtil.getWeatherImg(weather, mContext)).getCreatedFromResId();
	}
}
