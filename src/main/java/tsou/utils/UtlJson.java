/*
 * Sends a GET through Protocol and turns the reply body into a status code or a user id, with any
 * failed or empty reply mapped to "0".
 */
package tsou.utils;

import android.content.Context;
import android.util.Log;

import tsou.protocol.Protocol;

/**
 * Requests on whole addresses whose reply is a status code.
 */
public class UtlJson {
	private static final String TAG = "UtlJson";

	/** The server's code ("1" done, "-1" a duplicate); "0" when the request fails. */
	public static String getMsgNum(Context context, String url) {
		try {
			String reply = Protocol.getInstance(context).getHttpGet(url);
			if (reply != null && reply.length() > 0) {
				return reply;
			}
		} catch (Exception e) {
			Log.v(TAG, "getMsgNum: " + e);
		}
		return "0";
	}

	/** The new user's id; -1 when the name is taken, 0 when registering failed. */
	public static int getRegister(Context context, String url) {
		try {
			// A non-numeric reply such as "ok" fails to parse and gives 0, the same as a failed
			// request.
			return Integer.parseInt(getMsgNum(context, url));
		} catch (NumberFormatException e) {
			Log.v(TAG, "getRegister: " + e);
			return 0;
		}
	}
}
