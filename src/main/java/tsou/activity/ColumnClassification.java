/*
 * Lists the channels under one parent id taken from the launching Intent, and opens the screen for
 * a tapped channel. getListData submits a ChannelListTask, which fetches "Channel_List?id=" + mId
 * through Protocol, parses the JSON into mTempDataList on the task thread and posts a code to
 * mHandler. The handler replaces the adapter's data and resets the list's loading state. When
 * TypeId equals TYPE_CONST.MENU_LIST_ADD_ALL, the task inserts a title-only "all" row at index 0,
 * and onItemClick sends that row to MenuActivity with this screen's own extras instead of through
 * Skip.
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
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.activity.adapter.ColumnListAdapter;
import tsou.bean.ChannelBean;
import tsou.constant.CONST;
import tsou.constant.TYPE_CONST;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;
import tsou.widget.listview.XListView;

import beldalia.android.tsou.activity.R;

public class ColumnClassification extends Activity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener{
	private static final String TAG = "ColumnClassification";
	
	/**
	 * The default is overwritten by the "HasHeader" extra in initData.
	 */
	private boolean mHasHeader = true;
	
	private String mArea, mType, mTypeId;
	private Button mBtnHeaderExtra;
	private View mBtnHeaderBack;
	private TextView mTvHeaderTitle;
	
	private XListView mListView;
	private ColumnListAdapter mListAdapter;
	private boolean mIsGettingData = false;
	
	private static final int MSG_DATA_END = 1001;
	private static final int MSG_DATA_NULL = 1002;
	private static final int MSG_GET_DATA_FAIL = 1003;
	
	private List<ChannelBean> mTempDataList;
	/**
	 * mId is the parent id sent in the channel request; mTitle is both the header text and the
	 * "Title" extra passed to MenuActivity.
	 */
	private String mId, mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData has to run before initView, which reads mHasHeader and mTitle.
		initData();
		setContentView(R.layout.listview_xml);

		initView();
	}
	
	private void initData(){
		Intent intent = getIntent();
		mHasHeader = intent.getBooleanExtra("HasHeader", true);
		mId = intent.getStringExtra("Id");
		mTitle = intent.getStringExtra("Title");
		mType = intent.getStringExtra("Type");
		mTypeId = intent.getStringExtra("TypeId");
		mArea = intent.getStringExtra("Area");
		
		// Missing extras become "", so mTypeId.equals and URL building never see null; a missing
		// Id gives the request "Channel_List?id=".
		mId = mId==null? "":mId;
		mTitle = mTitle==null? "":mTitle;
		mType = mType==null? "":mType;
		mTypeId = mTypeId==null? "":mTypeId;
		mArea = mArea==null? "":mArea;
	}

	private void initView(){
		
		View header = findViewById(R.id.header);
		if(mHasHeader){
			header.setVisibility(View.VISIBLE);
		} else{
			// GONE removes the header from layout, but its views are still found and wired below.
			header.setVisibility(View.GONE);
		}
		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(mTitle);
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setVisibility(View.VISIBLE);
		mBtnHeaderBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColumnClassification.this.finish();
			}
		});
		
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		// Only a build constant decides visibility; the text and listener are set either way.
		if(CONST.HAS_HEADER_EXTRA_BTN_GO_TO_HOME_PAGE){
			mBtnHeaderExtra.setVisibility(View.VISIBLE);
		}else{
			mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		}
		mBtnHeaderExtra.setText(getResources().getString(R.string.header_btn_extra));
		mBtnHeaderExtra.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ColumnClassification.this, MainActivity.class);
				// With CLEAR_TOP, an existing MainActivity in the task has the activities above it
				// finished and is brought back, opened on the home tab.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TabId", MainActivity.TAB_HOME);
				startActivity(intent);
			}
		});
		
		mListView = (XListView) findViewById(R.id.xListView);
		// Only load-more pulling starts a request. The request has no page parameter, so each load
		// fetches the whole list again.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);

		mListAdapter = new ColumnListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.startLoad();
		
	}
	
	public void getListData(){
		//正在在线获取数据中...
		if(mIsGettingData == false){
			//先判断网络
			if(Utils.isConnect(this)){
				mIsGettingData = true;
				
				String contentRequest = "Channel_List?id=" + mId;
				
				TaskManager.getInstance().submit( new ChannelListTask(Task.TASK_PRIORITY_HIGH, contentRequest) );
			}else{
				Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
				// The guard was not set on this path, so the next pull retries.
				mListView.stopLoadMore(false);
			}
		}
	}
	
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		getListData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		XListView listView = (XListView)parent;
		int headerCount = listView.getHeaderViewsCount();
		int itemPosition = position - headerCount;
		
		if(itemPosition >= 0 && itemPosition < listView.getCount()){
			Adapter adapter = parent.getAdapter();
			if(adapter instanceof HeaderViewListAdapter){
				HeaderViewListAdapter hAdapter = (HeaderViewListAdapter)adapter;
				adapter = hAdapter.getWrappedAdapter();
			}
			Intent intent = new Intent();
			// the first row is the added "all" entry
			if(mTypeId.equals(TYPE_CONST.MENU_LIST_ADD_ALL) && itemPosition == 0){
				intent.putExtra("EffectIsFixedData", true);
				intent.putExtra("Type", mType);
				intent.putExtra("TypeId", mTypeId);
				intent.putExtra("Title", mTitle);
				intent.putExtra("Id", mId);
				intent.putExtra("Area", mArea);
				intent.setClass(this, MenuActivity.class);
			}else{
				ChannelBean bean = (ChannelBean)adapter.getItem(itemPosition);
				// Every real channel row builds its Intent through Skip.getSkipIntent from the
				// bean and the area.
				intent = Skip.getSkipIntent(this, bean, mArea);
			}
			
			startActivity(intent);
			
		}else{
			Log.v(TAG, "Invalid position:" + itemPosition + " headerCount:" + headerCount);
		}
	}
	
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_DATA_END:
				mListView.stopRefresh();
				// finishLoadMore follows a full list, since there is no further page to request.
				mListView.finishLoadMore();
				
				// setData replaces the rows instead of appending, which matches the unpaged
				// request.
				mListAdapter.setData(mTempDataList);
				
				mIsGettingData = false;
				break;
			case MSG_DATA_NULL:
				mListView.stopRefresh();
				mListView.finishLoadMore();
				
				Toast.makeText(ColumnClassification.this, R.string.not_data, Toast.LENGTH_SHORT).show();
				
				mIsGettingData = false;
				break;
			case MSG_GET_DATA_FAIL:
				mListView.stopRefresh();
				mListView.stopLoadMore(false);
				Toast.makeText(ColumnClassification.this, ColumnClassification.this.getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
				break;
			default:
				break;
			}
		};
	};

	/******************************** Load Data **********************************/
	
	class ChannelListTask extends Task {
		private String mUrl;

		public ChannelListTask( int priority, String url ) {
			super( priority );
			mUrl = url;
		}

		@Override
		protected void doTask() {

			try {
				String gsonString = Protocol.getInstance(ColumnClassification.this).getJsonData(mUrl);
				if (gsonString == null) {
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
					return;
				} else if (gsonString.isEmpty() || gsonString.equals("[]")) {
					mHandler.sendEmptyMessage(MSG_DATA_NULL);
					return;
				}
				
				Type listType = new TypeToken<ArrayList<ChannelBean>>(){}.getType();
				Gson gson = new Gson();

				mTempDataList = gson.fromJson(gsonString, listType);
				
				// The synthetic row shifts server rows by one: with 5 channels returned, the list
				// holds 6 rows and channel k sits at index k+1.
				if(mTypeId.equals(TYPE_CONST.MENU_LIST_ADD_ALL)){
					ChannelBean bean = new ChannelBean();
					String name = getResources().getString(R.string.menu_list_add_all);
					bean.setTitle(name);
					mTempDataList.add(0, bean);
				}
				
				mHandler.sendEmptyMessage(MSG_DATA_END);
			
			} catch (HttpHostConnectException e) {
				// A failed connection is a failed load: the handler stops the list's loading state
				// and clears the guard.
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			}

		}
	}

	/**
	 * Adds nothing beyond the superclass call.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
