/*
 * Static helpers for screens, plus one static ProgressDialog that all of them share.
 * onCreateDialog closes any earlier dialog before it shows a new one, so at most one is referenced
 * at a time. onfinishDialog dismisses that dialog and clears the field. Most of the other methods
 * wrap platform or Gson calls and turn the failures they expect into a fallback value (false, 0,
 * null, ANDROID_ID) instead of throwing. encode rethrows instead.
 */
package tsou.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import beldalia.android.tsou.activity.R;

public class Utils {
	private static final String TAG = "Utils";

	/** The one loading dialog on screen, shown by onCreateDialog and closed by onfinishDialog. */
	private static ProgressDialog sDialog;

	/** 网络是否可用 */
	public static boolean isConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null; having no manager counts as offline.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The device id, or Android's id for the phone where the device id is not given out. */
	public static String getIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = manager.getDeviceId();
		} catch (Exception e) {
			Log.v(TAG, "no device id: " + e);
		}
		// An empty id falls back as well, not only a null one.
		if (imei == null || imei.length() == 0) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}

	/** 显示加载对话框 */
	public static void onCreateDialog(Activity activity) {
		// Dismissing first keeps an earlier dialog from staying on screen with no reference left
		// to close it.
		onfinishDialog();
		sDialog = new ProgressDialog(activity);
		sDialog.setMessage(activity.getString(R.string.loading));
		sDialog.show();
	}

	/** 关闭加载对话框; safe when none is showing or its screen is gone. */
	public static void onfinishDialog() {
		if (sDialog != null) {
			try {
				sDialog.dismiss();
			} catch (Exception e) {
				Log.v(TAG, "dismiss: " + e);
			}
			// Cleared even when dismiss throws, so a dialog whose window is gone is never
			// dismissed a second time.
			sDialog = null;
		}
	}

	/** The app's version code, 0 when it cannot be read. */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.v(TAG, "getAppVersionCode: " + e);
			return 0;
		}
	}

	/** A typed value for a query string, percent-encoded in UTF-8, so that "&", "=" and "+" stay in it. */
	public static String encode(CharSequence text) {
		try {
			return URLEncoder.encode(text.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/** gson's parse of json as type, or null when json is not JSON of that shape. */
	public static <T> T fromJsonOrNull(Gson gson, String json, Type type) {
		try {
			return gson.fromJson(json, type);
		} catch (JsonSyntaxException e) {
			// Only syntax errors map to null; other exceptions from Gson still propagate.
			return null;
		}
	}
}
