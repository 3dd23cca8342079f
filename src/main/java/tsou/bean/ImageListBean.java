/*
 * Read-only row shared by several grids: the id fields iid, proid and gid sit beside id so one
 * class can hold rows of different lists, and fields a reply lacks stay null. price2, maplat and
 * maplng are strings, so callers parse them before any arithmetic.
 */
package tsou.bean;

/**
 * Picture, product, group or company grid item (<RequestStr>_List).
 */
public class ImageListBean {
	private String id;
	private String iid;
	private String proid;
	private String gid;
	private String title;
	private String logo;
	private String price2;
	private String maplat;
	private String maplng;

	public String getId() {
		return id;
	}

	public String getIid() {
		return iid;
	}

	public String getProid() {
		return proid;
	}

	public String getGid() {
		return gid;
	}

	public String getTitle() {
		return title;
	}

	public String getLogo() {
		return logo;
	}

	public String getPrice2() {
		return price2;
	}

	public String getMaplat() {
		return maplat;
	}

	public String getMaplng() {
		return maplng;
	}
}
