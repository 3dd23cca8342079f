/*
 * Drives a home screen that shows a channel list and, when CONST.HAS_ADVERTISEMENT is set, a
 * looping advertisement banner. onCreate reads cached channel and advert JSON first, and each
 * cache callback posts a message to mHandler. The handler shows that data and then submits a
 * background task that fetches fresh JSON from the server. Cache callbacks and tasks share the
 * preHandle methods, which parse into shared fields and remember the last accepted raw string, so
 * identical data is not parsed or shown twice. Tasks post an end message only when the server
 * returned new, parseable data.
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
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.activity.adapter.BannerItemAdapter;
import tsou.activity.adapter.ChannelAdapter;
import tsou.bean.AdvertisingBean;
import tsou.bean.ChannelBean;
import tsou.constant.CONST;
import tsou.datacache.DataCacheManager;
import tsou.datacache.StringCacheListener;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.HelpClass;
import tsou.utils.Utils;
import tsou.widget.BannerGallery;
import tsou.widget.PointIndicator;
import tsou.widget.WidgetUtil;
import tsou.widget.listview.XListView;

import beldalia.android.tsou.activity.R;

public class MainHomeHandContentActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private static final String TAG = "MainHomeHandContentActivity";
	/**
	 * The CACHE variants mean "cache read done": after showing cached data the handler starts the
	 * matching server request, so the server is queried only after the cache read finishes.
	 */
	private static final int MSG_CHANNEL_END = 2;
	private static final int MSG_CACHE_CHANNEL_END = 3;
	private static final int MSG_ADV_END = 4;
	private static final int MSG_CACHE_ADV_END = 5;
	
	private XListView mListView;
	private ChannelAdapter mListAdapter;
	private BannerGallery mBannerGallery;
	private BannerItemAdapter mAdvAdapter;
	private TextView mAdvTitle;
	private PointIndicator mPointIndicator;
	
	/**
	 * Last accepted raw channel JSON. While it is still empty, a cache result may be applied; once
	 * set, later strings equal to it are ignored.
	 */
	private String mStrChannel = "";
	private List<ChannelBean> mChannelBeanList = new ArrayList<ChannelBean>();
	
	private String mStrAdv = "";
	private List<AdvertisingBean> mAdvBeanList = new ArrayList<AdvertisingBean>();
	/**
	 * Non-null only between a successful preHandleAdvData and the next handleAdvData call.
	 */
	private List<AdvertisingBean> mNewAdvBeanList; // parsed on a worker; handleAdvData copies it in
	
	/**
	 * Created while the activity is constructed, so messages are handled on the thread that built
	 * the activity, where views can be touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ADV_END :
					handleAdvData();
					break;
				case MSG_CACHE_ADV_END :
					handleAdvData();
					getAdvDataFromServer();
					break;
				case MSG_CHANNEL_END :
					handleChannelData();
					break;
				case MSG_CACHE_CHANNEL_END :
					handleChannelData();
					getChannelDataFromServer();
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_hand_content);
		
		initView();
		
		getData();
	}
	
	private void initView() {
		mListView = (XListView)findViewById(R.id.xListView);
        // Pull-to-refresh and load-more are off, so the list never triggers its own reloads.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setOnItemClickListener(this);
        
        mListAdapter = new ChannelAdapter(this);
        mListView.setAdapter(mListAdapter);
        
        //广告
        mBannerGallery = (BannerGallery) findViewById(R.id.gallery);
		mBannerGallery.setSpacing(0);
		mBannerGallery.setSelection(0);
		mBannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Gallery positions are virtual and endless, so they are mapped back into the
				// list, e.g. 3 adverts and position 1073741823 give 1073741823 % 3 = 0.
				int pos = position % mAdvBeanList.size();
				Intent intent = new Intent(MainHomeHandContentActivity.this, WeiBoActivity.class);
				intent.putExtra("Title", mAdvBeanList.get(pos).getTitle());
				intent.putExtra("Id", mAdvBeanList.get(pos).getId());
				intent.putExtra("Sign", "Advertisement");
				
				startActivity(intent);
			}
		});
		mBannerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Skips the modulo while no adverts are loaded, which would otherwise divide by
				// zero.
				if (mAdvBeanList.size() > 0) {
					int pos = position % mAdvBeanList.size();
					mAdvTitle.setText(mAdvBeanList.get(pos).getTitle());
					mPointIndicator.setSelection(pos);
				}
			}
			@Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
		});
		mAdvAdapter = new BannerItemAdapter(this);
		mBannerGallery.setAdapter(mAdvAdapter);
		mAdvTitle = (TextView)findViewById(R.id.advertisement_title);
		mPointIndicator = (PointIndicator)findViewById(R.id.pointIndicator);
	}
	
	private void getData() {
		// Only reads the cache here; server requests are chained from the handler once each cache
		// read reports back.
		getCacheData();
	}
	
	private void getChannelDataFromServer() {
		TaskManager.getInstance().submit(new ChannelTask(Task.TASK_PRIORITY_HIGH));
	}
	
	private void getAdvDataFromServer() {
		TaskManager.getInstance().submit(new AdvTask(Task.TASK_PRIORITY_HIGH));
	}
	
	private void getCacheData() {
		DataCacheManager.getInstance().getCacheString(DataCacheManager.CHANNEL_DATA, 
				new StringCacheListener() {
			@Override
			public void onFinish(String string) {
				// Applies cached JSON only if nothing has been accepted yet. The message is sent
				// even when the cache is empty, so the server fetch always follows.
				if (HelpClass.isEmpty(mStrChannel))
					preHandleChannelData(string, false);
				mHandler.sendEmptyMessage(MSG_CACHE_CHANNEL_END);
			}
		});
		
		// With the flag off, no advert cache read happens, so no advert server request is made
		// either.
		if (CONST.HAS_ADVERTISEMENT) {
			DataCacheManager.getInstance().getCacheString(DataCacheManager.ADVERTISING_DATA, 
					new StringCacheListener() {
				@Override
				public void onFinish(String string) {
					if (HelpClass.isEmpty(mStrAdv))
						preHandleAdvData(string, false);
					mHandler.sendEmptyMessage(MSG_CACHE_ADV_END);
				}
			});
		}
	}
	
	class ChannelTask extends Task {
		public ChannelTask(int priority) {
			super(priority);
		}
		@Override
		protected void doTask() {
			try {
				String strParam = "Channel_List?cid=" + CONST.CID;
				String strJson = Protocol.getInstance(MainHomeHandContentActivity.this).getJsonData(strParam);
				// Posts a message only when preHandleChannelData accepted new data, so unchanged
				// server data causes no redraw.
				if (preHandleChannelData(strJson, true))
					mHandler.sendEmptyMessage(MSG_CHANNEL_END);
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}
	}

	class AdvTask extends Task {
		public AdvTask(int priority) {
			super(priority);
		}
		@Override
		protected void doTask() {
			try {
				String strParam = "Adv_List?cid=" + CONST.CID;
				String strJson = Protocol.getInstance(MainHomeHandContentActivity.this).getJsonData(strParam);
				if (preHandleAdvData(strJson, true))
					mHandler.sendEmptyMessage(MSG_ADV_END);
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 预处理列表模块数据
	 */
	private boolean preHandleChannelData(String strChannel, boolean isSave) {
		// Returns true only when the string is non-empty, not "[]", differs from the last accepted
		// one, and parses to a non-null list. Only then is it saved to the cache, when isSave is
		// set.
		boolean bHas = false;
		
		if (HelpClass.isEmpty(strChannel) || 
				strChannel.equals("[]") ||
				HelpClass.isEqual(mStrChannel, strChannel))
			return bHas;
		
		// The string is remembered and the list cleared before parsing, so a string that fails to
		// parse leaves an empty list and is still treated as already seen.
		mStrChannel = strChannel;
		mChannelBeanList.clear();
		Type listType = new TypeToken<ArrayList<ChannelBean>>() {}.getType();
		Gson gson = new Gson();
		List<ChannelBean> totalList = Utils.fromJsonOrNull(gson, strChannel, listType);
		if (totalList != null) {
			mChannelBeanList.addAll(totalList);
			if (isSave)
				DataCacheManager.getInstance().saveCacheStr(DataCacheManager.CHANNEL_DATA, strChannel);
			bHas = true;
		} else {
			Log.v(TAG, "Invalid service data! Null!");
		}
		
		return bHas;
	}
	
	/**
	 * 预处理广告数据
	 */
	private boolean preHandleAdvData(String strAdv, boolean isSave) {
		boolean bHas = false;
		
		if (HelpClass.isEmpty(strAdv) || 
				strAdv.equals("[]") ||
				HelpClass.isEqual(mStrAdv, strAdv))
			return bHas;

		mStrAdv = strAdv;
		// Parses into a fresh list rather than mAdvBeanList, so the list the banner adapter holds
		// is replaced only inside handleAdvData. A parsed but empty list is also rejected here.
		mNewAdvBeanList = new ArrayList<AdvertisingBean>();
		Type listType = new TypeToken<ArrayList<AdvertisingBean>>() {}.getType();
		Gson gson = new Gson();
		List<AdvertisingBean> totalList = Utils.fromJsonOrNull(gson, strAdv, listType);
		if (totalList != null && totalList.size() > 0) {
			mNewAdvBeanList.addAll(totalList);
			if (isSave)
				DataCacheManager.getInstance().saveCacheStr(DataCacheManager.ADVERTISING_DATA, strAdv);
			bHas = true;
		} else {
			Log.v(TAG, "Invalid service data! Null!");
		}
		
		return bHas;
	}
	
	private void handleChannelData() {
		// With no channels, the adapter keeps its previous contents.
		if (mChannelBeanList.size() <= 0) {
			Log.v(TAG, "getted service data error!");
			return;
		}
		
		mListAdapter.setData(mChannelBeanList);
		// Resizes the list to fit all rows.
		WidgetUtil.setListViewHeightBasedOnChildren(mListView);
	}
	
	private void handleAdvData() {
		// Takes the pending list once and clears it, so a later call without new data reuses the
		// current adverts.
		if (mNewAdvBeanList != null) {
			mAdvBeanList.clear();
			mAdvBeanList.addAll(mNewAdvBeanList);
			mNewAdvBeanList = null;
		}
		int size = mAdvBeanList.size();
		if (size <= 0) {
			Log.v(TAG, "getted service data error!");
			return;
		}
		
		mAdvAdapter.setData(mAdvBeanList);
		
		mPointIndicator.setCount(size);
		
		// start in the middle of the virtually endless gallery
		int pos = Integer.MAX_VALUE / 2;
		mBannerGallery.setSelection(pos);
		mPointIndicator.setSelection(pos);
		pos = pos % size;
		mAdvTitle.setText(mAdvBeanList.get(pos).getTitle());
	}

	/**
	 * 模块列表的点击事件
	 */
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		XListView listView = (XListView)parent;
		int headerCount = listView.getHeaderViewsCount();
		// Positions from the list include header rows; subtracting them makes the index match the
		// channel adapter.
		position -= headerCount;
		if (position < 0 || position >= listView.getCount()) {
			Log.v(TAG, "Invalid position:" + position + " headerCount:" + headerCount);
			return ;
		}
		
		Adapter adapter = parent.getAdapter();
		// The list wraps the channel adapter when it has headers; unwrapping makes getItem use the
		// header-free index computed above.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		}
		ChannelBean data = (ChannelBean) adapter.getItem(position);
		// Hands the tapped channel to Skip.skipActivity.
		Skip.skipActivity(this, data);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows a confirm dialog and the event is consumed by returning true; the activity
		// finishes only on "yes". Other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.quit))
					.setMessage(getString(R.string.isQuit))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							})
					.setNeutralButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).show();

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
}
