/*
 * Shows a paged list of entries fetched from the server and opens a search with the typed word.
 * onLoadMore calls getListData, which builds the page request and submits GrabbleHoodTask to
 * TaskManager. The task fetches JSON on a worker, parses it into mTempDataList and posts one of
 * three message codes to mHandler. The handler then appends the page or ends loading on the main
 * thread. Tapping an entry copies its text into the search field, and the search button passes
 * that text to NewsListActivity.
 */
package tsou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

import tsou.activity.adapter.GrabbleHoodAdapter;
import tsou.bean.GrabbleHoodBean;
import tsou.constant.CONST;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;
import tsou.widget.listview.XListView;

import beldalia.android.tsou.activity.R;

public class MainSearchActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener,AdapterView.OnItemClickListener{
	
	private static final String TAG = "MainSearchActivity";
	private TextView mTvHeaderTitle;
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	
	private Button mBtnSearch;
	private EditText mSearchWord;
	
	private XListView mListView;
	/**
	 * Guards against overlapping page requests. It is set in getListData and cleared by every
	 * handler outcome and by the exceptions caught in the task.
	 */
	private boolean mIsGettingData = false;
	private GrabbleHoodAdapter mListAdapter;
	private List<GrabbleHoodBean> mTempDataList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_search); 
		initView();
	}

	private void initView(){
		
		mTvHeaderTitle = (TextView)findViewById(R.id.header_title);
		mTvHeaderTitle.setText(R.string.grabble);

		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		if(getParent() instanceof MainActivity){
			mBtnHeaderBack.setVisibility(View.INVISIBLE);
		}else{
			mBtnHeaderBack.setVisibility(View.VISIBLE);
			mBtnHeaderBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		mBtnHeaderExtra = (Button)findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		
		mBtnSearch=(Button) findViewById(R.id.grabble_bt);
		mBtnSearch.setOnClickListener(this);
		mSearchWord=(EditText) findViewById(R.id.grabble_e);
		
		mListView = (XListView) findViewById(R.id.xListView);
		// Only pull-to-load is used. Pull refresh is off, which is why onRefresh is empty.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(0);
		mListAdapter = new GrabbleHoodAdapter();
		mListView.setAdapter(mListAdapter);
		//获取第一页数据
		mListView.startLoad();
	}
	
	
	/**
	 * Message codes sent by GrabbleHoodTask and handled by mHandler: a parsed page, no more data,
	 * and a failed fetch.
	 */
	private static final int NEWSLISTBEAN_DATA_END = 1001;
	private static final int DATA_END = 1002;
	private static final int MSG_GET_DATA_FAIL = 1003;
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			switch (msg.what)
			{
			case NEWSLISTBEAN_DATA_END:
				// The task filled mTempDataList before sending this message, so the page is
				// appended to the adapter here on the main thread, not from the worker.
				mListAdapter.addData(mTempDataList);
				mListView.stopRefresh();
				mListView.stopLoadMore(true);
				mIsGettingData = false;
				break;
			case DATA_END:
				mListView.stopRefresh();
				// An empty reply ends paging. finishLoadMore turns off further loading, so the
				// list requests no more pages.
				mListView.finishLoadMore();//服务器已无更多,关闭加载更多功能
				Toast.makeText(MainSearchActivity.this, R.string.not_data, Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
				break;
			case MSG_GET_DATA_FAIL:
				mListView.stopRefresh();
				mListView.stopLoadMore(false);
				Toast.makeText(MainSearchActivity.this, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
				break;
			}
		};
	};
	public void getListData()
	{
		// A second load request while one is in flight is dropped.
		if (mIsGettingData)
		{
			return;
		}
		if (Utils.isConnect(this))
		{
			mIsGettingData = true;
			// The list supplies the page index. For example, page 3 gives SchKey_Cid?id= followed
			// by CONST.CID, then &size=12&page=3.
			int page = mListView.getNextPageIndex();
			String url = null;
			url = "SchKey_Cid?"+"id="+CONST.CID+"&size=12"+"&page="+page;
			TaskManager.getInstance().submit(new GrabbleHoodTask(Task.TASK_PRIORITY_HIGH, url));
		} else {
			// Without a connection no task is submitted and the flag stays false, so the next load
			// attempt tries again. stopLoadMore(false) ends the list's load state the same way the
			// failure message does.
			Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
			mListView.stopLoadMore(false);
		}
	}
	
	class GrabbleHoodTask extends Task
	{
		String mUrl;
		public GrabbleHoodTask(int priority,String url){
			super(priority);
			mUrl=url;
			}
		@Override
		protected void doTask()
		{
			try {
				String hoodString = Protocol.getInstance(MainSearchActivity.this).getJsonData(mUrl);
				// There are three outcomes. Null means the fetch failed, an empty string or "[]"
				// means no further entries, and anything else is parsed as a list of
				// GrabbleHoodBean.
				if (hoodString == null )
				{
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				}
				else if (hoodString.isEmpty() || hoodString.equals("[]") )
				{
					mHandler.sendEmptyMessage(DATA_END);
				}else{
					final Type listType = new TypeToken<ArrayList<GrabbleHoodBean>>(){}.getType();
					final Gson gson = new Gson();
					mTempDataList = gson.fromJson(hoodString, listType);
					mHandler.sendEmptyMessage(NEWSLISTBEAN_DATA_END);
				}
			} catch (HttpHostConnectException e) {
				// The flag is reset from the worker thread, and the failure goes to the handler.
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
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.grabble_bt://搜索
			Intent intent = new Intent(MainSearchActivity.this,NewsListActivity.class);
			// The text is passed as typed, even when empty. IsSearchResult marks the list screen
			// as showing search results.
			intent.putExtra("SearchWord", mSearchWord.getText().toString());
			intent.putExtra("IsSearchResult",true);
			intent.putExtra("Title", getResources().getString(R.string.grabble));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		XListView listView = (XListView)parent;
		int headerCount = listView.getHeaderViewsCount();
		// Positions count header views, so the header count is subtracted. With one header,
		// position 3 maps to item 2. A negative result, from tapping a header, is logged and
		// ignored.
		int index = position-headerCount;
		if (index<0 || index>= listView.getCount())
		{
			Log.v(TAG, "Invalid position:"+index+" headerCount:"+headerCount);
			return;
		}
		
		Adapter adapter = parent.getAdapter();
		// With headers or footers, the list wraps the adapter in HeaderViewListAdapter, whose
		// positions include them. Unwrapping lets index address GrabbleHoodAdapter's own items.
		if (adapter instanceof HeaderViewListAdapter)
		{
			HeaderViewListAdapter ha = (HeaderViewListAdapter)adapter;
			adapter = ha.getWrappedAdapter();
		}
		GrabbleHoodBean data = (GrabbleHoodBean)adapter.getItem(index);	
		// The tapped entry only fills the search field; the search starts when the button is
		// pressed.
		mSearchWord.setText(data.getStr());
	}
	
	@Override
	public void onRefresh() {}

	@Override
	public void onLoadMore() {
		getListData();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// This is the same back-key confirmation as the other main tabs, intercepted only when
		// hosted in MainActivity.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) && getParent() instanceof MainActivity ) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.quit))
			.setMessage(getString(R.string.isQuit))
			.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			})
			.setNeutralButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}).show();
			return true;
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
