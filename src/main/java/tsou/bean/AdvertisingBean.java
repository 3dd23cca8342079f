/*
 * Holds one banner's id, title and logo; there are no setters, so the methods only read fields
 * that start null.
 */
package tsou.bean;

/**
 * Banner advert (Adv_List, Adv_chidList).
 */
public class AdvertisingBean {
	private String id;
	private String title;
	private String logo;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getLogo() {
		return logo;
	}
}
