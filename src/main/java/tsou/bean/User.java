/*
 * Process-wide login state held in static fields; a user counts as logged in only while sUserId is
 * non-empty, and LogOut clears all three.
 */
package tsou.bean;

/**
 * The logged-in user, set by LoadOrRegister.
 */
public class User {
	public static String sUserId;
	public static String sUserName;
	public static String sPassWord;

	public static boolean isUserLogined() {
		return sUserId != null && sUserId.length() > 0;
	}

	public static void LogOut() {
		sUserId = null;
		sUserName = null;
		sPassWord = null;
	}
}
