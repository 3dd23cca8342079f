/*
 * Read-only holder for one news row: iid as its id, title, logo, des and regtime, plus a map
 * position as the strings maplat and maplng, which callers parse before use.
 */
package tsou.bean;

/**
 * News row (News_List, News_SchAll).
 */
public class NewsListBean {
	private String iid;
	private String title;
	private String logo;
	private String des;
	private String regtime;
	private String maplat;
	private String maplng;

	public String getIid() {
		return iid;
	}

	public String getTitle() {
		return title;
	}

	public String getLogo() {
		return logo;
	}

	public String getDes() {
		return des;
	}

	public String getRegtime() {
		return regtime;
	}

	public String getMaplat() {
		return maplat;
	}

	public String getMaplng() {
		return maplng;
	}
}
