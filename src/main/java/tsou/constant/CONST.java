/*
 * Process-wide settings and menu tables kept in static fields, plus getRequestStr, which turns a
 * type string into the prefix of the server's request names.
 */
package tsou.constant;

/**
 * Settings filled by TsouApplication from the resources, and the menus the app builds itself.
 */
public class CONST {
	public static String CID;
	public static String DB_NAME;

	public static boolean IS_FIXED_WEATHER_CITY;
	public static boolean HAS_ADVERTISEMENT;
	public static boolean HAS_AREA;
	public static boolean HAS_NOTIFICATION;
	public static boolean HAS_MAP;
	public static boolean HAS_HEADER_EXTRA_BTN_GO_TO_HOME_PAGE;

	/** 产品固定菜单: its pages are product lists, asked for with FIXED_MENU_REQUEST_STR + id. */
	public static String[] FIXED_MENU = { "全部产品", "最新产品" };
	/**
	 * Entry i belongs to FIXED_MENU[i], so both arrays must keep the same length and order.
	 */
	public static String[] FIXED_MENU_REQUEST_STR = { "Pro_List?id=", "Pro_List?sort=new&id=" };

	/** 供求菜单: supply, purchase, then the publish page. */
	public static String[] NEEDS_MENU = { "供应", "求购", "发布" };
	/**
	 * Paired with NEEDS_MENU by index: the first two entries are needs types sent as "1" and "2",
	 * and the third names the publish page.
	 */
	public static String[] NEEDS_MENU_TYPE = { "1", "2", TYPE_CONST.NEEDS_PUBLISH };

	/** The server's request prefix for a type: prefix + "_List", "_Page", "Dis_List", "Dis_Add". */
	public static String getRequestStr(String type) {
		// equals is called on the constant, so a null type falls through to "News"; for example
		// "product" gives "Pro", and its list request is "Pro_List".
		if (TYPE_CONST.PRODUCT.equals(type) || TYPE_CONST.FIXED_MENU.equals(type)) {
			return "Pro";
		} else if (TYPE_CONST.COMPANY.equals(type)) {
			return "Company";
		} else if (TYPE_CONST.GROUP.equals(type)) {
			return "Group";
		} else if (TYPE_CONST.SHOW.equals(type)) {
			return "Show";
		} else if (TYPE_CONST.NEEDS.equals(type)) {
			return "Needs";
		} else if (TYPE_CONST.BLOG.equals(type)) {
			return "Blog";
		}
		// News, pictures and anything unknown are news items (ImageListAdapter takes their iid).
		return "News";
	}
}
