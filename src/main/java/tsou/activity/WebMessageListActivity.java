/*
 * Shows a paged list of comments for the item named by the intent extras, with a compose bar that
 * can switch between the soft keyboard and an emoticon grid. Pull-up paging calls getListData,
 * which runs NetUse for the next page; mIsGettingData keeps only one such load running at a time.
 * Sending checks the login, URL-encodes the text, and runs Report. If Report succeeds, the list is
 * cleared and reloaded from page 1. The flags switching, faceReady and GONE_VISIBLE hold the state
 * of the input bar between click, back-key and keyboard-hide events.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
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
import tsou.activity.adapter.MainMessageListAdapter;
import tsou.bean.MainMessageListBean;
import tsou.bean.User;
import tsou.constant.CONST;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.utils.Utils;
import tsou.utils.UtlJson;
import tsou.widget.KeyboardLayout;
import tsou.widget.listview.XListView;

import beldalia.android.tsou.activity.R;

public class WebMessageListActivity extends Activity implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener,
		View.OnClickListener {
	private static final String TAG = "WebMessageListActivity";

	private GridViewFaceAdapter mGVFaceAdapter;
	private GridView gv_message_exfaces;

	private Button btnExsion, btnSpeak;
	private RelativeLayout layout2, layout3;
	private ImageButton btnShare;
	private ImageView iv_wirte;
	private EditText mainmessage_comments;

	private InputMethodManager imm;
	private KeyboardLayout mainView;
	/**
	 * 1 once the keyboard has been asked for (write tap or switch to keyboard), 0 while the
	 * emoticon grid is shown; a keyboard-hide event collapses the bar only when it is 1. Being
	 * static, it is shared by every instance of this activity.
	 */
	private static int GONE_VISIBLE = 0;

	private XListView mListView;
	private MainMessageListAdapter mListAdapter;

	/**
	 * True exactly while the emoticon grid is open: showOrHideIMM sets it when showing the grid
	 * and clears it when showing the keyboard, and the back key clears it.
	 */
	private boolean switching = false;// 软键盘和表情切换
	private Boolean faceReady = true;// 表情界面布局就绪

	private String mType;
	private String mId;
	private String mTitle;
	private String mRequestStr;
	private String mSign;
	private View mBtnHeaderBack;
	private TextView mTvHeaderTitle;
	private Button mBtnHeaderExtra;

	/**
	 * Set when a page request starts and cleared only in NetUse.onPostExecute, so a second
	 * load-more during a pending request is ignored.
	 */
	private boolean mIsGettingData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras are read first because initView branches on mSign; requestWindowFeature has to
		// come before setContentView.
		initData();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainmessage_list);
		initView();
		initGridView();
	}

	private void initData() {
		Intent intent = getIntent();

		mType = intent.getStringExtra("Type");
		mId = intent.getStringExtra("Id");
		mTitle = intent.getStringExtra("Title");
		mRequestStr = intent.getStringExtra("RequestStr");
		mSign = intent.getStringExtra("Sign");

		// Missing extras become empty strings, so later equals calls and URL building never see
		// null; e.g. no "Sign" extra picks the non-personal layout.
		mType = mType == null ? "" : mType;
		mId = mId == null ? "" : mId;
		mTitle = mTitle == null ? "" : mTitle;
		mRequestStr = mRequestStr == null ? "" : mRequestStr;
		mSign = mSign == null ? "" : mSign;
	}

	private void initView() {
		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(R.string.message);
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setOnClickListener(this);
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setVisibility(View.INVISIBLE);

		mListView = (XListView) findViewById(R.id.mainmessage_list_listView);
		// Only pull-up paging is on; onRefresh has an empty body.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
		mListAdapter = new MainMessageListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.startLoad();

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mainView = (KeyboardLayout) findViewById(R.id.keyboard_2);
		mainView.setOnkbdStateListener(new onKybdsChange());
		btnSpeak = (Button) findViewById(R.id.mainmessage_list_send);
		btnSpeak.setOnClickListener(this);
		gv_message_exfaces = (GridView) findViewById(R.id.gv_message_exfaces1);
		gv_message_exfaces.setVisibility(View.GONE);
		btnShare = (ImageButton) findViewById(R.id.mainmessage_list_share);
		btnShare.setOnClickListener(this);
		btnExsion = (Button) findViewById(R.id.mainmessage_list_exsion);
		btnExsion.setOnClickListener(this);
		layout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		layout3 = (RelativeLayout) findViewById(R.id.relativeLayout3);

		// Personal mode hides linearLayout1 and layout3. Otherwise the collapsed bar layout3 is
		// shown and the input bar layout2 stays hidden until the write icon is tapped.
		if (mSign.equals("Personal")) {
			View layout1 = findViewById(R.id.linearLayout1);
			layout1.setVisibility(View.GONE);
			layout3.setVisibility(View.GONE);
		} else {
			layout2.setVisibility(View.GONE);
			layout3.setVisibility(View.VISIBLE);
		}
		iv_wirte = (ImageView) findViewById(R.id.mainmessage_list_wirte);
		iv_wirte.setOnClickListener(this);

		btnSpeak.setText(R.string.send_list);
		iv_wirte.setBackgroundResource(R.drawable.bg_comment_box);
		mainmessage_comments = (EditText) findViewById(R.id.mainmessage_list_comments);
		// TYPE_NULL stops a touch from opening the keyboard on its own. A tap goes through
		// showOrHideIMM with switching forced to true, which takes its keyboard branch and hides
		// the grid.
		mainmessage_comments.setInputType(InputType.TYPE_NULL);

		mainmessage_comments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switching = true;
				showOrHideIMM();
			}
		});

	}

	private void getListData() {
		// The page number comes from the list view. When offline, a toast is shown and the pending
		// load-more is stopped with false, so no request is made.
		if (!mIsGettingData) {
			if (Utils.isConnect(this)) {
				mIsGettingData = true;
				TempData data = new TempData();
				data.mPage = mListView.getNextPageIndex();
				new NetUse().execute(data);
			} else {
				Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
				mListView.stopLoadMore(false);
			}
		}
	}

	// 初始化表情界面
	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		gv_message_exfaces.setAdapter(mGVFaceAdapter);
		gv_message_exfaces
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						System.out
								.println("biaoqing1 " + view.getTag().toString());
						// The emoticon's tag text is inserted at the cursor with an ImageSpan over
						// exactly that text. The field shows a 45 by 45 picture, while getText
						// still returns the tag characters that are sent.
						SpannableString ss = new SpannableString(view.getTag()
								.toString()); // 把要输入的表情对应的字符放入输入框中
						Drawable d = getResources().getDrawable(
								(int) mGVFaceAdapter.getItemId(position));
						d.setBounds(0, 0, 45, 45);
						ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
						ss.setSpan(span, 0, view.getTag().toString().length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mainmessage_comments.getText().insert(
								mainmessage_comments.getSelectionStart(), ss);
						System.out.println(view.getTag());
					}
				});
	}

	private List<MainMessageListBean> mTempDataList;

	private String encodedContent;

	private String encodedTitle;

	/**
	 * Filled by Report.doInBackground and compared in Report.onPostExecute.
	 */
	String errorCode;
	
	private void sendComment() {
		// Logged-out users are sent to LoadOrRegister with Sign "Finish" instead of posting.
		if (!User.isUserLogined()) {
			Intent intent = new Intent();
			intent.setClass(WebMessageListActivity.this, LoadOrRegister.class);
			intent.putExtra("Sign", "Finish");
			startActivity(intent);
		} else {
			encodedContent = mainmessage_comments.getText().toString();
			try {
				// Both the comment and mTitle are URL-encoded as UTF-8 before going into the
				// query; every Java platform supports UTF-8, so the catch is not expected to run.
				encodedContent = URLEncoder.encode(encodedContent, "UTF-8");
				encodedTitle = URLEncoder.encode(mTitle, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			uId = User.sUserId;

			Report report = new Report();
			report.execute();

		}

	}

	private void showOrHideIMM() {
		// With the grid closed, this branch hides the keyboard, opens the grid and puts the
		// keyboard icon on btnExsion; the other branch reverses all three. E.g. two taps on
		// btnExsion give the grid, then the keyboard.
		if (switching == false) {
			GONE_VISIBLE = 0;
			imm.hideSoftInputFromWindow(btnExsion.getWindowToken(), 0);
			showFace();
			btnExsion.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.keyboard));

			switching = true;
		} else {
			GONE_VISIBLE = 1;
			imm.showSoftInput(mainmessage_comments, 0);
			hideFace();
			btnExsion.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.expression));
			switching = false;
		}
	}

	private void showFace() {
		// Tag 1 marks the emoticon grid as open; hideFace resets it to null.
		btnExsion.setTag(1); // 表示表情界面打开
		gv_message_exfaces.setVisibility(View.VISIBLE);
		faceReady = true;
	}

	private void hideFace() {
		btnExsion.setTag(null);
		gv_message_exfaces.setVisibility(View.GONE);
		faceReady = true;
	}

	private void openKeyboard() {
		// 得到InputMethodManager的实例
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 打开软键盘
		imm.showSoftInput(mainmessage_comments, InputMethodManager.SHOW_FORCED);
		// 切换软键盘的开启与关闭状态
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);

	}

	/**
	 * Reacts only to the keyboard-hide state: when GONE_VISIBLE is 1 the input bar layout2
	 * collapses back to layout3.
	 */
	class onKybdsChange implements KeyboardLayout.onKybdsChangeListener {
		@Override
		public void onKeyBoardStateChange(int state) {
			switch (state) {
			case KeyboardLayout.KEYBOARD_STATE_HIDE:
				// 软键盘已经隐藏
				if (faceReady && GONE_VISIBLE == 1) {
					layout3.setVisibility(View.VISIBLE);
					layout2.setVisibility(View.GONE);
				}
				break;
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes an open emoticon grid and collapses the bar. Only with no grid
			// open does the normal back handling run. Other keys return false without calling
			// super.
			if (switching) {
				gv_message_exfaces.setVisibility(View.GONE);
				layout3.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
				switching = false;
				faceReady = true;
			} else
				handled = super.onKeyDown(keyCode, event);
			break;
		default:
			break;
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		getListData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_back:
			Intent intent = new Intent();
			// Result code 20 with an empty intent is sent to the caller before finishing.
			setResult(20, intent);
			finish();
			break;
		case R.id.mainmessage_list_wirte:
			// The write icon swaps the collapsed bar for the input bar, opens the keyboard and
			// sets GONE_VISIBLE, so a later keyboard hide collapses the bar again.
			layout3.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
			openKeyboard();
			mainmessage_comments.requestFocus();
			GONE_VISIBLE = 1;
			break;
		case R.id.mainmessage_list_exsion:
			showOrHideIMM();
			break;
		case R.id.mainmessage_list_send:
			sendComment();
			break;
		}
	}

	/**
	 * temp data
	 */
	class TempData {
		/**
		 * Carries one page request between threads: mPage goes in, and mList and mResultCode come
		 * out. 1 means rows were parsed, 2 an empty reply or "[]", and 0 a failed request, no
		 * reply or bad JSON.
		 */
		private int mResultCode = 0;
		private List<MainMessageListBean> mList;
		private int mPage = 1;
	}

	// 异步显示列表数据
	public class NetUse extends AsyncTask<TempData, Void, TempData> {
		@Override
		protected TempData doInBackground(TempData... params) {
			TempData result = params[0];
			int page = result.mPage;
			String json = null;

			// E.g. mRequestStr "Pro", mId "7" and page 2 give Pro Dis_List?id=7&page=2&size=12.
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(mRequestStr);
			sBuilder.append("Dis_List?id=");
			sBuilder.append(mId);
			sBuilder.append("&page=");
			sBuilder.append(page);
			sBuilder.append("&size=");
			sBuilder.append(12);
			try {
				json = Protocol
						.getInstance(WebMessageListActivity.this)
						.getJsonData(
								sBuilder
										.toString());
			} catch (HttpHostConnectException e) {
				result.mResultCode = 0;
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				result.mResultCode = 0;
				e.printStackTrace();
			}
			// A null reply keeps code 0 and a JsonSyntaxException also leaves 0, so both count as
			// failures in onPostExecute.
			if (json != null && !json.isEmpty() && !json.equals("[]")) {
				Type listType = new TypeToken<ArrayList<MainMessageListBean>>() {
				}.getType();
				Gson gson = new Gson();
				try {
					result.mList = gson.fromJson(json, listType);
					result.mResultCode = 1;
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			} else if (json != null) {
				result.mResultCode = 2;
			}

			return result;
		}

		@Override
		protected void onPostExecute(TempData result) {
			// Code 1 with an empty or null list is treated as a failed load, code 2 ends paging
			// through finishLoadMore, and anything else shows a toast. mIsGettingData is cleared
			// in every case, so the next pull can load.
			if (result.mResultCode == 1) {
				if (result.mList != null && result.mList.size() > 0) {
					mListAdapter.addData(result.mList);
					mListView.stopLoadMore(true);
				} else {
					mListView.stopLoadMore(false);
					Log.e(TAG, "please check gson");
				}
			} else if (result.mResultCode == 2) {
				mListView.finishLoadMore();
			} else {
				Toast.makeText(
						WebMessageListActivity.this,
						WebMessageListActivity.this.getResources().getString(
								R.string.get_data_fail), Toast.LENGTH_SHORT)
						.show();
			}
			mIsGettingData = false;
		}
	}

	/**
	 * Set from User.sUserId in sendComment just before Report runs, so the post goes under the
	 * current login.
	 */
	private String uId = "";

	// 异步上传发表的内容
	public class Report extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			StringBuilder sBuilder = new StringBuilder(100);
			// For the "Pro" prefix the comment is tied to a proid and also carries the cid and the
			// encoded title. Otherwise it goes to an iid with only the content. Both use
			// port_serve, then mRequestStr, then Dis_Add.
			if (mRequestStr.equals("Pro")) {
				sBuilder.append(NETWORK_CONST.port_serve);
				sBuilder.append(mRequestStr);
				sBuilder.append("Dis_Add?obj.uid=");
				sBuilder.append(uId);
				sBuilder.append("&obj.proid=");
				sBuilder.append(mId);
				sBuilder.append("&obj.content=");
				sBuilder.append(encodedContent);
				sBuilder.append("&obj.cid=");
				sBuilder.append(CONST.CID);
				sBuilder.append("&obj.ptitle=");
				sBuilder.append(encodedTitle);
				errorCode = UtlJson.getMsgNum(WebMessageListActivity.this,
						sBuilder.toString());
			} else {
				sBuilder.append(NETWORK_CONST.port_serve);
				sBuilder.append(mRequestStr);
				sBuilder.append("Dis_Add?obj.uid=");
				sBuilder.append(uId);
				sBuilder.append("&obj.iid=");
				sBuilder.append(mId);
				sBuilder.append("&obj.content=");
				sBuilder.append(encodedContent);
				errorCode = UtlJson.getMsgNum(WebMessageListActivity.this,
						sBuilder.toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// "0" is a failed post, "1" success and "-1" a duplicate post; any other value shows
			// nothing.
			if (errorCode.equals("0")) {
				Toast.makeText(WebMessageListActivity.this,
						R.string.publishFailed, Toast.LENGTH_SHORT).show();
			} else if (errorCode.equals("1")) {
				Toast.makeText(WebMessageListActivity.this,
						R.string.publishedSuccessfully, Toast.LENGTH_SHORT)
						.show();
				// On success the field is cleared and the list reloaded from the start: the
				// adapter is emptied, and a fresh TempData, whose mPage defaults to 1, is fetched.
				mainmessage_comments.setText("");

				mListAdapter.clearData();
				mListView.setPullLoadEnable(true);
				NetUse netUse = new NetUse();
				TempData tempData = new TempData();
				netUse.execute(tempData);
				if (mTempDataList != null) {
					if (mListAdapter.getCount() > 0) {
						mListAdapter.clearData();
					}
					mListAdapter.addData(mTempDataList);
				}
			} else if (errorCode.equals("-1")) {
				Toast.makeText(WebMessageListActivity.this,
						R.string.duplicatepublication, Toast.LENGTH_SHORT)
						.show();

			}

		}

	}

}
