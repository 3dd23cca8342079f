/*
 * Shows the signed-in user's favourites as a paged list, opens a tapped favourite in WebMessage,
 * and deletes one after a long-press confirmation. getListData submits a CollectListTask to
 * TaskManager. The task fetches JSON through Protocol, parses it into mTempDataList and posts a
 * bare message code to mHandler, which appends the page and resets the list's loading state.
 * Deletion takes the same route through Fav_DelTask, which leaves the server reply in deleteCode
 * and the target row in mDeletePosition for the handler's DELETE_DATA_END case. mIsGettingData
 * keeps at most one page load in flight.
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
import android.view.View;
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

import tsou.activity.adapter.MainCollectionAdapter;
import tsou.bean.CollectBean;
import tsou.bean.User;
import tsou.constant.CONST;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;
import tsou.widget.listview.XListView;

import beldalia.android.tsou.activity.R;

public class CollectionActivity extends Activity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener{
	private static final String TAG = "CollectionActivity";

	/**
	 * Filled from the "HeaderTitle" extra and possibly null; it is shown in the header and
	 * forwarded unchanged to WebMessage.
	 */
	private String mTitle = null;
	/**
	 * Written by Fav_DelTask on the task thread and read by mHandler's DELETE_DATA_END case;
	 * connection failures store "0" here.
	 */
	String deleteCode;

	private View mBtnHeaderBack;
	private TextView mTvHeaderTitle;
	private Button mBtnHeaderExtra;
	
	private XListView mListView;
	private MainCollectionAdapter  mListAdapter;
	
	private boolean mIsGettingData = false;
	
	/**
	 * The first three codes (1001 to 1003) report the outcome of a page load; DELETE_DATA_END
	 * reports a delete and is handled separately.
	 */
	public static final int NEWSLISTBEAN_DATA_END = 1001;
	public static final int DATA_END = 1002;
	private static final int MSG_GET_DATA_FAIL = 1003;
	public static final int DELETE_DATA_END = 1004;
	
	/**
	 * The parsed page is handed from the task thread to the handler through this field, because
	 * the messages sent carry no payload.
	 */
	private List<CollectBean> mTempDataList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initView runs, because initView writes it into the header title.
		mTitle = getIntent().getStringExtra("HeaderTitle");

		setContentView(R.layout.main_collection);
		initView();
	}

	private void initView(){
		
		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(mTitle);
		
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setOnClickListener(this);
		
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		// INVISIBLE, unlike GONE, still reserves the button's space in the header layout.
		mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setOnItemLongClickListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
		
		
		mListAdapter = new MainCollectionAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.startLoad();
	}
	
	public void getListData(){
		// This guard stops overlapping page requests. Every handler outcome clears it.
		if(mIsGettingData == false){
			if(Utils.isConnect(this)){
				mIsGettingData = true;
				// The page number comes from the list and each page holds 12 rows; if
				// getNextPageIndex returns 3, the request is "Fav_List?id=<user
				// id>&size=12&page=3".
				int page = mListView.getNextPageIndex();
				String url = "Fav_List?id="+User.sUserId+"&size=12"
							+"&page="+page;

				TaskManager.getInstance().submit(new CollectListTask(Task.TASK_PRIORITY_HIGH, url));
			}else{
				Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
				// The guard was never set on this path, so a later load-more pull can try again
				// once the network is back.
				mListView.stopLoadMore(false);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		XListView listView = (XListView)parent;
		int headerCount = listView.getHeaderViewsCount();
		// Positions from the list count header rows; with one header, a tap at position 3 is
		// adapter item 2.
		int itemPosition = position - headerCount;
		if(itemPosition >= 0 && itemPosition < listView.getCount()){
			Adapter adapter = parent.getAdapter();
			// A list with headers hands back a wrapping adapter, so it is unwrapped to make
			// getItem take the header-free index.
			if(adapter instanceof HeaderViewListAdapter){
				HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)adapter;
				adapter = headerAdapter.getWrappedAdapter();
			}
			CollectBean collectBean = (CollectBean)adapter.getItem(itemPosition);
			Intent intent = new Intent();
			String type = collectBean.getInfotype();
			intent.putExtra("Type", type);
			intent.putExtra("Id", collectBean.getInfoid());
			intent.putExtra("Title", collectBean.getInfotitle());
			// The request string depends on the favourite's info type, which is looked up through
			// CONST.getRequestStr.
			intent.putExtra("RequestStr", CONST.getRequestStr(type));
			intent.putExtra("HeaderTitle", mTitle);
			intent.setClass(this, WebMessage.class);
			startActivity(intent);
		} else {
			Log.v(TAG, "Invalid position:" + itemPosition + " headerCount:" + headerCount);
		}
	}

	@Override
	public void onRefresh() {
		// Rows are cleared before fetching so a refreshed page is not appended after the old rows.
		mListAdapter.clearData();
		getListData();
	}

	@Override
	public void onLoadMore() {
		getListData();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,final int position,
			long id) {
	
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("删除").setMessage("是否删除当前数据？");
		
		b.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (Utils.isConnect(CollectionActivity.this)) {
					// the favourite's id is appended by the task
					String Fav_Del_url = "Fav_Del?uid=" + User.sUserId + "&id=";
					
					// The row index subtracts header views in the same way onItemClick does; with
					// one header, a long press at position 4 targets row 3.
					TaskManager.getInstance().submit( new Fav_DelTask( Task.TASK_PRIORITY_HIGH, Fav_Del_url,position - mListView.getHeaderViewsCount() ) );
					
				}else{
					Toast.makeText(CollectionActivity.this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
				}
				// The dialog closes whether or not a delete task was submitted.
				dialog.cancel();
			}
		}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
		
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, which
	 * is the main thread. Tasks can post from a worker, and the list and adapter are then changed
	 * on the UI thread.
	 */
	public Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NEWSLISTBEAN_DATA_END:	
				// addData appends, so successive pages build up in the adapter.
				mListAdapter.addData(mTempDataList);
				mListView.stopRefresh();
				mListView.stopLoadMore(true);
				mIsGettingData = false;
				break;
			case DATA_END:
				mListView.stopRefresh();
				// An empty reply ends loading with finishLoadMore instead of stopLoadMore.
				mListView.finishLoadMore();
				Toast.makeText(CollectionActivity.this, R.string.not_data, Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
				break;
			case MSG_GET_DATA_FAIL:
				mListView.stopRefresh();
				mListView.stopLoadMore(false);
				Toast.makeText(CollectionActivity.this, CollectionActivity.this.getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
				
				mIsGettingData = false;
				break;
			// This case leaves mIsGettingData alone, so deletes neither block page loads nor are
			// blocked by them.
			case DELETE_DATA_END:
				// deleteCode holds the raw delete response. "0" shows an error, and "1" removes
				// the row at mDeletePosition. Any other value, including null, changes nothing. A
				// mDeletePosition of -100 means no delete has been requested, so nothing is removed.
				if("0".equals(deleteCode)){
					Toast.makeText(CollectionActivity.this, R.string.delete_error, Toast.LENGTH_SHORT).show();
				}else if("1".equals(deleteCode) && mDeletePosition!=-100){
					mListAdapter.removeItem(mDeletePosition);
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_btn_back:
			finish();
			break;
		default:
			
			break;
		}		
	}
	
	
	
	
	
	
	
	
	/******************************** Load Data **********************************/
	
	class CollectListTask extends Task {
		String mUrl;
		
		public CollectListTask( int priority, String url ) {
			super( priority );
			mUrl = url;
			
		}
		
		@Override
		protected void doTask() {
			try {
				// A null reply is treated as a failure. An empty string or "[]" means there are no
				// more rows.
				String newsListString = Protocol.getInstance(CollectionActivity.this).getJsonData(mUrl);
				if (newsListString == null) {
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
					return;
				} else if (newsListString.isEmpty() || newsListString.equals("[]")) {
					mHandler.sendEmptyMessage(DATA_END);
					return;
				}
				
				// The anonymous TypeToken subclass keeps the generic element type at runtime, so
				// Gson builds CollectBean objects and not untyped maps.
				Type listType = new TypeToken<ArrayList<CollectBean>>(){}.getType();
				Gson gson = new Gson();

				mTempDataList = gson.fromJson(newsListString, listType);

				mHandler.sendEmptyMessage(NEWSLISTBEAN_DATA_END);
			
			} catch (HttpHostConnectException e) {
				// A failed connection is a failed load: the handler stops the list and clears the
				// guard, which lets the footer retry.
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			}
		}
	}
	
	
	class Fav_DelTask extends Task {
		String mUrl;
		int mPosition;
		
		
		public Fav_DelTask( int priority, String url, int position ) {
			super( priority );
			mUrl = url;
			// mDeletePosition is a field of the activity, not of the task, so it always holds the
			// position of the most recently constructed delete task. The handler removes that row.
			mDeletePosition = position;
			mPosition = position;
			
		}
		
		@Override
		protected void doTask() {
			// The base URL ends in "&id=", so the id of the favourite at mPosition completes it; a
			// bean id of 57 gives "...&id=57".
			mUrl += ((CollectBean) mListAdapter.getItem(mPosition)).getId();
			try {
				deleteCode = Protocol.getInstance(CollectionActivity.this).getJsonData(mUrl);
			} catch (HttpHostConnectException e) {
				deleteCode = "0";	// a failed connection shows the delete error
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				deleteCode = "0";
				e.printStackTrace();
			}
			// Sent after success and after either caught exception, so the handler is told of each
			// of these outcomes.
			mHandler.sendEmptyMessage(DELETE_DATA_END);

		}
	}
	/**
	 * Starts at the sentinel -100 and is set by each Fav_DelTask constructor.
	 */
	int mDeletePosition = -100;
}
