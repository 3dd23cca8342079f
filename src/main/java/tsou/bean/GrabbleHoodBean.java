/*
 * Read-only pair of a search word and its click value, both kept as strings.
 */
package tsou.bean;

/**
 * Hot search word (SchKey_Cid).
 */
public class GrabbleHoodBean {
	private String str;
	private String click;

	public String getStr() {
		return str;
	}

	public String getClick() {
		return click;
	}
}
