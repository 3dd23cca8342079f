/*
 * vercode arrives as a string, so comparing it with the installed version code means parsing it
 * first.
 */
package tsou.bean;

/**
 * Version check reply (Ver_Android): the newest version code and the APK's address.
 */
public class Ver_AndroidBean {
	private String vercode;
	private String url;

	public String getVercode() {
		return vercode;
	}

	public String getUrl() {
		return url;
	}
}
