/*
 * Plain string constants grouped into channel types, type refinements and needs types.
 * CONST.getRequestStr compares them with equals, so case and spelling must match exactly.
 */
package tsou.constant;

/**
 * The server's channel types, type ids and needs types. The values travel to and from the server
 * unchanged (ChannelBean, Fav_Add, Share_Add), so the content server uses the same strings.
 */
public class TYPE_CONST {
	// 类型 (ChannelBean.type, Intent "Type", CollectBean.infotype)
	public static final String MENU = "menu";
	/**
	 * image has no case of its own in getRequestStr, so its lists are requested under the "News"
	 * prefix.
	 */
	public static final String IMAGE = "image";
	public static final String COMPANY = "company";
	public static final String NEWS = "news";
	public static final String BLOG = "blog";
	public static final String TXT = "txt";
	public static final String PRODUCT = "product";
	public static final String GROUP = "group";
	public static final String SHOW = "show";
	public static final String NEEDS = "needs";
	/**
	 * getRequestStr treats this type like product and maps it to "Pro".
	 */
	public static final String FIXED_MENU = "fixedmenu";
	/** 用户自定义页面, made by the app only */
	public static final String CUSTOM = "custom";

	// 类型细分 (ChannelBean.typeid, Intent "TypeId")
	public static final String MENU_LIST = "list";
	public static final String MENU_LIST_ADD_ALL = "listall";
	public static final String IMAGE_DEFAULT = "default";
	public static final String COMPANY_DISPLAY_USAGE = "display";
	public static final String TXT_LINK = "link";
	public static final String TXT_WEATHER_GPS = "weather";
	public static final String CUSTOM_PERSONAL = "personal";
	public static final String CUSTOM_SETTINGS = "settings";

	// 供求类型 (ChannelBean.needsType)
	public static final String NEEDS_MENU = "needsmenu";
	/**
	 * This is the third NEEDS_MENU_TYPE entry; the other two entries are "1" and "2".
	 */
	public static final String NEEDS_PUBLISH = "publish";
}
