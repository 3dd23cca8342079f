/*
 * Compares the server's Android version code with the installed one and downloads and installs a
 * newer APK, or downloads a fixed maps APK on request. The work runs in CheckTask and DownloadTask
 * through TaskManager, and each task ends by posting one message to mHandler, which does all
 * dialog, toast and install work. The check path runs CheckTask, then MSG_NEW_VERSION, then
 * showUpdateDialog, then a DownloadTask for mApkUrl. Every download ends in finishDownload,
 * followed by either install or a toast. mApkUrl is the only state the check passes to the
 * download.
 */
package tsou.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import beldalia.android.tsou.activity.R;
import tsou.bean.Ver_AndroidBean;
import tsou.constant.CONST;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;

/**
 * 软件更新: with check set, the constructor asks the server for the newest version and offers
 * to download it; downloadMapsApp downloads the maps app. A downloaded APK goes to the cache folder
 * and is handed to the installer.
 */
public class UpdateShangqiuApk {
	private static final String TAG = "UpdateShangqiuApk";

	private static final int MSG_NEW_VERSION = 1;
	private static final int MSG_NO_UPDATE = 2;
	private static final int MSG_NET_FAIL = 3;
	private static final int MSG_DATA_FAIL = 4;
	private static final int MSG_DOWNLOADED = 5;

	private Context mContext;
	/** The APK of the newer version. */
	private String mApkUrl;
	private ProgressDialog mProgressDialog;

	/**
	 * Uses the main Looper explicitly, so messages reach the UI thread whichever thread built this
	 * object.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The check results close the caller's loading dialog directly; the download results
			// do it through finishDownload, which also closes mProgressDialog.
			case MSG_NEW_VERSION:
				Utils.onfinishDialog();
				showUpdateDialog();
				break;
			case MSG_NO_UPDATE:
				Utils.onfinishDialog();
				Toast.makeText(mContext, R.string.no_update, Toast.LENGTH_SHORT).show();
				break;
			case MSG_NET_FAIL:
				finishDownload();
				Toast.makeText(mContext, R.string.net, Toast.LENGTH_SHORT).show();
				break;
			case MSG_DATA_FAIL:
				finishDownload();
				Toast.makeText(mContext, R.string.get_data_fail, Toast.LENGTH_SHORT).show();
				break;
			case MSG_DOWNLOADED:
				finishDownload();
				install((File) msg.obj);
				break;
			}
		}
	};

	/**
	 * With check false nothing runs until downloadMapsApp is called.
	 */
	public UpdateShangqiuApk(Context context, boolean check) {
		mContext = context;
		if (check) {
			TaskManager.getInstance().submit(new CheckTask(Task.TASK_PRIORITY_HIGH));
		}
	}

	/** 下载地图 */
	public void downloadMapsApp() {
		// No progress dialog is created for this download; when it ends, finishDownload still
		// closes the caller's loading dialog.
		TaskManager.getInstance().submit(new DownloadTask(Task.TASK_PRIORITY_HIGH,
				NETWORK_CONST.port_serve + "apk/maps.apk"));
	}

	private void showUpdateDialog() {
		new AlertDialog.Builder(mContext).setTitle(R.string.software_update)
				.setMessage(R.string.check_update)
				.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Created before the task is submitted, so finishDownload finds it set
						// when this download ends.
						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog.setMessage(mContext.getString(R.string.sending_del));
						mProgressDialog.show();
						TaskManager.getInstance().submit(new DownloadTask(Task.TASK_PRIORITY_HIGH, mApkUrl));
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/** Closes this class's progress dialog and the loading dialog the caller opened. */
	private void finishDownload() {
		// The null check covers the maps download, which never creates this dialog, and the reset
		// keeps a later call from dismissing it again.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Utils.onfinishDialog();
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because mContext may be a context other than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Any RuntimeException from starting the installer, such as no activity handling the APK
		// type, is logged rather than thrown.
		try {
			mContext.startActivity(intent);
		} catch (RuntimeException e) {
			Log.v(TAG, "install " + apk + ": " + e);
		}
	}

	/** 检查版本 */
	class CheckTask extends Task {
		CheckTask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			// Stays MSG_DATA_FAIL unless a branch below changes it, so a null reply, missing code,
			// missing address or parse error all report a data failure.
			int what = MSG_DATA_FAIL;
			try {
				String json = Protocol.getInstance(mContext).getJsonData("Ver_Android?cid=" + CONST.CID);
				Ver_AndroidBean bean = json == null ? null : new Gson().fromJson(json, Ver_AndroidBean.class);
				if (bean != null && bean.getVercode() != null) {
					// trim lets a padded code such as " 12 " parse, and a non-number throws
					// NumberFormatException, which is caught below as a data failure. For example,
					// a server code of 12 against an installed 11 offers the update, while 11 or
					// lower gives no update.
					int serverCode = Integer.parseInt(bean.getVercode().trim());
					if (serverCode <= Utils.getAppVersionCode(mContext)) {
						what = MSG_NO_UPDATE;
					} else if (bean.getUrl() != null && bean.getUrl().length() > 0) {
						mApkUrl = bean.getUrl();
						what = MSG_NEW_VERSION;
					} else {
						Log.v(TAG, "no APK address: " + json);
					}
				} else {
					Log.v(TAG, "bad version reply: " + json);
				}
			} catch (HttpHostConnectException e) {
				what = MSG_NET_FAIL;
			} catch (ConnectTimeoutException e) {
				what = MSG_NET_FAIL;
			} catch (RuntimeException e) {
				// JsonSyntaxException, NumberFormatException
				Log.v(TAG, "bad version reply: " + e);
			}
			// Each outcome above ends here with exactly one message, so the handler always gets a
			// chance to close the loading dialog.
			mHandler.sendEmptyMessage(what);
		}
	}

	/** 下载APK into the cache folder, named after the address's last part */
	class DownloadTask extends Task {
		private String mUrl;

		DownloadTask(int priority, String url) {
			super(priority);
			mUrl = url;
		}

		@Override
		protected void doTask() {
			// Any exception here, including an I/O error in the middle of the copy, is reported as
			// MSG_NET_FAIL.
			try {
				// The file name is the text after the last '/', so .../apk/maps.apk becomes
				// maps.apk in the cache folder; an address with no '/' keeps its whole text,
				// because lastIndexOf returns -1.
				File apk = new File(mContext.getCacheDir(), mUrl.substring(mUrl.lastIndexOf('/') + 1));
				HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
				// 10 s to connect and 20 s for each read; a timeout throws and is reported as a
				// network failure.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(20000);
				// Any status other than 200 is a data failure, reported before the output file is
				// opened.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.v(TAG, mUrl + " answered " + connection.getResponseCode());
					connection.disconnect();
					mHandler.sendEmptyMessage(MSG_DATA_FAIL);
					return;
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(apk);
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				connection.disconnect();
				// The file travels in the message, so the handler installs exactly the file this
				// task wrote.
				mHandler.obtainMessage(MSG_DOWNLOADED, apk).sendToTarget();
			} catch (Exception e) {
				Log.v(TAG, "download " + mUrl + ": " + e);
				mHandler.sendEmptyMessage(MSG_NET_FAIL);
			}
		}
	}
}
