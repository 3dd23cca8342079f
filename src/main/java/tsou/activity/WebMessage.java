/*
 * Shows one item's detail page from the server in a WebView, with a header and a bottom comment
 * bar whose layout depends on the item type passed in the Intent extras. onCreate reads and
 * null-normalizes the extras in initData, then initView sets up the views and calls getData, which
 * loads the page and starts CommentCountTask to fill in the comment-count label. Posting a comment
 * (Report), collecting (CollectTask via TaskManager) and sharing (UMSnsService, then ShareTask)
 * each send a user who is not logged in to LoadOrRegister instead. Background results reach the UI
 * through AsyncTask.onPostExecute or through messages to mHandler. The flags switching and
 * GONE_VISIBLE coordinate the emoticon grid, the soft keyboard and the two bottom bars across
 * showOrHideIMM, onKeyDown and the keyboard listener.
 */
package tsou.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.api.sns.UMSNSException;
import com.umeng.api.sns.UMSnsService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.activity.adapter.GridViewFaceAdapter;
import tsou.bean.User;
import tsou.constant.CONST;
import tsou.constant.NETWORK_CONST;
import tsou.constant.TYPE_CONST;
import tsou.datacache.BitmapCachePool;
import tsou.gps.Gps;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.HelpClass;
import tsou.utils.Utils;
import tsou.utils.UtlJson;
import tsou.widget.KeyboardLayout;

import beldalia.android.tsou.activity.R;

public class WebMessage extends Activity implements View.OnClickListener {
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	private TextView mTvHeaderTitle;
	private View mHeaderInfo;
	private ImageView mHeaderInfoImage;
	private TextView mHeaderInfoStatus;
	private TextView mHeaderInfoTitle;
	private TextView mHeaderInfoTime;
	private TextView mHeaderInfoMaster;
	private Button mHeaderInfoBtnShare;
	private Button mHeaderInfoBtnCollect;
	private Button mBtnExpression;
	private Button mBtnSend;
	private Button mBtnShare;
	private Button mBtnCollect;
	private GridView gv_message_exfaces;
	private WebView mWebView;
	private String mCommentText;
	private String uId = "";
	private String errorCode;
	private String mType;
	private String mTypeId;
	private String mDestinationLatitude;
	private String mDestinationLongitude;
	private String mTitle;
	private String mEncodedTitle;
	private String mHeaderTitle;
	private String mId;
	private String mRequestStr;
	private String mSign;
	private String mImageUrl;
	private String mShowStatus;
	private String mShowTime;
	private String mShowMaster;
	private RelativeLayout relativeLayout2;
	private RelativeLayout relativeLayout3;
	private InputMethodManager imm;
	private KeyboardLayout mainView;
	private EditText et_comments;
	private static final String TAG = "WebMessage";
	private ImageView iv_wirte;
	/**
	 * Static, so it is shared by every instance of this activity. A value of 1 means the comment
	 * input bar was opened for typing, which lets onKybdsChange collapse it back when the keyboard
	 * hides; 0 means the keyboard was hidden to show the emoticon grid.
	 */
	private static int GONE_VISIBLE = 0;

	/**
	 * Request code for the comment list screen. onActivityResult does not check it.
	 */
	private final int ForResult = 10001;
	/**
	 * When false, the next showOrHideIMM call shows the emoticon grid; when true, it returns to
	 * the keyboard. onKeyDown also reads it to decide whether Back only closes the grid.
	 */
	private boolean switching = false;
	private boolean faceReady = true;
	/**
	 * The two message codes handled by mHandler: the collect reply has arrived, and the header
	 * image download has finished.
	 */
	private static final int COLLECT_DATA_END = 1001;
	private static final int MSG_IMAGE_OK = 1002;
	private BitmapCachePool mBitmapCachePool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initData has to run before initView, because initView reads the normalized extras and
		// uses mBitmapCachePool.
		initData();
		setContentView(R.layout.main_message);

		initView();

	}

	// ////////////////////////////初始化///////////////////////////////
	// init data
	private void initData() {
		Intent intent = getIntent();
		mType = intent.getStringExtra("Type");
		mTypeId = intent.getStringExtra("TypeId");
		mTitle = intent.getStringExtra("Title");
		mHeaderTitle = intent.getStringExtra("HeaderTitle");
		mId = intent.getStringExtra("Id");
		mDestinationLatitude = intent.getStringExtra("Latitude");
		mDestinationLongitude = intent.getStringExtra("Longitude");
		mRequestStr = intent.getStringExtra("RequestStr");
		mSign = intent.getStringExtra("Sign");
		mImageUrl = intent.getStringExtra("Image");
		mShowStatus = intent.getStringExtra("ShowStatus");
		mShowTime = intent.getStringExtra("ShowTime");
		mShowMaster = intent.getStringExtra("ShowMaster");

		// A missing extra becomes "", so the many equals() calls on these fields in initView,
		// onClick and the tasks need no null checks.
		mType = mType == null ? "" : mType;
		mTypeId = mTypeId == null ? "" : mTypeId;
		mTitle = mTitle == null ? "" : mTitle;
		mHeaderTitle = mHeaderTitle == null ? "" : mHeaderTitle;
		mId = mId == null ? "" : mId;

		mDestinationLatitude = mDestinationLatitude == null ? ""
				: mDestinationLatitude;
		mDestinationLongitude = mDestinationLongitude == null ? ""
				: mDestinationLongitude;
		mRequestStr = mRequestStr == null ? "" : mRequestStr;
		mSign = mSign == null ? "" : mSign;
		mImageUrl = mImageUrl == null ? "" : mImageUrl;
		mShowStatus = mShowStatus == null ? "" : mShowStatus;
		mShowTime = mShowTime == null ? "" : mShowTime;
		mShowMaster = mShowMaster == null ? "" : mShowMaster;
		// The title goes into the comment and share query strings, so it is URL-encoded.
		mEncodedTitle = Utils.encode(mTitle);

		// When a download completes, the listener posts MSG_IMAGE_OK, and mHandler then reads the
		// bitmap for mImageUrl from the cache into the header image.
		mBitmapCachePool = new BitmapCachePool(WebMessage.this);
		mBitmapCachePool
				.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {

					@Override
					public void onFinish() {

						mHandler.sendEmptyMessage(MSG_IMAGE_OK);
					}
				});

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(mHeaderTitle);
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setOnClickListener(this);
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		mHeaderInfo = findViewById(R.id.headerInfo);
		mHeaderInfoImage = (ImageView) mHeaderInfo.findViewById(R.id.image);
		mHeaderInfoStatus = (TextView) mHeaderInfo.findViewById(R.id.status);
		mHeaderInfoTitle = (TextView) mHeaderInfo.findViewById(R.id.title);
		mHeaderInfoTime = (TextView) mHeaderInfo.findViewById(R.id.time);
		mHeaderInfoMaster = (TextView) mHeaderInfo.findViewById(R.id.master);
		mHeaderInfoBtnShare = (Button) mHeaderInfo.findViewById(R.id.btnShare);
		mHeaderInfoBtnCollect = (Button) mHeaderInfo
				.findViewById(R.id.btnCollect);
		// SHOW items get the info header with its own share and collect buttons, and the extra
		// header button is hidden.
		if (mType.equals(TYPE_CONST.SHOW)) {
			mBtnHeaderExtra.setVisibility(View.INVISIBLE);
			mHeaderInfo.setVisibility(View.VISIBLE);
			mHeaderInfoTitle.setText(mTitle);
			mHeaderInfoStatus.setText(mShowStatus);
			// The status color is picked by comparing the shown status text with the "unfinished"
			// string resource. Any other text gets the finished color.
			if (mShowStatus.equals(getResources().getString(
					R.string.show_unfinished))) {
				mHeaderInfoStatus.setTextColor(getResources().getColor(
						R.color.show_status_unfinished));
			} else {
				mHeaderInfoStatus.setTextColor(getResources().getColor(
						R.color.show_status_finished));
			}
			mHeaderInfoTime.setText(mShowTime);
			mHeaderInfoMaster.setText(mShowMaster);
			mHeaderInfoBtnShare.setOnClickListener(this);
			mHeaderInfoBtnCollect.setOnClickListener(this);

			// A cached bitmap, or null, is shown right away. On a cache miss a download is
			// submitted, and MSG_IMAGE_OK fills in the image later.
			Bitmap bitmap = BitmapCachePool.getBitmap(mImageUrl);
			mHeaderInfoImage.setImageBitmap(bitmap);
			if (bitmap == null) {
				mBitmapCachePool.submitDownLoadBitmap(mImageUrl);
			}
		} else {
			mBtnHeaderExtra.setVisibility(View.VISIBLE);
			mHeaderInfo.setVisibility(View.GONE);
			// The label chosen here matches the branch onClick takes for header_btn_extra:
			// navigation for company display usage, collect for other COMPANY and GROUP items, and
			// the comment list for everything else.
			if (mType.equals(TYPE_CONST.COMPANY)
					&& mTypeId.equals(TYPE_CONST.COMPANY_DISPLAY_USAGE)) {
				mBtnHeaderExtra.setText(getString(R.string.navigation));
			} else if (mType.equals(TYPE_CONST.COMPANY)
					|| mType.equals(TYPE_CONST.GROUP)) {
				mBtnHeaderExtra.setText(getString(R.string.collection_title));
			} else if (mType.equals(TYPE_CONST.NEEDS)) {
				mBtnHeaderExtra.setVisibility(View.INVISIBLE);
			} else {
				// For the remaining types, CommentCountTask later sets this text to the comment count.
				mBtnHeaderExtra.setText("");
			}
		}
		mBtnExpression = (Button) findViewById(R.id.btn_expression);
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnShare = (Button) findViewById(R.id.btn_share);
		mBtnCollect = (Button) findViewById(R.id.collect_bt);
		gv_message_exfaces = (GridView) findViewById(R.id.gv_message_exfaces);
		gv_message_exfaces.setVisibility(View.GONE);
		mWebView = (WebView) findViewById(R.id.wv_web);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setAllowFileAccess(true);
		
		webSettings.setBuiltInZoomControls(false);// 设置是否支持缩放
		// Pairs a progress dialog with page loading. mIsGettingWebData lets only the first
		// onPageStarted of a load open the dialog, and both finish and error clear it.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mIsGettingWebData = false;
				Utils.onfinishDialog();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!mIsGettingWebData) {
					mIsGettingWebData = true;
					Utils.onCreateDialog(WebMessage.this);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mIsGettingWebData = false;
				Utils.onfinishDialog();
			}
		});
		et_comments = (EditText) findViewById(R.id.et_comments);
		GridViewFaceAdapter.attach(gv_message_exfaces, et_comments);
		iv_wirte = (ImageView) findViewById(R.id.iv_wirte);
		mBtnSend.setText(R.string.send_list);
		iv_wirte.setBackgroundResource(R.drawable.bg_comment_box);
		relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		relativeLayout3 = (RelativeLayout) findViewById(R.id.relativeLayout3);
		// The collapsed write bar (relativeLayout3) is shown only for types other than COMPANY,
		// GROUP, SHOW and NEEDS, and when Sign is not "Personal". The input bar (relativeLayout2)
		// always starts hidden and is opened by tapping iv_wirte.
		if (mType.equals(TYPE_CONST.COMPANY)
				|| mType.equals(TYPE_CONST.GROUP)
				|| mType.equals(TYPE_CONST.SHOW)
				|| mType.equals(TYPE_CONST.NEEDS) || mSign.equals("Personal")) {
			relativeLayout2.setVisibility(View.GONE);
			relativeLayout3.setVisibility(View.GONE);
		} else {
			relativeLayout2.setVisibility(View.GONE);
			relativeLayout3.setVisibility(View.VISIBLE);
		}
		
		
		mainView = (KeyboardLayout) this.findViewById(R.id.keyboard_1);
		mainView.setOnkbdStateListener(new onKybdsChange());
		mBtnHeaderBack.setOnClickListener(this);
		mBtnHeaderExtra.setOnClickListener(this);
		mBtnExpression.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);

		mBtnShare.setOnClickListener(this);
		iv_wirte.setOnClickListener(this);
		mBtnCollect.setOnClickListener(this);
		// This call comes after all views are bound, because CommentCountTask writes into
		// mBtnHeaderExtra when it finishes.
		getData();
		et_comments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Setting switching first makes showOrHideIMM take its keyboard branch. That
				// branch shows the soft input, hides the grid, restores the expression icon and
				// leaves switching false.
				switching = true;
				showOrHideIMM();
			}
		});
	}

	private void getData() {
		// Only one load runs at a time. The flag is cleared only in CommentCountTask.onPostExecute.
		// It is set even when mRequestStr is empty, because CommentCountTask still runs and resets it.
		if (!mIsGettingData) {
			if (Utils.isConnect(this)) {
				mIsGettingData = true;
				if (!mRequestStr.equals("")) {
					String url = NETWORK_CONST.port_serve;
					// For example, mRequestStr "News" and mId "12" load port_serve +
					// "News_Page?id=12". The share text becomes the title, two spaces and this
					// URL. If there is no request string, mShareString keeps its last value,
					// initially "".
					url += mRequestStr + "_Page?id=" + mId;
					mWebView.loadUrl(url);
					mShareString = mTitle + "  " + url;
				} else {
					Log.e(TAG, "Invalid request string!");
				}
				new CommentCountTask().execute();
			} else {
				Toast.makeText(this, R.string.waiting_no_net,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * True from the first onPageStarted until onPageFinished or onReceivedError. It makes sure
	 * only one progress dialog is opened per load.
	 */
	private boolean mIsGettingWebData;
	
	private boolean mIsGettingData = false;

	private void sendComment() {
		if (!User.isUserLogined()) {
			Intent intent = new Intent();
			intent.setClass(this, LoadOrRegister.class);
			intent.putExtra("Sign", "Finish");
			startActivity(intent);
		} else {
			if (Utils.isConnect(this)) {
				// The text is URL-encoded as UTF-8 because it goes into a query string. If
				// encoding throws, the raw text is sent. The encoded text and uId are kept in
				// fields that Report reads on its background thread.
				mCommentText = et_comments.getText().toString();

				try {
					mCommentText = URLEncoder.encode(mCommentText, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				uId = User.sUserId;
				new Report().execute();
			} else {
				Toast.makeText(this, R.string.waiting_no_net,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_back:
			// Leaving by the header button returns result code 20 with an empty Intent. The
			// hardware Back key goes through onKeyDown instead.
			setResult(20, new Intent());
			finish();
			break;
		case R.id.header_btn_extra:// 多功能按钮
			if (mType.equals(TYPE_CONST.COMPANY)
					&& mTypeId.equals(TYPE_CONST.COMPANY_DISPLAY_USAGE)) {
				navigate();
			} else if (mType.equals(TYPE_CONST.COMPANY)
					|| mType.equals(TYPE_CONST.GROUP)) {
				collect();
			} else {
				comment();
			}
			break;
		case R.id.btn_expression:// 表情
			showOrHideIMM();
			break;
		case R.id.btn_send:// 发表评论
			sendComment();
			break;
		case R.id.iv_wirte:
			// Swaps the write bar for the input bar and raises the keyboard. GONE_VISIBLE = 1 lets
			// onKybdsChange swap the bars back when the keyboard is later dismissed.
			relativeLayout3.setVisibility(View.GONE);
			relativeLayout2.setVisibility(View.VISIBLE);
			openKeyboard();
			et_comments.requestFocus();
			GONE_VISIBLE = 1;
			break;
		case R.id.btn_share:// 分享
		// The share and collect buttons in the bottom bar and in the SHOW header run the same
		// handlers.
		case R.id.btnShare:
			share();
			break;
		case R.id.collect_bt:// 收藏
		case R.id.btnCollect:
			collect();
			break;
		default:
			break;
		}

	}

	/**
	 * 导航
	 */
	private void navigate() {
		// A blank destination coordinate stays 0, so the route ends at 0,0 for that value.
		double lat = 0;
		double lng = 0;
		if (!HelpClass.isEmpty(mDestinationLatitude)) {
			lat = Double.parseDouble(mDestinationLatitude);
		}
		if (!HelpClass.isEmpty(mDestinationLongitude)) {
			lng = Double.parseDouble(mDestinationLongitude);
		}
		try {
			// Builds a directions URL from the device position in Gps to the destination, for
			// example daddr=31.2,121.5. Naming the maps activity explicitly makes startActivity
			// throw when that app is missing, and the catch block then offers to download it.
			Intent intent = new Intent(
					Intent.ACTION_VIEW,

					Uri.parse("http://ditu.google.cn/maps?f=d&source=s_d&saddr="
							+ Gps.sLatitude + "," + Gps.sLongitude
							+ "&daddr=" + lat + "," + lng + "&hl=zh"));
			intent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			startActivity(intent);
		} catch (Exception e1) {
			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
					"下载提示").setMessage(
					"是否下载Google纵横");
			b
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The progress dialog opens before downloadMapsApp is called.
									Utils.onCreateDialog(WebMessage.this);
									UpdateShangqiuApk updateShangqiuApk = new UpdateShangqiuApk(
											WebMessage.this, false);
									updateShangqiuApk.downloadMapsApp();
								}
							}).setNeutralButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.cancel();
								}
							}).show();
		}
	}

	/**
	 * 收藏
	 */
	private void collect() {
		// Same login gate as sendComment and share: a logged-out user is sent to LoadOrRegister
		// with Sign "Finish".
		if (!User.isUserLogined()) {
			Intent intent = new Intent();
			intent.setClass(this, LoadOrRegister.class);
			intent.putExtra("Sign", "Finish");
			startActivity(intent);
		} else {
			if (Utils.isConnect(this)) {
				// 带返回函数的http请求
				TaskManager.getInstance().submit(
						new CollectTask(Task.TASK_PRIORITY_HIGH));
				// 错误码：1成功,0失败,-1收藏过了
			} else {
				Toast.makeText(this, R.string.waiting_no_net,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	class CollectTask extends Task {

		public CollectTask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			// The request pairs the user id with the item's type and id. The server's reply code
			// is read in mHandler.
			String url = "Fav_Add?obj.uid=" + User.sUserId
					+ "&obj.infotype=" + mType
					+ "&obj.infoid=" + mId;

			try {
				returnCode = Protocol.getInstance(WebMessage.this)
						.getJsonData(url);
				// The message is posted only when getJsonData returns. A connection or timeout
				// exception is only printed, so no toast appears.
				mHandler.sendEmptyMessage(COLLECT_DATA_END);
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Written from task threads by CollectTask and read through mHandler.
	 */
	String returnCode;
	/**
	 * Created with the no-argument constructor while the activity is being built, so it is bound
	 * to the main thread's looper. Task threads can therefore post to it, and the views are
	 * touched only in handleMessage.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case COLLECT_DATA_END:
				// Only a completed CollectTask posts COLLECT_DATA_END, so returnCode here is the
				// collect result; a null reply (server error) counts as 0. Codes other than -1, 0 and
				// 1 show no toast.
				if ("-1".equals(returnCode)) {
					Toast.makeText(WebMessage.this, R.string.delete_repeat,
							Toast.LENGTH_SHORT).show();
				} else if (returnCode == null || returnCode.equals("0")) {
					Toast.makeText(WebMessage.this, R.string.collect_error,
							Toast.LENGTH_SHORT).show();
				} else if (returnCode.equals("1")) {
					Toast.makeText(WebMessage.this, R.string.collect_succeed,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_IMAGE_OK:
				// The null check lets an image message arriving before initView has bound the view
				// be ignored.
				if (mHeaderInfoImage != null) {
					mHeaderInfoImage.setImageBitmap(BitmapCachePool
							.getBitmap(mImageUrl));
				}
				break;
			}
		}

	};

	/**
	 * 留言
	 */
	private void comment() {
		// Passes the same id, title, request string and sign to the comment list screen. Its
		// result triggers onActivityResult, which reloads the page and the count.
		Intent intent = new Intent();
		intent.setClass(this, WebMessageListActivity.class);
		intent.putExtra("Id", mId);
		intent.putExtra("Title", mTitle);
		intent.putExtra("RequestStr", mRequestStr);
		intent.putExtra("Sign", mSign);
		startActivityForResult(intent, ForResult);
	}

	/**
	 * Written by CommentCountTask on its background thread, then read in onPostExecute and in
	 * onActivityResult.
	 */
	private String mCommentCount;

	private String mShareString = "";

	/**
	 * 分享
	 */
	private void share() {
		if (!User.isUserLogined()) {
			Intent intent = new Intent();
			intent.setClass(this, LoadOrRegister.class);
			intent.putExtra("Sign", "Finish");
			startActivity(intent);
		} else {
			// On a finished send, the share is also recorded on the server through ShareTask. The
			// URL-encoded title is used there because it is placed in a query string.
			UMSnsService.share(this, mShareString, new UMSnsService.DataSendCallbackListener() {

				@Override
				public void onDataSendFinished(UMSnsService.RETURN_STATUS arg0, UMSnsService.SHARE_TO arg1) {
					
						Toast.makeText(WebMessage.this, "分享成功", Toast.LENGTH_LONG)
								.show();
						String url = "Share_Add?obj.uid="
								+ User.sUserId + "&obj.title="
								+ mEncodedTitle + "&obj.type="
								+ mType + "&obj.infoid="
								+ mId;
					

						TaskManager.getInstance().submit(
								new ShareTask(Task.TASK_PRIORITY_HIGH, url));
				
				}

				@Override
				public void onDataSendFailedWithException(UMSNSException arg0, UMSnsService.SHARE_TO arg1) {
					Toast.makeText(WebMessage.this, "分享失败", Toast.LENGTH_LONG)
					.show();
				}
				
			});

		}
	}

	/**
	 * Its reply is not read, so a share result shows no toast.
	 */
	class ShareTask extends Task {

		String mUrl;

		public ShareTask(int priority, String url) {
			super(priority);
			mUrl = url;
		}

		@Override
		protected void doTask() {
			try {
				Protocol.getInstance(WebMessage.this).getJsonData(
						mUrl);
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Toggles between the two input modes. The first tap on the expression button hides the
	 * keyboard, shows the grid, switches the icon to the keyboard image and sets switching true;
	 * the next tap reverses all of this. GONE_VISIBLE is set to 0 on the way to the grid, so
	 * hiding the keyboard for the grid does not collapse the input bar.
	 */
	private void showOrHideIMM() {
		if (switching == false) {
			GONE_VISIBLE = 0;
			imm.hideSoftInputFromWindow(mBtnExpression.getWindowToken(), 0);
			showFace();
			mBtnExpression.setBackgroundDrawable(this.getResources()
					.getDrawable(R.drawable.keyboard));
			switching = true;
		} else {
			GONE_VISIBLE = 1;
			imm.showSoftInput(et_comments, 0);
			hideFace();
			mBtnExpression.setBackgroundDrawable(this.getResources()
					.getDrawable(R.drawable.expression));
			switching = false;

		}

	}

	/**
	 * 显示表情
	 */
	private void showFace() {
		mBtnExpression.setTag(1);
		gv_message_exfaces.setVisibility(View.VISIBLE);
		faceReady = true;
	}

	/**
	 * 隐藏表情
	 */
	private void hideFace() {
		mBtnExpression.setTag(null);
		gv_message_exfaces.setVisibility(View.GONE);
		faceReady = true;
	}

	/**
	 * 弹出输入框
	 */
	private void openKeyboard() {
		// The manager is fetched again here. Both calls target et_comments with SHOW_FORCED so the
		// keyboard comes up after the bar swap.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 显示输入框
		imm.showSoftInput(et_comments, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * With the grid or input mode active, Back restores the write bar, hides the grid and input
	 * bar, and skips super.onKeyDown, so that press does not close the activity. Any key other
	 * than Back returns false without reaching super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (switching == true) {
				gv_message_exfaces.setVisibility(View.GONE);
				relativeLayout3.setVisibility(View.VISIBLE);
				relativeLayout2.setVisibility(View.GONE);
				switching = false;
				faceReady = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		}
		return handled;
	}

	/**
	 * 发表
	 */
	public class Report extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// "Pro" comments send proid plus CID and the encoded title. Every other request string
			// sends iid, for example port_serve +
			// "NewsDis_Add?obj.uid=5&obj.iid=12&obj.content=...".
			if (mRequestStr.equals("Pro")) {

				String url = NETWORK_CONST.port_serve + mRequestStr
						+ "Dis_Add?obj.uid=" + uId + "&obj.proid=" + mId
						+ "&obj.content=" + mCommentText + "&obj.cid=" + CONST.CID
						+ "&obj.ptitle=" + mEncodedTitle;
				errorCode = UtlJson.getMsgNum(WebMessage.this, url);
			} else {

				String url = NETWORK_CONST.port_serve + mRequestStr
						+ "Dis_Add?obj.uid=" + uId + "&obj.iid=" + mId
						+ "&obj.content=" + mCommentText;
				errorCode = UtlJson.getMsgNum(WebMessage.this, url);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Reply codes: "0" means failure, "1" means success, which clears the field and calls
			// getData to reload the page and count, and "-1" means a duplicate post. Any other
			// code shows nothing.
			if (errorCode.equals("0")) {

				Toast.makeText(WebMessage.this, R.string.publishFailed,
						Toast.LENGTH_SHORT).show();

			} else if (errorCode.equals("1")) {

				Toast.makeText(WebMessage.this, R.string.publishedSuccessfully,
						Toast.LENGTH_SHORT).show();
				et_comments.setText("");
				getData();
			} else if (errorCode.equals("-1")) {
				Toast.makeText(WebMessage.this, R.string.duplicatepublication,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result reloads, whatever the request code. The label first shows the
		// previous count. CommentCountTask overwrites it when it finishes.
		getData();
		mBtnHeaderExtra.setText(mCommentCount);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 留言数
	 */
	public class CommentCountTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// A network exception is only printed, so the label keeps the previous count.
				if (!mRequestStr.equals("")) {
					// Only News and Pro have a count request. For other types mCommentCount keeps its
					// last value, which starts as null and shows as "0".
					if (mRequestStr.equals("News")
							|| mRequestStr.equals("Pro")) {
						String url = mRequestStr + "_DisCount?" + "id=" + mId;
						mCommentCount = Protocol.getInstance(WebMessage.this)
								.getJsonData(url);
					}
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only types whose extra button shows a count get the label. COMPANY, GROUP and SHOW
			// use that button for navigation or collect, or hide it.
			if (!mType.equals(TYPE_CONST.COMPANY)
					&& !mType.equals(TYPE_CONST.GROUP)
					&& !mType.equals(TYPE_CONST.SHOW)) {
				if (mCommentCount == null) {
					mBtnHeaderExtra.setText("0");
				} else {
					mBtnHeaderExtra.setText(mCommentCount);
				}
			}
			// Clearing the flag here, after the count request, is what allows the next getData
			// call to run. The page load itself does not touch this flag.
			mIsGettingData = false;
		}
	}

	// 键盘表情的回调处理
	class onKybdsChange implements KeyboardLayout.onKybdsChangeListener {
		@Override
		public void onKeyBoardStateChange(int state) {
			switch (state) {
			case KeyboardLayout.KEYBOARD_STATE_HIDE:// 键盘隐藏
				// When the keyboard closes while the input bar is open for typing (GONE_VISIBLE ==
				// 1), the bars collapse back to the write bar. When the keyboard was hidden to
				// show the grid, GONE_VISIBLE is 0 and the input bar stays.
				if (faceReady == true && GONE_VISIBLE == 1) {
					relativeLayout3.setVisibility(View.VISIBLE);
					relativeLayout2.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	}

}
