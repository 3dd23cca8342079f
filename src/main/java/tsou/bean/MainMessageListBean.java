/*
 * Read-only holder for a comment's content, its author's uid and its regtime, all strings that
 * start null.
 */
package tsou.bean;

/**
 * One comment under an item (<RequestStr>Dis_List).
 */
public class MainMessageListBean {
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
