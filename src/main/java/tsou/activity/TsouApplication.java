/*
 * Loads per-build settings from string resources into static fields when the process starts,
 * before any activity runs, then sets up screen density and the data cache.
 */
package tsou.activity;

import android.app.Application;
import android.util.DisplayMetrics;

import tsou.constant.CONST;
import tsou.constant.NETWORK_CONST;
import tsou.datacache.DataCacheManager;
import tsou.utils.DensityUtil;

import beldalia.android.tsou.activity.R;

public class TsouApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// initData runs first, so the keys and flags are set before DataCacheManager.init runs and
		// before any activity reads them.
		initData();
		DisplayMetrics metric = getResources().getDisplayMetrics();
		DensityUtil.initInstance(this);
		DensityUtil.densityDpi = metric.densityDpi;
		
		DataCacheManager.init(this);

	}

	private void initData() {
		CONST.CID = getResources().getString(R.string.cid);
		
		CONST.DB_NAME = "TSOUDB" + CONST.CID;
		// Cache keys carry the CID, and ShowListActivity appends a channel id, giving
		// advertisingdata + CID + id.
		DataCacheManager.ADVERTISING_DATA = "advertisingdata" + CONST.CID;
		DataCacheManager.CHANNEL_DATA = "channeldata" + CONST.CID;

		NETWORK_CONST.port_serve = getResources().getString(R.string.server_url);

		// Boolean.valueOf gives true only for the text true, in any letter case; any other value,
		// including an empty one, gives false.
		CONST.IS_FIXED_WEATHER_CITY = Boolean.valueOf(getResources().getString(R.string.is_fixed_weather_city));
		CONST.HAS_ADVERTISEMENT = Boolean.valueOf(getResources().getString(R.string.has_advertisement));
		CONST.HAS_AREA = Boolean.valueOf(getResources().getString(R.string.has_area));
		CONST.HAS_NOTIFICATION = Boolean.valueOf(getResources().getString(R.string.has_notification));
		CONST.HAS_MAP = Boolean.valueOf(getResources().getString(R.string.has_map));
		CONST.HAS_HEADER_EXTRA_BTN_GO_TO_HOME_PAGE = Boolean.valueOf(getResources().getString(
				R.string.has_header_extra_btn_go_to_home_page));
	}
}
