/*
 * Shows one forum post fetched by its id and lets a logged-in user comment on it. onCreate reads
 * the id and title from the launching intent, builds the views, then getData submits a ForunTask
 * to the task manager. The task parses the reply into the static blogBeanList and posts a code to
 * mHandler, which fills the title, date and body on the UI thread and clears mIsGettingData.
 * Sending URL-encodes the comment and title and runs a Report AsyncTask, whose result code picks
 * the toast. The switching, GONE_VISIBLE and restoreLayout flags coordinate the soft keyboard, the
 * face grid and the two bottom bars.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.activity.adapter.GridViewFaceAdapter;
import tsou.bean.BlogBean;
import tsou.bean.User;
import tsou.constant.CONST;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;
import tsou.utils.UtlJson;
import tsou.widget.KeyboardLayout;

import beldalia.android.tsou.activity.R;

public class BBSMessage extends Activity implements OnClickListener {

	private TextView mTvHeaderTitle;
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	private TextView bbs_message_head;
	private TextView bbs_message_headDate;
	private TextView bbs_message_body;
	private GridView gv_message_exfaces;
	private Button btn_expression;
	private Button btn_send;
	private Button btn_share;
	private EditText et_comments;
	private ImageView iv_wirte;
	private RelativeLayout relativeLayout2, relativeLayout3;
	// 是否处于切换状态输入法与Grid
	private boolean switching = false;
	private InputMethodManager imm;
	// 软键盘跟表情切换的时候，要隐藏的View
	private static int GONE_VISIBLE = 0;
	private KeyboardLayout mainView;
	private String uId = "";
	String comment;
	String encodedTitle;
	String errorCode;
	private Boolean restoreLayout = true;
	/**
	 * Static, so it is shared by every instance of this screen; each successful load clears the
	 * old list and replaces the reference.
	 */
	public static List<BlogBean> blogBeanList;
	private boolean mIsGettingData = false;
	private String mId;
	private String mTitle;
	
	/**
	 * Message codes that ForunTask posts to mHandler. ForResult is the request code for the
	 * comment list screen, and onActivityResult reloads whatever result comes back.
	 */
	private static final int DATA_END = 1002;
	private static final int MSG_GET_DATA_FAIL = 1003;
	private static final int NEWSLISTBEAN_DATA_END = 1001;
	private static final int ForResult =10001;
	/**
	 * Created in a field initializer, so it handles messages on the thread that builds the
	 * activity. Each case dismisses the progress dialog and resets mIsGettingData, which lets
	 * getData run again.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NEWSLISTBEAN_DATA_END:
				setContent();
				Utils.onfinishDialog();
				mIsGettingData = false;
				break;
			case DATA_END:
				Toast.makeText(BBSMessage.this, R.string.not_data, Toast.LENGTH_SHORT).show();
				Utils.onfinishDialog();
				mIsGettingData = false;
				break;
			case MSG_GET_DATA_FAIL:
				// A duration of 0 is the value of Toast.LENGTH_SHORT.
				Toast.makeText(BBSMessage.this,
						BBSMessage.this.getResources()
								.getString(R.string.get_data_fail), 0).show();
				Utils.onfinishDialog();
				mIsGettingData = false;
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run before getData because mId goes into the request URL. initView must
		// run before a load result arrives because setContent writes to the views it finds.
		initData();
		setContentView(R.layout.bbs_message);
		initView();
		getData();

	}

	private void initData() {
		Intent i = getIntent();
		mId = i.getStringExtra("Id");
		mTitle = i.getStringExtra("Title");
		// Missing extras become empty strings so the URL and the URL encoder never see null; a
		// missing Id gives "Blog_Json?id=".
		mId = mId == null ? "" : mId;
		mTitle = mTitle == null ? "" : mTitle;

	}

	private void initView() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(R.string.BBS);
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setText(R.string.discuss);
		bbs_message_head = (TextView) findViewById(R.id.bbs_message_head);
		bbs_message_headDate = (TextView) findViewById(R.id.bbs_message_headDate);
		bbs_message_body = (TextView) findViewById(R.id.bbs_message_body);
		btn_expression = (Button) findViewById(R.id.bbs_message_expression);
		btn_send = (Button) findViewById(R.id.bbs_message_send);
		btn_share = (Button) findViewById(R.id.bbs_message_share);
		gv_message_exfaces = (GridView) findViewById(R.id.bbs_message_exfaces);
		gv_message_exfaces.setVisibility(View.GONE);
		et_comments = (EditText) findViewById(R.id.bbs_message_comments);
		GridViewFaceAdapter.attach(gv_message_exfaces, et_comments);
		iv_wirte = (ImageView) findViewById(R.id.bbs_message_wirte);
		btn_send.setText(R.string.send_list);
		iv_wirte.setBackgroundResource(R.drawable.bg_comment_box);
		relativeLayout2 = (RelativeLayout) findViewById(R.id.bbs_relativeLayout2);
		relativeLayout3 = (RelativeLayout) findViewById(R.id.bbs_relativeLayout3);
		mainView = (KeyboardLayout) findViewById(R.id.bbs_keyboard_1);
		mainView.setOnkbdStateListener(new onKybdsChange());

		mBtnHeaderBack.setOnClickListener(this);
		mBtnHeaderExtra.setOnClickListener(this);
		btn_expression.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		iv_wirte.setOnClickListener(this);
		// With TYPE_NULL, focusing the field does not bring up the system keyboard, so the click
		// listener below decides what appears.
		et_comments.setInputType(InputType.TYPE_NULL);

		et_comments.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Setting switching first forces showOrHideIMM into its keyboard branch, so a tap
				// on the field always shows the keyboard and hides the face grid.
				switching = true;
				showOrHideIMM();

			}
		});

	}

	private void getData() {
		// The flag blocks a second load while one is running. Without a connection it stays false
		// and only a toast appears.
		if (!mIsGettingData) {
			if (Utils.isConnect(this)) {
				mIsGettingData = true;
				Utils.onCreateDialog(this);
				TaskManager.getInstance().submit(
						new ForunTask(Task.TASK_PRIORITY_HIGH));
			} else {
				Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
			}
		}
	}

	class ForunTask extends Task {
		public ForunTask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			// mId is appended without encoding.
			String strUrl = "Blog_Json?id=" + mId;
			String newsListString;

			try {
				newsListString = Protocol.getInstance(BBSMessage.this)
						.getJsonData(strUrl);
				// A null reply counts as a failed load, and an empty reply as "no data"; only a
				// non-empty reply is parsed.
				if (newsListString == null) {
					BBSMessage.this.mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
					return;
				}

				if (newsListString.isEmpty()) {
					BBSMessage.this.mHandler.sendEmptyMessage(DATA_END);
				} else {
					// Wrapping in brackets lets Gson read the reply as a JSON array, so a single
					// object {...} becomes a one-element list.
					newsListString = "[" + newsListString + "]";
					Type type = new TypeToken<ArrayList<BlogBean>>() {
					}.getType();
					Gson gson = new Gson();

					if (blogBeanList != null)
						blogBeanList.clear();

					blogBeanList = gson.fromJson(newsListString, type);
					BBSMessage.this
							.mHandler.sendEmptyMessage(NEWSLISTBEAN_DATA_END);
				}
			} catch (HttpHostConnectException e) {
				// A failed connection is reported as a failed load, and getData can start again on
				// the next call.
				mIsGettingData = false;
				BBSMessage.this.mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				mIsGettingData = false;
				BBSMessage.this.mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (JsonSyntaxException e) {	// a reply that is no post, such as a page
				mIsGettingData = false;
				BBSMessage.this.mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the first element is shown; a null or empty list leaves the views unchanged.
	 */
	private void setContent() {
		if (blogBeanList != null && blogBeanList.size() > 0) {
			String title = blogBeanList.get(0).getTitle();
			String date = blogBeanList.get(0).getRegtime();
			String body = blogBeanList.get(0).getContent();
			bbs_message_head.setText(title);
			bbs_message_headDate.setText(date);
			bbs_message_body.setText(body);

		}

	}

	/*******************************
	 * 上传评论
	 ***************************************************/

	private void sendComment() {
		// A user who is not logged in is sent to LoadOrRegister, and the comment is not sent;
		// after logging in they must press send again.
		if (!User.isUserLogined()) {
			Intent intent = new Intent();
			intent.setClass(BBSMessage.this, LoadOrRegister.class);
			intent.putExtra("Sign", "Finish");
			startActivity(intent);
		} else {
			if (Utils.isConnect(this)) {
				comment = et_comments.getText().toString();
				try {
					// The comment and the title go into a query string, so they are URL-encoded.
					// If encoding fails, the raw comment is sent.
					comment = URLEncoder.encode(comment, "UTF-8");
					encodedTitle = URLEncoder.encode(mTitle, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The user id, comment and title are stored in fields because Report reads them on
				// its background thread.
				uId = User.sUserId;
				new Report().execute();

			} else {
				Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 上传评论
	public class Report extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The comment is already encoded at this point, but uId and CONST.CID are appended as
			// they are.
			String url = new StringBuilder(NETWORK_CONST.port_serve)
					.append("BlogRe_Add?obj.uid=").append(uId)
					.append("&obj.content=").append(comment)
					.append("&obj.cid=").append(CONST.CID).toString();

			// The post id and encoded title are added in a second builder. getMsgNum's result is
			// kept for onPostExecute.
			errorCode = UtlJson.getMsgNum(BBSMessage.this, new StringBuilder(
					url).append("&obj.bid=").append(mId)
					.append("&obj.btitle=").append(encodedTitle).toString());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// "0" shows a failure toast; "1" shows success and empties the input box. Any other
			// code shows nothing.
			if (errorCode.equals("0")) {
				Toast.makeText(BBSMessage.this, "发表失败", Toast.LENGTH_SHORT).show();
			} else if (errorCode.equals("1")) {
				Toast.makeText(BBSMessage.this, "发表成功", Toast.LENGTH_SHORT).show();
				et_comments.setText("");

			}
		}

	}

	/*************************************** 上传评论 *****************************/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bbs_message_expression:
			// 当点击了表情按钮
			showOrHideIMM();
			break;
		case R.id.bbs_message_send:
			// 当点击了发送按钮
			sendComment();
			break;
		case R.id.header_btn_back:
			finish();
			break;
		// Opens the comment list with the same id and title and waits for a result, which triggers
		// a reload of this post.
		case R.id.header_btn_extra:
			Intent intent = new Intent();
			intent.putExtra("Id", mId);
			intent.putExtra("Title", mTitle);
			intent.setClass(BBSMessage.this, BBSMessageList.class);
			startActivityForResult(intent,ForResult);
			break;
		case R.id.bbs_message_wirte:
			// Swaps the bottom bars, opens the keyboard and focuses the field. Setting
			// GONE_VISIBLE to 1 lets the keyboard listener swap the bars back once the keyboard
			// hides.
			relativeLayout3.setVisibility(View.GONE);
			relativeLayout2.setVisibility(View.VISIBLE);
			openKeyboard();
			et_comments.requestFocus();
			GONE_VISIBLE = 1;
			break;
		default:
			break;
		}
	}

	private void showOrHideIMM() {
		if (switching == false) {
			// With 0, a keyboard hide caused by opening the grid does not collapse the input bar.
			GONE_VISIBLE = 0;
			// 隐藏软件盘
			imm.hideSoftInputFromWindow(btn_expression.getWindowToken(), 0);
			showFace();

			btn_expression.setBackgroundDrawable(getResources().getDrawable(R.drawable.keyboard));
			switching = true;

		} else {
			// With 1, a later keyboard hide restores relativeLayout3 and hides the input bar.
			GONE_VISIBLE = 1;
			// 显示软键盘
			imm.showSoftInput(et_comments, 0);
			hideFace();
			btn_expression.setBackgroundDrawable(getResources().getDrawable(R.drawable.expression));

			switching = false;

		}

	}

	// 显示表情
	private void showFace() {
		// The tag marks the grid as open; hideFace sets it back to null.
		btn_expression.setTag(1);
		gv_message_exfaces.setVisibility(View.VISIBLE);
		restoreLayout = true;
	}

	// 隐藏表情
	private void hideFace() {
		btn_expression.setTag(null);
		gv_message_exfaces.setVisibility(View.GONE);
		restoreLayout = true;
	}

	/**
	 * 打开键盘
	 */
	private void openKeyboard() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Requests the keyboard for the comment field and also toggles the input method, each with
		// SHOW_FORCED.
		imm.showSoftInput(et_comments, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Reacts only to the keyboard being hidden. restoreLayout is only ever assigned true here, so
	 * GONE_VISIBLE alone decides whether the bars are swapped back.
	 */
	class onKybdsChange implements KeyboardLayout.onKybdsChangeListener {
		public void onKeyBoardStateChange(int state) {
			switch (state) {
			// keyboard hidden
			case KeyboardLayout.KEYBOARD_STATE_HIDE:
				System.out.println("hint"
						+ restoreLayout + GONE_VISIBLE);
				if (restoreLayout && GONE_VISIBLE == 1) {

					relativeLayout3.setVisibility(View.VISIBLE);
					relativeLayout2.setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While switching is true, back only closes the face grid and restores the bottom bar,
			// without calling super. Otherwise back goes to super, and any other key returns false
			// without reaching super.
			if (switching) {
				System.out.println("=========back=======");

				gv_message_exfaces.setVisibility(View.GONE);
				relativeLayout3.setVisibility(View.VISIBLE);
				relativeLayout2.setVisibility(View.GONE);
				switching = false;
				restoreLayout = true;

			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reloads the post for every request and result code; getData's flag stops a reload from
		// overlapping one already running.
		getData();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
