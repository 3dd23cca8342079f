/*
 * Shows the paged replies of one forum post, given by the intent's "Id" and "Title" extras, and
 * lets a logged-in user post a reply made of text and face images. Loading runs onLoadMore →
 * getListData → NetUse, which fetches 12 replies per page on a background thread and adds them to
 * BBSMessageListAdapter. The mIsGettingData flag keeps to one fetch at a time. Sending runs
 * sendComment → Report, and a successful reply clears the box and the adapter and then fetches
 * again. The input bar switches between a collapsed row (layout3) and an input row (layout2), and
 * between the soft keyboard and a grid of faces. The switching flag and the static GONE_VISIBLE
 * track this state and are shared by the click handlers, the keyboard listener and the back key.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import tsou.activity.adapter.BBSMessageListAdapter;
import tsou.activity.adapter.GridViewFaceAdapter;
import tsou.bean.BBSMessageListBean;
import tsou.bean.User;
import tsou.constant.CONST;
import tsou.constant.NETWORK_CONST;
import tsou.protocol.Protocol;
import tsou.utils.Utils;
import tsou.utils.UtlJson;
import tsou.widget.KeyboardLayout;
import tsou.widget.KeyboardLayout.onKybdsChangeListener;
import tsou.widget.listview.XListView;
import tsou.widget.listview.XListView.IXListViewListener;

import beldalia.android.tsou.activity.R;

/**
 *	社区详细资料
 */
public class BBSMessageList extends Activity
implements IXListViewListener, OnClickListener {
	private final static String TAG = "BBSMessageList";								//	调试接口

	/**
	 * Post id from the "Id" extra, sent as id when listing replies and as obj.bid when replying;
	 * initData makes it an empty string if the extra is missing.
	 */
	private String 			mId;
	/**
	 * Post title from the "Title" extra; sendComment URL-encodes it into encodedTitle, which is
	 * sent as obj.btitle with every reply.
	 */
	private String			mTitle;

	private View			mBtnHeaderBack;
	private TextView		mTvHeaderTitle;
	private Button			mBtnHeaderExtra;
	private Button			btnSpeak;
	private Button			btnExsion;
	private ImageButton		btnShare;
	private XListView 		mListView;
	private GridView		gv_message_exfaces;
	private BBSMessageListAdapter 	mListAdapter;
	private KeyboardLayout	mainView;
	private InputMethodManager	imm;
	private ImageView		iv_wirte;
	private RelativeLayout	layout2;
	private RelativeLayout	layout3;
	private EditText		mainmessage_comments;
	private String			uId = "";
	/**
	 * Set by sendComment on the UI thread and read by Report's background step, so a reply carries
	 * the values taken when it was sent.
	 */
	String				commentText;
	String				encodedTitle;
	/**
	 * Reply code from UtlJson.getMsgNum: "0" shows a failure toast, "1" a success toast and a
	 * reload, and any other value shows nothing.
	 */
	String 				errorCode;
	Context				context;
	/**
	 * True while the face grid is the active input; showOrHideIMM flips it, and the back key
	 * resets it to false.
	 */
	private boolean switching = false;
	private Boolean faceFlag = true;
	private GridViewFaceAdapter mGVFaceAdapter;
	private boolean mIsGettingData = false;									//	判断是否正在获取数据, 防止快速拖动listview导致重复获取数据

	/**
	 * Static, so every instance of this activity shares the value. It is 1 once the keyboard row
	 * is in use and 0 while faces are shown, and the keyboard listener collapses the input bar on
	 * hide only when it is 1.
	 */
	private static int GONE_VISIBLE = 0;
	/*
	 *	 初始化界面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData needs no views, so it can run first; requestWindowFeature must still come
		// before setContentView.
		initData();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bbsmessage_list);
		context		=	this;
		initView();
		initGridView();
	}

	private void initData(){
		Intent	intent	=	getIntent();
		mId		=	intent.getStringExtra("Id");			//	获得blogID
		mTitle	=	intent.getStringExtra("Title");			//	获得blogTitle
		// Missing extras become empty strings, so the request URLs never contain the text "null".
		mId		=	(null == mId)		?	""		:	mId;
		mTitle	=	(null == mTitle)	?	""		:	mTitle;
	}

	//	初始化View
	private void initView(){
		imm				=	(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mainView		=	(KeyboardLayout)findViewById(R.id.keyboard_3);
		mainView.setOnkbdStateListener(new onKybdsChange());

		mTvHeaderTitle	=	(TextView)findViewById(R.id.header_title);
		mTvHeaderTitle.setText(R.string.BBS);
		btnSpeak		=	(Button)findViewById(R.id.bbsmessage_list_send);
		btnSpeak.setOnClickListener(this);

		mBtnHeaderBack	= 	findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setOnClickListener(this);

		mBtnHeaderExtra = 	(Button)findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setVisibility(View.INVISIBLE);

		mListView 		= 	(XListView)findViewById(R.id.bbsmessage_list_listView);
		// Only pull-up paging is enabled; pull-down refresh, which would call onRefresh and post a
		// comment, is switched off.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListAdapter 	= 	new BBSMessageListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.startLoad();
		gv_message_exfaces		= (GridView) findViewById(R.id.bbsmessage_exfaces1);
		gv_message_exfaces.setVisibility(View.GONE);
		btnShare = (ImageButton) findViewById(R.id.bbsmessage_list_share);
		btnShare.setOnClickListener(this);
		btnExsion	 = (Button) findViewById(R.id.bbsmessage_list_exsion);
		btnExsion.setOnClickListener(this);
		layout2		= (RelativeLayout) findViewById(R.id.relativeLayout2);
		layout3		= (RelativeLayout) findViewById(R.id.relativeLayout3);
		iv_wirte	= (ImageView) findViewById(R.id.bbsmessage_list_wirte);
		iv_wirte.setOnClickListener(this);
		btnSpeak.setText(R.string.send_list);
		iv_wirte.setBackgroundResource(R.drawable.bg_comment_box);
		mainmessage_comments = (EditText) findViewById(R.id.bbsmessage_list_comments);
		// TYPE_NULL keeps the field from raising the soft keyboard by itself; this class shows and
		// hides the keyboard with explicit InputMethodManager calls.
		mainmessage_comments.setInputType(InputType.TYPE_NULL);
		mainmessage_comments.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting switching first makes showOrHideIMM take its keyboard branch, so a tap
				// on the field shows the keyboard and hides the faces.
				switching	=	true;
				showOrHideIMM();						// 打开或隐藏软键盘
			}
		});

	}

	/**
	 * 获取列表数据
	 */
	private void getListData(){
		// While a fetch is in flight this call does nothing; NetUse.onPostExecute clears the flag.
		if(!mIsGettingData){
			if(Utils.isConnect(context)){
				mIsGettingData	=	true;
				TempData	data	=	new TempData();
				// The page number comes from the list view, so each load asks for the page after
				// the ones already shown.
				data.mPage		=	mListView.getNextPageIndex();
				new NetUse().execute(data);
			}else{
				Toast.makeText(context, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
				// No task runs when offline, so the footer's loading state is ended here.
				mListView.stopLoadMore(false);
			}
		}
	}
	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		gv_message_exfaces.setAdapter(mGVFaceAdapter);
		gv_message_exfaces.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				System.out.println("biaoqing1 "+view.getTag().toString());
				// The face's tag text becomes the inserted characters, and an ImageSpan draws the
				// face's drawable over them at 45x45 px; the drawable's resource id comes from
				// getItemId. The text sent later is the tag text, not the image.
				SpannableString	ss	=	new SpannableString(view.getTag().toString());
				Drawable d=getResources().getDrawable((int)mGVFaceAdapter.getItemId(position));
				d.setBounds(0, 0, 45, 45);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(span, 0, view.getTag().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mainmessage_comments.getText().insert(mainmessage_comments.getSelectionStart(), ss);
				System.out.println(view.getTag());
			}
		});
	}
	/**
	 * 发表评论
	 */
	private void sendComment(){
		// Without a login it only opens the login screen and posts nothing.
		if(!User.isUserLogined()){
			Intent	intent	=	new Intent();
			intent.setClass(this, LoadOrRegister.class);
			intent.putExtra("Sign", "Finish");
			startActivity(intent);
		}else if(Utils.isConnect(context)){
			commentText	=	mainmessage_comments.getText().toString();
			try {
				// The comment and the title are encoded here. Report sends uId, mId and CONST.CID
				// as they are.
				commentText		=	URLEncoder.encode(commentText, "UTF-8");		//	评论文字经过URLEncoder
				encodedTitle		=	URLEncoder.encode(mTitle, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			uId		=	User.sUserId;
			new Report().execute();
		}else{
			Toast.makeText(context, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 *	 打开或关闭键盘
	 */
	private void showOrHideIMM()
	{
		// Faces branch: hides the keyboard, shows the grid and puts a keyboard icon on the toggle
		// button. The else branch shows the keyboard, hides the grid and puts back the expression
		// icon.
		if (switching == false) {
			GONE_VISIBLE = 0;
			imm.hideSoftInputFromWindow(
					btnExsion.getWindowToken(), 0);
			showFace();
			btnExsion.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.keyboard));
			switching	=	true;
		} else {
			GONE_VISIBLE = 1;
			imm.showSoftInput(mainmessage_comments, 0);
			hideFace();
			btnExsion.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.expression));
			switching	=	false;
		}
	}

	/*
	 *	 显示表情
	 */
	private void showFace() {
		// Tag 1 marks the toggle as showing faces; hideFace sets it back to null.
		btnExsion.setTag(1);
		gv_message_exfaces.setVisibility(View.VISIBLE);
		faceFlag = true;
	}

	/*
	 *	 隐藏表情
	 */
	private void hideFace() {
		btnExsion.setTag(null);
		gv_message_exfaces.setVisibility(View.GONE);
		faceFlag = true;
	}

	/*
	 * 打开键盘
	 */
	private void openKeyboard() {
		// Asks for the keyboard on the comment field, then also forces a toggle as a second
		// request.
		imm	=	(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mainmessage_comments,InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * 判断返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean	handled	=	false;
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// With switching set, back closes the faces and restores the collapsed row instead of
			// leaving the screen.
			if (switching == true) {
				gv_message_exfaces.setVisibility(View.GONE);
				layout3.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
				switching	=	false;
				faceFlag = true;
			} else {
				handled	=	super.onKeyDown(keyCode,  event);
			}
		}
		return handled;
	}

	class onKybdsChange implements onKybdsChangeListener {
		@Override
		public void onKeyBoardStateChange(int state) {
			switch (state) {
			case KeyboardLayout.KEYBOARD_STATE_HIDE:
				// Collapses the input row back to layout3 when the keyboard hides, but only after
				// the write button or the face toggle has set GONE_VISIBLE to 1.
				if (faceFlag == true && GONE_VISIBLE == 1) {
					layout3.setVisibility(View.VISIBLE);
					layout2.setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	@Override
	public void onLoadMore() {
		getListData();
	}

	@Override
	public void onRefresh() {
		// Pull-down refresh is disabled in initView, so this is reached only if something else
		// triggers a refresh.
		sendComment();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bbsmessage_list_exsion:
			showOrHideIMM();
			break;
		case R.id.header_btn_back:
			finish();
			break;
		case R.id.bbsmessage_list_wirte:
			// Opens the input row: layout3 hides, layout2 shows and the keyboard comes up.
			// GONE_VISIBLE=1 lets a later keyboard hide collapse the row again.
			layout3.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
			openKeyboard();
			mainmessage_comments.requestFocus();
			GONE_VISIBLE = 1;
			break;
		case R.id.bbsmessage_list_send:
			sendComment();
			break;
		}
	}

	/**
	 * 获取网络数据
	 * 
	 */
	public class NetUse extends AsyncTask<TempData, Void, TempData> {
		/* 后台执行	其中参数2不和进度条联动 */
		@Override
		protected TempData doInBackground(TempData... params) {
			// The same TempData carries the page in and the list and result code out.
			TempData	result	=	params[0];			//	接受参数
			try {
				// For mId "7" and page 2, the path is BlogRe_List?id=7&size=12&page=2.
				String	bbsString	=	Protocol.getInstance(BBSMessageList.this)
						.getJsonData(
								"BlogRe_List?id=" + mId
								+ "&size="	+ 12
								+ "&page="	+ result.mPage);
				// An empty body or "[]" counts as no more data (code 2). A null reply (server error),
				// a reply that is not a list, and connection and timeout failures give code 0.
				if(bbsString	==	null){
					result.mResultCode	=	0;
				}else if(!bbsString.isEmpty()&& !bbsString.equals("[]")){
					Type				type	=	new TypeToken<ArrayList<BBSMessageListBean>>(){}.getType();
					Gson				gson	=	new Gson();
					// Gson maps the JSON array into ArrayList<BBSMessageListBean>; a malformed
					// body throws JsonSyntaxException, which is caught below as code 0.
					result.mList	=	gson.fromJson(bbsString, type);
					result.mResultCode	=	1;
				}else{
					//无数据
					result.mResultCode	=	2;
				}
			} catch (HttpHostConnectException e) {
				result.mResultCode	=	0;
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				result.mResultCode	=	0;
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				result.mResultCode	=	0;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(TempData result) {
			if(result.mResultCode	==	1){
				// Code 1 with a null or empty list still ends loading, using stopLoadMore(false)
				// instead of adding rows.
				if(result.mList	!=	null	&&	result.mList.size() >	0){
					mListAdapter.addData(result.mList);
					mListView.stopLoadMore(true);
				}else{
					Log.v(TAG, "Please check gson.");
					mListView.stopLoadMore(false);
				}
			}else if(2 == result.mResultCode){
				// Code 2 calls finishLoadMore instead of stopLoadMore, then shows the no-data
				// toast.
				mListView.finishLoadMore();
				Toast.makeText(BBSMessageList.this, R.string.not_data, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(BBSMessageList.this, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
			}
			// Cleared for every result code, so a later onLoadMore or a successful reply can fetch
			// again.
			mIsGettingData	=	false;
		}
	}

	/*
	 *	 提交评论内容
	 */
	public class Report extends AsyncTask<Void, Void, Void> {
		/* 后台执行	其中参数2不和进度条联动 */
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the query uses fields that sendComment set, and its content
			// and title parts are already URL-encoded.
			errorCode	= UtlJson.getMsgNum(
					BBSMessageList.this,
					NETWORK_CONST.port_serve
					+ "BlogRe_Add?obj.uid=" + uId 
					+ "&obj.bid=" + mId 
					+ "&obj.content=" + commentText 
					+ "&obj.cid=" + CONST.CID
					+ "&obj.btitle="
					+ encodedTitle);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// "0" means the server rejected the reply; "1" means it was stored.
			if (errorCode.equals("0")) {
				Toast.makeText(BBSMessageList.this,BBSMessageList.this.getString(R.string.fail), 
						Toast.LENGTH_SHORT).show();
			} else if (errorCode.equals("1")) {
				Toast.makeText(BBSMessageList.this,BBSMessageList.this.getString(R.string.succeed), 
						Toast.LENGTH_SHORT).show();
				mainmessage_comments.setText("");
				// Clears the box and reloads the list from page 1, so the new reply shows.
				mListAdapter.clearData();
				mListView.setPullLoadEnable(true);
				getListData();
			}
		}
	}
	
	/**
	 * 	临时数据
	 */
	class TempData{
		/**
		 * Null until a code-1 reply is parsed into it.
		 */
		private List<BBSMessageListBean>	mList;
		private int							mResultCode		=	0;					//	从网络获得数据后的返回值,默认为失败
		private int							mPage			=	1;									//	存储页面值
	}
}
