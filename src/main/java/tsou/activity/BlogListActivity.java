/*
 * Shows a paged list of blog entries for the id and title passed in the starting intent, and opens
 * an entry or the report screen when tapped. Loading more and refreshing both go through
 * getListData, which submits a BlogListTask for the next page. The task fetches and parses the
 * reply off the UI thread and posts one of three messages to mHandler, which updates the adapter
 * and the list's loading state. mIsGettingData is shared by these steps so that only one page
 * request is pending at a time, and every outcome clears it.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.activity.adapter.BlogAdapter;
import tsou.bean.BlogBean;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;
import tsou.widget.listview.XListView;

import beldalia.android.tsou.activity.R;

public class BlogListActivity extends Activity implements XListView.IXListViewListener, View.OnClickListener, AdapterView.OnItemClickListener{
	private final static String TAG = "BlogListActivity";
	
	/**
	 * Message codes sent from BlogListTask to mHandler: a parsed page is ready, there are no more
	 * pages, or the request failed.
	 */
	private final static int MSG_PAGE_DATA_END = 1001;

	private final static int MSG_DATA_END = 1002;
	private final static int MSG_GET_DATA_FAIL = 1003;

	private XListView mListView = null;
	private TextView mTvHeaderTitle;

	public Button mBtnHeaderExtra;
	private View mBtnHeaderBack;
	
	private BlogAdapter mListAdapter = null;
	
	private List<BlogBean> mTempDataList;
	/**
	 * Request code passed to startActivityForResult when the report screen is opened.
	 */
	private final int REQUESTCODE = 10000;

	private String mId = "";
	private String mTitle = "";
	private boolean mHasHeader = true;
	
	/**
	 * Set while a page request is pending. getListData returns at once while it is set, so a
	 * repeated load-more cannot fetch the same page twice. Each handler case, each catch in
	 * BlogListTask and the offline branch clear it.
	 */
	private boolean mIsGettingData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initData must run before initView, because initView reads mHasHeader and mTitle.
		initData();
		setContentView(R.layout.not_menu_image_list);
		
		initView();
	}
	
	private void initData(){
		Intent intent = getIntent();
		mHasHeader = intent.getBooleanExtra("HasHeader", true);
		mId = intent.getStringExtra("Id");
		mTitle = intent.getStringExtra("Title");
		// Missing extras become empty strings, so the title and the request URL never hold null. A
		// missing HasHeader extra shows the header.
		mId = (mId == null) ? "" : mId;
		mTitle = (mTitle == null) ? "" : mTitle;
	}

	private void initView(){
		View header = findViewById(R.id.header);

		if (mHasHeader) {
			header.setVisibility(View.VISIBLE);
		}else {
			header.setVisibility(View.GONE);
		}
		
		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(mTitle);

		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setVisibility(View.VISIBLE);
		mBtnHeaderExtra.setText(R.string.send_list);
		mBtnHeaderExtra.setOnClickListener(this);

		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setVisibility(View.VISIBLE);
		mBtnHeaderBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(0);
		
		mListAdapter = new BlogAdapter(this);
		mListView.setAdapter(mListAdapter);
		mListView.startLoad();
	}
	
	public void getListData(){
		
		if (mIsGettingData) {
			return;
		}
		mIsGettingData = true;
		
		// XListView supplies the page number. It is read before the network check, and with no
		// connection nothing is requested.
		int page = mListView.getNextPageIndex();

		if (Utils.isConnect(this)) {
			
			// Each request asks for 12 items. For mId "5" and page 2 the path is
			// "Blog_List?id=5&size=12&page=2".
			String url = "Blog_List?id=" + mId + "&size=12&page="+page;
			TaskManager.getInstance().submit(new BlogListTask(Task.TASK_PRIORITY_HIGH, url));

		}else {
			
			Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
			// When offline, the load-more spinner is stopped with false, as on a failed request,
			// and the flag is cleared so a later pull can retry.
			mListView.stopLoadMore(false);
			mIsGettingData = false;
		}
	}

	 @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		XListView listView = (XListView)parent;
		int headerCount = listView.getHeaderViewsCount();
		// Positions from the list include header rows, so the header count is subtracted. With one
		// header, a tap at position 1 gives item 0.
		int resultPosition = position - headerCount;
		if (resultPosition < 0 || resultPosition >= listView.getCount()) {
			Log.v(TAG, "Invalid position:" + resultPosition + " headerCount:" + headerCount);
			return;
		}
		
		// 获得列表的adapter
		Adapter adapter = parent.getAdapter();

		if (adapter instanceof HeaderViewListAdapter) {
			// 当有header时getAdapter的返回类型了
			// ，该类型提供getWrappedAdapter方法获得真实的adapter
			HeaderViewListAdapter ha = (HeaderViewListAdapter) adapter;
			adapter = ha.getWrappedAdapter();
		}
		
		// The item's id and title are handed to BBSMessage under the same "Id" and "Title" keys
		// this screen reads from its own intent.
		BlogBean blogBean = (BlogBean) adapter.getItem(resultPosition);
		Intent intent = new Intent();
		intent.putExtra("Id", blogBean.getBid());
		intent.putExtra("Title", blogBean.getTitle());
		intent.setClass(this, BBSMessage.class);
		startActivity(intent);
	}

	/**
	 * Runs one page request on a TaskManager worker. It touches no views and reports only through
	 * mHandler messages.
	 */
	class BlogListTask extends Task {
		
		String url;

		public BlogListTask(int priority, String url) {
			super(priority);
			this.url = url;
		}

		@Override
		protected void doTask() {
			try {
				Protocol protocol = Protocol.getInstance(BlogListActivity.this);
				String newsListString = protocol.getJsonData(url);
				// A null reply, or one that is no list, means the request failed. An empty reply or
				// "[]" means there are no more pages. Anything else is parsed as one page.
				if (newsListString == null) {
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				} else if (newsListString.isEmpty()
						|| newsListString.equals("[]")) {
					mHandler.sendEmptyMessage(MSG_DATA_END);
				} else {
					Type listType = new TypeToken<ArrayList<BlogBean>>() {
					}.getType();
					Gson gson = new Gson();
					if (mTempDataList != null)
						mTempDataList.clear();
					// The parsed page is passed to the handler through this field, and
					// MSG_PAGE_DATA_END adds it to the list.
					mTempDataList = gson.fromJson(newsListString, listType);
					// Sent only after mTempDataList holds the new page, so the handler reads that
					// page.
					mHandler.sendEmptyMessage(MSG_PAGE_DATA_END);
				}
			} catch (HttpHostConnectException e) {
				// A refused connection, a timeout and a malformed reply all end as
				// MSG_GET_DATA_FAIL. The flag is cleared here and again in the handler.
				mIsGettingData = false;
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				mIsGettingData = false;
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (JsonSyntaxException e) {	// a reply that is no list, such as a page
				mIsGettingData = false;
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created with the activity and bound to its thread's looper, so every adapter and list change
	 * requested by BlogListTask happens here rather than on the worker.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PAGE_DATA_END:
				// A new page is appended to what is shown. stopLoadMore receives true here and
				// false on failure.
				mListAdapter.addData(mTempDataList);
				mListView.stopRefresh();
				mListView.stopLoadMore(true);
				mIsGettingData = false;
				break;

			case MSG_DATA_END://数据已经全部加载完成
				mListView.stopRefresh();
				// When the server returns no items, finishLoadMore is used instead of
				// stopLoadMore. onRefresh turns pull load back on.
				mListView.finishLoadMore();
				Toast.makeText(BlogListActivity.this, R.string.not_data,
						Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
				break;

			case MSG_GET_DATA_FAIL:
				mListView.stopRefresh();
				mListView.stopLoadMore(false);
				Toast.makeText(BlogListActivity.this, getResources().getString(R.string.get_data_fail),
						Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Only the header extra button uses this listener. It opens BBSReport for the same id, with
	 * "BbsReport" as Sign, and waits for a result.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.header_btn_extra:
			Intent intent = new Intent(this, BBSReport.class);
			intent.putExtra("Id", mId);
			intent.putExtra("Sign", "BbsReport");
			startActivityForResult(intent, REQUESTCODE);
			break;
		
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the report screen reloads from page 1, whatever the result code is.
		onRefresh();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRefresh() {
		// The shown entries are cleared and load-more is re-enabled before a page is requested
		// again, because MSG_DATA_END may have ended loading.
		mListAdapter.clearData();
		mListView.setPullLoadEnable(true);
		getListData();
	}

	@Override
	public void onLoadMore() {
		getListData();	
	}
}
