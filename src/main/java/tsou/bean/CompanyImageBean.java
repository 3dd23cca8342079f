/*
 * Read-only holder for a company's id, title, tel, address and logo, with its map position kept as
 * the strings maplat and maplng, which callers must parse before using them as numbers.
 */
package tsou.bean;

/**
 * Company row (Company_List).
 */
public class CompanyImageBean {
	private String id;
	private String title;
	private String tel;
	private String address;
	private String maplat;
	private String maplng;
	private String logo;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getTel() {
		return tel;
	}

	public String getAddress() {
		return address;
	}

	public String getMaplat() {
		return maplat;
	}

	public String getMaplng() {
		return maplng;
	}

	public String getLogo() {
		return logo;
	}
}
