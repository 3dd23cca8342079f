package com.umeng.api.sns;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the third-party share service, which can't be had here: share hands the text to
 * Android's share sheet and reports to the listener on the UI thread.
 */
public class UMSnsService {
	private static final String TAG = "UMSnsService";

	public enum RETURN_STATUS {
		UPDATED
	}

	public enum SHARE_TO {
		OTHER
	}

	public interface DataSendCallbackListener {
		void onDataSendFinished(RETURN_STATUS status, SHARE_TO to);

		void onDataSendFailedWithException(UMSNSException e, SHARE_TO to);
	}

	/** 分享: finished once the share sheet is started, failed when starting it throws. */
	public static void share(Context context, String text, final DataSendCallbackListener listener) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, null);
		UMSNSException failure = null;
		try {
			context.startActivity(chooser);
		} catch (RuntimeException e) {
			Log.v(TAG, "share: " + e);
			failure = new UMSNSException("share sheet not started", e);
		}
		final UMSNSException result = failure;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (result == null) {
					listener.onDataSendFinished(RETURN_STATUS.UPDATED, SHARE_TO.OTHER);
				} else {
					listener.onDataSendFailedWithException(result, SHARE_TO.OTHER);
				}
			}
		});
	}
}
