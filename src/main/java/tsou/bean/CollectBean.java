/*
 * Read-only holder for one favourite: its own id, the kind of saved item (infotype, a TYPE_CONST
 * type string) and its infoid, plus the item's title and regtime.
 */
package tsou.bean;

/**
 * One favourite of the user (Fav_List).
 */
public class CollectBean {
	private String id;
	private String infotype;
	private String infoid;
	private String infotitle;
	private String regtime;

	public String getId() {
		return id;
	}

	public String getInfotype() {
		return infotype;
	}

	public String getInfoid() {
		return infoid;
	}

	public String getInfotitle() {
		return infotitle;
	}

	public String getRegtime() {
		return regtime;
	}
}
