/*
 * Read-only holder for one post's id, title, content, contact tel and regtime, all kept as strings
 * that start null.
 */
package tsou.bean;

/**
 * Supply or demand post (Needs_List).
 */
public class NeedsBean {
	private String id;
	private String title;
	private String content;
	private String tel;
	private String regtime;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getTel() {
		return tel;
	}

	public String getRegtime() {
		return regtime;
	}
}
