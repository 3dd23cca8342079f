/*
 * Reads the saved name and password from the private "user" preferences when constructed, and
 * keeps an editor on the same file. Values put through editor are stored only when saveToPref
 * commits them.
 */
package tsou.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The remembered login: "userName", "passWord" and "userId". Write through editor, then
 * saveToPref.
 */
public class MyPreference {
	private static final String PREF_NAME = "user";

	public String userName;
	public String passWord;
	public SharedPreferences.Editor editor;

	public MyPreference(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		userName = preferences.getString("userName", null);
		passWord = preferences.getString("passWord", null);
		editor = preferences.edit();
	}

	public boolean saveToPref() {
		// Writes synchronously and reports whether the write succeeded.
		return editor.commit();
	}
}
