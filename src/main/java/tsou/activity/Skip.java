/*
 * Turns a ChannelBean into an Intent for the screen that shows that channel, and optionally starts
 * it. When no area is given, both public entry points fall back to the bean's own area.
 * getSkipIntent copies the type, type id, channel id, title and area into extras, adds
 * type-specific extras, then asks getSkipClass for the target activity. The class and the extras
 * are decided separately from the same type and type id, so a new type needs handling in both
 * places.
 */
package tsou.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tsou.bean.ChannelBean;
import tsou.bean.User;
import tsou.constant.TYPE_CONST;

public class Skip {
	private static final String TAG = "Skip";

	public static void skipActivity(Context context, ChannelBean data) {
		skipActivity(context, data, data.area);
	}

	public static void skipActivity(Context context, ChannelBean data, String areaParam) {
		context.startActivity(getSkipIntent(context, data, areaParam));
	}
	
	public static Intent getSkipIntent(Context context, ChannelBean data) {
		return getSkipIntent(context, data, data.area);
	}

	public static Intent getSkipIntent(Context context, ChannelBean data, String areaParam) {
		String type = data.getType();
		String typeId = data.getTypeid();
		Intent intent = new Intent();
		intent.putExtra("Type", type);
		intent.putExtra("TypeId", typeId);

		intent.putExtra("Id", data.getChid());
		intent.putExtra("Title", data.getTitle());
		intent.putExtra("Area", areaParam);

		if (type.equals(TYPE_CONST.TXT) && !typeId.equals(TYPE_CONST.TXT_WEATHER_GPS)) { // 特殊的文字页面，数据在本地，带到下个页面
			intent.putExtra("Content", data.getContent());
		}
		if (type.equals(TYPE_CONST.NEEDS)) {
			intent.putExtra("NeedsType", data.getNeedsType());
		}

		// A personal page requested while logged out is routed to LoadOrRegister by getSkipClass,
		// and the Finish sign is sent along to that screen.
		if (type.equals(TYPE_CONST.CUSTOM) && typeId.equals(TYPE_CONST.CUSTOM_PERSONAL) && !User.isUserLogined()) {
			intent.putExtra("Sign", "Finish");
		}

		intent.setClass(context, getSkipClass(data));
		return intent;
	}

	private static Class<?> getSkipClass(ChannelBean data) {
		Class<?> skipClass;
		// Chooses by type first, then by type id or needs type. Type and type id must be non-null,
		// because equals is called on them.
		String type = data.getType();
		String typeId = data.getTypeid();

		if (type.equals(TYPE_CONST.MENU)) {
			if (typeId.equals(TYPE_CONST.MENU_LIST) || typeId.equals(TYPE_CONST.MENU_LIST_ADD_ALL)) {
				// 菜单(List)
				skipClass = ColumnClassification.class;
			} else {
				skipClass = MenuActivity.class;
			}
		} else if (type.equals(TYPE_CONST.IMAGE)) {
			skipClass = ImageListActivity.class;
		} else if (type.equals(TYPE_CONST.COMPANY)) {
			if (typeId.equals(TYPE_CONST.COMPANY_DISPLAY_USAGE)) {
				skipClass = CompanyListActivity.class;
			} else {
				skipClass = ImageListActivity.class;
			}
		} else if (type.equals(TYPE_CONST.NEWS)) {
			skipClass = NewsListActivity.class;
		} else if (type.equals(TYPE_CONST.BLOG)) {
			skipClass = BlogListActivity.class;
		} else if (type.equals(TYPE_CONST.TXT)) {
			if (typeId.equals(TYPE_CONST.TXT_WEATHER_GPS)) {
				skipClass = WeatherActivity.class;
			} else {
				skipClass = WeiBoActivity.class;
			}
		} else if (type.equals(TYPE_CONST.PRODUCT)) {// 产品销售
			skipClass = ImageListActivity.class;
		} else if (type.equals(TYPE_CONST.GROUP)) {// 团队架构
			skipClass = ImageListActivity.class;
		} else if (type.equals(TYPE_CONST.SHOW)) {
			skipClass = ShowListActivity.class;
		} else if (type.equals(TYPE_CONST.NEEDS)) {// 需求
			String needsType = data.getNeedsType();
			// Needs channels pick their screen from the needs type, not the type id.
			if (needsType.equals(TYPE_CONST.NEEDS_MENU)) {
				skipClass = MenuActivity.class;
			} else if (needsType.equals(TYPE_CONST.NEEDS_PUBLISH)) {
				skipClass = NeedsPublishActivity.class;
			} else {
				skipClass = NeedsListActivity.class;
			}
		} else if (type.equals(TYPE_CONST.FIXED_MENU)) {
			skipClass = ImageListActivity.class;
		} else if (type.equals(TYPE_CONST.CUSTOM)) {// 用户自定义页面：
			if (typeId.equals(TYPE_CONST.CUSTOM_SETTINGS)) {// 设置
				skipClass = MainSettingActivity.class;
			} else {
				// Every custom page except settings depends on login state: logged-out users get
				// LoadOrRegister, and logged-in users get the personal center.
				if (!User.isUserLogined()) {// 未登录
					skipClass = LoadOrRegister.class;
				} else {// 登录
					skipClass = MainPersonalCenterActivity.class;
				}
			}
		} else {
			Log.v(TAG, "invalid type:" + type);
			// Unknown types are logged and fall back to the image list screen.
			skipClass = ImageListActivity.class;
		}
		return skipClass;
	}
}
