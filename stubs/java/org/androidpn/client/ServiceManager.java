package org.androidpn.client;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Androidpn push client, an outside library that can't be had here; real push
 * needs a server that commands the devices. It only logs that it was started: no networking.
 */
public class ServiceManager {
	private static final String TAG = "ServiceManager";

	private Context mContext;
	private int mNotificationIcon;

	public ServiceManager(Context context) {
		mContext = context;
	}

	public void setNotificationIcon(int iconId) {
		mNotificationIcon = iconId;
	}

	public void startService() {
		// Androidpn starts its XMPP notification service here; this stub starts none.
		Log.v(TAG, "push stand-in started for " + mContext.getPackageName() + ", icon " + mNotificationIcon);
	}
}
