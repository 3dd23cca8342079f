/*
 * Shows a paged list of the current user's comments in an XListView with pull-up loading on and
 * pull-to-refresh off. The list's listener callbacks call getListData, which builds a URL from the
 * RequestStrList extra, the user id, a page size of 12 and the list's next page index, then
 * submits CommentsListTask. The task posts one of three messages to mHandler, which appends the
 * page, marks the end of the data, or reports a failure, and in every case clears the in-flight
 * flag. Tapping an item opens a detail screen chosen by the Sign extra.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.activity.adapter.MyCommentsListAdapter;
import tsou.bean.MyCommentsListBean;
import tsou.bean.User;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;
import tsou.widget.listview.XListView;

import beldalia.android.tsou.activity.R;

public class MyCommentsListActivity extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	private static final String TAG = "MyCommentsListActivity";

	/**
	 * DATA_END means the server returned nothing, which is treated as the end of the list rather
	 * than as a failure.
	 */
	public static final int DATA_END = 1002;
	public static final int NEWSLISTBEAN_DATA_END = 1001;
	private static final int MSG_GET_DATA_FAIL = 1003;

	private TextView mTvHeaderTitle;
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	private XListView mListView;
	private MyCommentsListAdapter mListAdapter;
	/**
	 * Holds the page parsed by the task until mHandler appends it to the adapter.
	 */
	private List<MyCommentsListBean> mTempDataList;
	/**
	 * Stops overlapping page requests; set in getListData and cleared by every handler case.
	 */
	private boolean mIsGettingData = false;

	private String mTitle;
	private String mListRequestStr;
	private String mSign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		// Must run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mycomments);
		initView();

	}

	private void initData() {
		Intent data = this.getIntent();
		mListRequestStr = data.getStringExtra("RequestStrList");
		mTitle = data.getStringExtra("Title");
		mSign = data.getStringExtra("Sign");
		// Missing extras become empty strings so that URL building and the mSign.equals checks in
		// onItemClick never meet null.
		mListRequestStr = (mListRequestStr == null) ? "" : mListRequestStr;
		mTitle = (mTitle == null) ? "" : mTitle;
		mSign = (mSign == null) ? "" : mSign;
	}

	private void initView() {
		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(mTitle);
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		mListView = (XListView) findViewById(R.id.myComments_listView);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
		mListAdapter = new MyCommentsListAdapter(mSign);
		mListView.setAdapter(mListAdapter);
		mListView.startLoad();
	}

	/** 获取评论列表数据 */
	public void getListData() {
		if (!mIsGettingData) {
			if (Utils.isConnect(this)) {
				mIsGettingData = true;
				int page = mListView.getNextPageIndex();
				int size = 12;
				String url = mListRequestStr;
				// The request string is used as a plain prefix, so it must already end with a
				// separator such as "?" or "&". Example: "X?" with user 5 and page 2 gives
				// "X?uid=5&size=12&page=2".
				url += ("uid=" + User.sUserId + "&size=" + size + "&page=" + page);
				TaskManager.getInstance().submit(
						new CommentsListTask(Task.TASK_PRIORITY_HIGH, url));
			} else {
				Toast.makeText(this, R.string.waiting_no_net,
						Toast.LENGTH_SHORT).show();
				// Without a network the flag is never set, so a later pull can retry;
				// stopLoadMore(false) resets the list's loading state as a failure.
				mListView.stopLoadMore(false);
			}
		}
	}

	/** 异步获取JsonData */
	class CommentsListTask extends Task {
		String mUrl;

		public CommentsListTask(int taskPriority, String url) {
			super(taskPriority);
			mUrl = url;
		}

		@Override
		protected void doTask() {
			try {
				String data = Protocol.getInstance(MyCommentsListActivity.this)
						.getJsonData(mUrl);
				if (data == null) {
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				} else if (data.isEmpty() || data.equals("[]")) {
					mHandler.sendEmptyMessage(DATA_END);
				} else {
					Type type = new TypeToken<ArrayList<MyCommentsListBean>>() {
					}.getType();
					Gson gson = new Gson();
					mTempDataList = gson.fromJson(data, type);
					mHandler.sendEmptyMessage(NEWSLISTBEAN_DATA_END);
				}
			} catch (HttpHostConnectException e) {
				// A failed connection is a failed load: the handler stops the list and clears the flag.
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			}
		}
	}

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NEWSLISTBEAN_DATA_END:
				// The new page is appended to the adapter's existing rows, then the load-more
				// state is reset as a success.
				mListAdapter.addData(mTempDataList);
				mListView.stopRefresh();
				mListView.stopLoadMore(true);
				mIsGettingData = false;
				break;
			case MSG_GET_DATA_FAIL:
				mListView.stopRefresh();// 刷新失败
				mListView.stopLoadMore(false);
				Toast.makeText(
						MyCommentsListActivity.this,
						MyCommentsListActivity.this.getResources().getString(
								R.string.get_data_fail), Toast.LENGTH_SHORT)
						.show();
				mIsGettingData = false;
				break;
			case DATA_END:
				mListView.stopRefresh();// 停止刷新
				// Unlike stopLoadMore, this marks the list as having no more pages.
				mListView.finishLoadMore();// 数据末尾
				Toast.makeText(MyCommentsListActivity.this,
						R.string.not_data, Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// Clears the rows first so the reload does not append to stale data.
		mListAdapter.clearData();
		getListData();
	}

	@Override
	public void onLoadMore() {
		getListData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions count header views. Example: with one header, tapping position 3 gives adapter
		// index 2; only an index inside the list's count is looked up.
		int headerCount = ((XListView) parent).getHeaderViewsCount();
		position -= headerCount;
		if (position >= 0 && position < ((XListView) parent).getCount()) {
			Adapter adapter = parent.getAdapter();
			// When the list has headers or footers it wraps the adapter, so it is unwrapped before
			// getItem to use the shifted index.
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			MyCommentsListBean data = (MyCommentsListBean) adapter
					.getItem(position);
			Intent intent = new Intent();
			// Message and Goods open WebMessage for a result with request code 100, while Forum
			// opens BBSMessage without one; any other Sign value does nothing.
			if (mSign.equals("Message")) {
				intent.setClass(MyCommentsListActivity.this, WebMessage.class);
				intent.putExtra("Title", data.getItitle());
				intent.putExtra("Id", data.getIid());
				intent.putExtra("HeaderTitle", getResources().getString(R.string.my_message_comment));
				intent.putExtra("RequestStr", "News");
				intent.putExtra("Sign", "Personal");
				startActivityForResult(intent, 100);
			} else if (mSign.equals("Goods")) {
				intent.setClass(MyCommentsListActivity.this, WebMessage.class);
				intent.putExtra("Title", data.getPtitle());
				intent.putExtra("Id", data.getProid());
				intent.putExtra("HeaderTitle", getResources().getString(R.string.my_goods_comment));
				intent.putExtra("RequestStr", "Pro");
				intent.putExtra("Sign", "Personal");
				startActivityForResult(intent, 100);
			} else if (mSign.equals("Forum")) {
				intent.setClass(MyCommentsListActivity.this, BBSMessage.class);
				intent.putExtra("Title", data.getBtitle());
				intent.putExtra("Id", data.getBid());
				intent.putExtra("HeaderTitle", getResources().getString(R.string.my_forum_comment));
				intent.putExtra("RequestStr", "Pro");
				intent.putExtra("Sign", "Personal");
				startActivity(intent);
			}
		} else {
			Log.v(TAG, "Invalid position:" + position + " headerCount:"
					+ headerCount);
		}
	}
}
