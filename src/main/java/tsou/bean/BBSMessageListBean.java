/*
 * Read-only holder for a reply's text, its poster's uid and its regtime, all strings that start
 * null.
 */
package tsou.bean;

/**
 * Reply to a forum thread (BlogRe_List).
 */
public class BBSMessageListBean {
	private String content;
	private String uid;
	private String regtime;

	public String getContent() {
		return content;
	}

	public String getUid() {
		return uid;
	}

	public String getRegtime() {
		return regtime;
	}
}
