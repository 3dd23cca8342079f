/*
 * Fetches a city's weather with a blocking GET, so callers must be off the UI thread, and parses
 * the reply with Gson. getWeatherImg maps the weather text to a drawable. It scans WEATHER_TEXT in
 * order and takes the image at the same index in WEATHER_IMG.
 */
package tsou.weather;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.Gson;


import beldalia.android.tsou.activity.R;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.utils.HelpClass;
import tsou.utils.Utils;

/**
 * 天气: a city's weather from the content server, and the icon for a weather text.
 */
public class WeatherUtil {
	private static final String TAG = "WeatherUtil";

	/** Weather words, most specific first: "雷阵雨" before "阵雨", "暴雨" before "小雨". */
	private static final String[] WEATHER_TEXT = { "雷阵雨", "阵雨", "暴雨", "大雨", "中雨", "小雨", "雪",
			"多云", "阴", "晴" };
	/**
	 * Parallel to WEATHER_TEXT: index i here belongs to index i there, so both arrays must change
	 * together.
	 */
	private static final int[] WEATHER_IMG = { R.drawable.leizhenyu, R.drawable.zhenyu,
			R.drawable.baoyu, R.drawable.dayu, R.drawable.zhongyu, R.drawable.xiaoyu, R.drawable.xue,
			R.drawable.duoyun, R.drawable.yin, R.drawable.qing };

	/** Blocks on the network; null on any failure. */
	public static WeatherBean getWeatherJson(String city, Context context) {
		if (HelpClass.isEmpty(city)) {
			return null;
		}
		try {
			String json = Protocol.getInstance(context).getHttpGet(
					NETWORK_CONST.port_serve + "Weather?city=" + Utils.encode(city));
			if (HelpClass.isEmpty(json)) {
				Log.v(TAG, "no weather for " + city);
				return null;
			}
			return new Gson().fromJson(json, WeatherBean.class);
		} catch (Exception e) {
			Log.v(TAG, "weather of " + city + ": " + e);
			return null;
		}
	}

	/** The icon for a text such as "多云转晴" (its first part counts); bg_weather when unknown. */
	public static Drawable getWeatherImg(String weather, Context context) {
		int id = R.drawable.bg_weather;
		if (weather != null) {
			// Only the text before the first "转" is matched, so "多云转晴" is matched as "多云"; text
			// without "转" is matched whole.
			String now = weather.split("转")[0];
			for (int i = 0; i < WEATHER_TEXT.length; i++) {
				if (now.contains(WEATHER_TEXT[i])) {
					id = WEATHER_IMG[i];
					break;
				}
			}
		}
		return context.getResources().getDrawable(id);
	}
}
