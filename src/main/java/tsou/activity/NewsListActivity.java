/*
 * Shows a paged list of news items for one category, or the results of a search, with an optional
 * advertising banner above the list. onCreate reads the intent extras, builds the views and asks
 * the data cache for saved ads; the cache callback posts MSG_CACHE_ADV_END, which shows those ads
 * and starts an AdvTask against the server. List pages are requested through the XListView
 * callbacks, which call getListData, which submits a ListTask. Both tasks parse JSON with Gson on
 * a task thread, store the result in a shared field and post a message to mHandler, which updates
 * the adapters and widgets on the main thread. mIsGettingData and mIsGettingAdvData keep one
 * request of each kind in flight.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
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

import tsou.activity.adapter.BannerItemAdapter;
import tsou.activity.adapter.NewsListAdapter;
import tsou.bean.AdvertisingBean;
import tsou.bean.NewsListBean;
import tsou.constant.ACTIVITY_CONST;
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
import tsou.widget.listview.XListView;
import tsou.widget.listview.XListView.IXListViewListener;

import beldalia.android.tsou.activity.R;

public class NewsListActivity extends Activity implements IXListViewListener,
		OnItemClickListener {
	
	private static final String TAG = "NewsListActivity";

	private static final int MSG_ADV_END = 4;
	private static final int MSG_CACHE_ADV_END = 5;
	private static final int MSG_NEWSLISTBEAN_DATA_END = 1001;
	private static final int MSG_DATA_END = 1002;
	private static final int MSG_GET_DATA_FAIL = 1003;
	
	private String mId;
	private String mArea;
	private String mTitle;
	private String mType;
	private String mTypeId;
	private String mSearchWord;
	
	private boolean mIsSearchResult = false;
	
	private boolean mHasHeader = true;
	private TextView mTvHeaderTitle;
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	private View mGalleryView;
	private BannerGallery mBannerGallery;
	private TextView mAdvTitle;
	private PointIndicator mPointIndicator;

	private XListView mListView;

	private NewsListAdapter mListAdapter;
	private BannerItemAdapter mAdvAdapter;
	
	private List<NewsListBean> mTempDataList;
	private String mStrAdv = "";
	private List<AdvertisingBean> mAdvBeanList = new ArrayList<AdvertisingBean>();
	// Filled on a task thread; handleAdvData moves it into mAdvBeanList on the main thread.
	private List<AdvertisingBean> mNewAdvBeanList;

	private boolean mIsGettingData = false;
	private boolean mIsGettingAdvData = false;

	/**
	 * Runs on the main thread and is the only place task results reach the views. The cache-ad
	 * message applies whatever ads are ready and then starts the server fetch, so cached ads show
	 * first and server ads replace them if they differ.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CACHE_ADV_END:
				handleAdvData();
				getAdvDataFromServer();
				break;
			case MSG_ADV_END:
				handleAdvData();
				mIsGettingAdvData = false;
				break;
				
			// mTempDataList was filled by ListTask before it sent this message. Search results are
			// not paged, so one successful batch ends loading for good; category lists keep the
			// load-more footer active.
			case MSG_NEWSLISTBEAN_DATA_END:
				mListAdapter.addData(mTempDataList);
				mListView.stopRefresh();
				if (mIsSearchResult) {
					mListView.finishLoadMore();
				} else {
					mListView.stopLoadMore(true);
				}
				mIsGettingData = false;
				break;
			// An empty reply or "[]" means no more items, so load-more is finished rather than
			// just stopped.
			case MSG_DATA_END:
				mListView.stopRefresh();
				mListView.finishLoadMore();
				if (mIsSearchResult) {
					Toast.makeText(NewsListActivity.this, R.string.search_no_result, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(NewsListActivity.this, R.string.not_data, Toast.LENGTH_SHORT).show();
				}
				mIsGettingData = false;
				break;
			case MSG_GET_DATA_FAIL:
				mListView.stopRefresh();
				mListView.stopLoadMore(false);
				Toast.makeText(NewsListActivity.this, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run before initView, because initView reads mHasHeader and mTitle.
		initData();
		setContentView(R.layout.listview_xml);
		initView();
		// Runs after initView because the handler branches it triggers touch mGalleryView,
		// mAdvAdapter and mPointIndicator.
		getCacheData();
	}

	private void initData() {
		Intent intent = getIntent();
		mIsSearchResult = intent.getBooleanExtra("IsSearchResult", false);
		
		mHasHeader = intent.getBooleanExtra("HasHeader", true);
		
		mArea = intent.getStringExtra("Area");
		mTitle = intent.getStringExtra("Title");
		mId = intent.getStringExtra("Id");
		mType = intent.getStringExtra("Type");
		mTypeId = intent.getStringExtra("TypeId");
		
		mSearchWord = intent.getStringExtra("SearchWord");
		
		// Missing extras become empty strings, so URLs, cache keys and forwarded extras never
		// contain "null".
		mArea = mArea == null ? "" : mArea;
		mTitle = mTitle == null ? "" : mTitle;
		mId = mId == null ? "" : mId;
		mType = mType == null ? "" : mType;
		mTypeId = mTypeId == null ? "" : mTypeId;
		
		mSearchWord = mSearchWord == null ? "" : mSearchWord;
	}

	private void initView() {
		// header
		View header = findViewById(R.id.header);
		if (mHasHeader) {
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
		
		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(mTitle);
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		mBtnHeaderBack.setVisibility(View.VISIBLE);
		mBtnHeaderBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		if (CONST.HAS_HEADER_EXTRA_BTN_GO_TO_HOME_PAGE) {
			mBtnHeaderExtra.setVisibility(View.VISIBLE);
		} else {
			mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		}
		mBtnHeaderExtra.setText(getResources().getString(R.string.header_btn_extra));
		mBtnHeaderExtra.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// CLEAR_TOP returns to an existing MainActivity in the task, if there is one, and
				// the TabId extra selects its home tab.
				Intent intent = new Intent(NewsListActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TabId", MainActivity.TAB_HOME);
				startActivity(intent);
			}
		});

		// gallery
		mGalleryView = LayoutInflater.from(this).inflate(R.layout.gallery_main,
				null);
		// The banner stays hidden until handleAdvData has at least one ad to show.
		mGalleryView.setVisibility(View.GONE);
		mBannerGallery = (BannerGallery) mGalleryView
				.findViewById(R.id.gallery);
		mBannerGallery.setSpacing(0);
		mBannerGallery.setSelection(0);
		mBannerGallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The gallery positions run far past the ad count (see handleAdvData), so the
				// modulo maps them back to a list index. For example, position 7 with 3 ads opens
				// ad 1.
				int pos = position % mAdvBeanList.size();
				Intent intent = new Intent(NewsListActivity.this,
						WeiBoActivity.class);
				intent.putExtra("Title", mAdvBeanList.get(pos).getTitle());
				intent.putExtra("Id", mAdvBeanList.get(pos).getId());
				intent.putExtra("Sign", "Advertisement");
				startActivity(intent);
			}
		});
		mBannerGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Guards the modulo against a division by zero while no ads are loaded.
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

		mBannerGallery.setPager(ACTIVITY_CONST.sViewPager);
		mAdvAdapter = new BannerItemAdapter(this);
		mBannerGallery.setAdapter(mAdvAdapter);
		mAdvTitle = (TextView) mGalleryView
				.findViewById(R.id.advertisement_title);
		mPointIndicator = (PointIndicator) mGalleryView
				.findViewById(R.id.pointIndicator);

		// listview
		mListView = (XListView) findViewById(R.id.xListView);
		// The gallery is added as a list header, so item positions in onItemClick are shifted by
		// the header count.
		mListView.addHeaderView(mGalleryView);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
		mListAdapter = new NewsListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.startLoad();
	}

	private void getListData() {
		// Only one list request may be in flight. The flag is cleared by every handler branch; a
		// failed connection in ListTask reaches the handler as MSG_GET_DATA_FAIL.
		if (mIsGettingData) {
			return;
		}
		
		if (Utils.isConnect(this)) {
			mIsGettingData = true;
			
			// For a category list, the page index comes from the list widget and is sent with a
			// fixed page size of 12. The search URL has no page parameter.
			int page = mListView.getNextPageIndex();
			String url;
			if (mIsSearchResult) {
				url = "News_SchAll?id=" + CONST.CID + "&str=" + Utils.encode(mSearchWord);
			} else {
				url = "News_List?id=" + mId + "&size=12&page=" + page;
				if (CONST.HAS_AREA) {
					// mArea may be empty, which still sends an "area=" parameter.
					url += "&area=" + mArea;
				}
			}
			TaskManager.getInstance().submit(
					new ListTask(Task.TASK_PRIORITY_HIGH, url));
		} else {
			Toast.makeText(NewsListActivity.this, R.string.waiting_no_net,
					Toast.LENGTH_SHORT).show();
			mListView.stopLoadMore(false);
		}
	}

	private void getCacheData() {
		// Set here and cleared when the server result is handled, or in AdvTask when that result
		// brings nothing new.
		if (!mIsGettingAdvData) {
			mIsGettingAdvData = true;
			DataCacheManager.getInstance().getCacheString(
					DataCacheManager.ADVERTISING_DATA + mId,
					new StringCacheListener() {

						@Override
						public void onFinish(String string) {
							// mStrAdv is still empty only if no ad string has been accepted yet.
							// The cache result therefore never overrides server data that arrived
							// first.
							if (HelpClass.isEmpty(mStrAdv)) {
								preHandleAdvData(string, false);
							}
							// Sent even when the cache held nothing, because the handler branch
							// also starts the server fetch.
							mHandler.sendEmptyMessage(MSG_CACHE_ADV_END);
						}
					});
		}
	}

	private void getAdvDataFromServer() {
		TaskManager.getInstance().submit(
				new AdvTask(Task.TASK_PRIORITY_HIGH));
	}

	/**
	 * Takes the freshly parsed list, if any, on the main thread, then shows or hides the banner
	 * from mAdvBeanList.
	 */
	private void handleAdvData() {
		if (mNewAdvBeanList != null) {
			mAdvBeanList.clear();
			mAdvBeanList.addAll(mNewAdvBeanList);
			mNewAdvBeanList = null;
		}
		int count = mAdvBeanList.size();
		if (0 >= count) {
			mGalleryView.setVisibility(View.GONE);
		} else {
			mGalleryView.setVisibility(View.VISIBLE);
			mAdvAdapter.setData(mAdvBeanList);
			mPointIndicator.setCount(count);
			// The selection starts in the middle of a very large range so the banner can be swiped
			// either way for a long time. With 3 ads, 1073741823 % 3 is 0, so the first ad's title
			// is shown; with 4 ads the index is 3.
			int position = Integer.MAX_VALUE / 2;
			mBannerGallery.setSelection(position);
			mPointIndicator.setSelection(position);
			position %= count;
			mAdvTitle.setText(mAdvBeanList.get(position).getTitle());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		XListView listView = (XListView) parent;
		int headerCount = listView.getHeaderViewsCount();
		// Header rows are subtracted so position becomes an index into the news adapter. A tap on
		// the banner header gives a negative value and is only logged.
		position -= headerCount;
		if (0 <= position && position < listView.getCount()) {
			Adapter adapter = parent.getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				// The list wraps NewsListAdapter in a HeaderViewListAdapter once headers are
				// added, so the item is read from the inner adapter with the corrected index.
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			NewsListBean data = (NewsListBean) adapter.getItem(position);

			Intent intent = new Intent();
			intent.putExtra("Id", data.getIid());
			intent.putExtra("Type", mType);
			intent.putExtra("TypeId", mTypeId);
			intent.putExtra("HeaderTitle", mTitle);
			intent.putExtra("Title", data.getTitle());
			intent.putExtra("Latitude", data.getMaplat());
			intent.putExtra("Longitude", data.getMaplng());
			intent.putExtra("RequestStr", "News");
			intent.setClass(this, WebMessage.class);
			startActivity(intent);
		} else {
			Log.v(TAG, "Invalid position:" + position + " headerCount:"
					+ headerCount);
		}
	}

	@Override
	public void onRefresh() {
		// Drops the loaded items before requesting again, so the refreshed page is not appended to
		// stale rows.
		mListAdapter.clearData();
		getListData();
	}

	@Override
	public void onLoadMore() {
		getListData();
	}

	/**
	 * Accepts an ad string only when it is non-empty, is not "[]" and differs from the last
	 * accepted one. It returns true only when the string also parses to at least one ad. isSave is
	 * true for server data, which is then written under the same cache key that getCacheData
	 * reads, so the next launch starts from it.
	 */
	private boolean preHandleAdvData(String strAdv, boolean isSave) {
		boolean ret = false;

		// Comparing against mStrAdv means a server reply identical to the cached string returns
		// false. AdvTask then sends no message and only clears mIsGettingAdvData.
		if (!HelpClass.isEmpty(strAdv) && !strAdv.equals("[]")
				&& !HelpClass.isEqual(mStrAdv, strAdv)) {
			mStrAdv = strAdv;
			// The ads are parsed into a fresh list, so a non-empty string that parses to no items
			// empties the banner once handleAdvData takes that list.
			mNewAdvBeanList = new ArrayList<AdvertisingBean>();
			Type listType = new TypeToken<ArrayList<AdvertisingBean>>() {
			}.getType();
			Gson gson = new Gson();
			List<AdvertisingBean> totalList = gson.fromJson(strAdv, listType);
			if (null != totalList && totalList.size() > 0) {
				mNewAdvBeanList.addAll(totalList);
				if (isSave) {
					DataCacheManager.getInstance().saveCacheStr(
							DataCacheManager.ADVERTISING_DATA + mId, strAdv);
				}
				ret = true;
			} else {
				Log.v(TAG, "Invalid service data! Null!");
			}
		}
		return ret;
	}

	class AdvTask extends Task {

		public AdvTask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			try {
				String strAdv = Protocol.getInstance(NewsListActivity.this)
						.getJsonData("Adv_chidList?id=" + mId);
				// A true result means mNewAdvBeanList holds new ads for handleAdvData to pick up.
				if (preHandleAdvData(strAdv, true)) {
					mHandler.sendEmptyMessage(MSG_ADV_END);
				} else {
					mIsGettingAdvData = false;
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}

	}

	class ListTask extends Task {
		
		private String mUrl;

		public ListTask(int priority, String url) {
			super(priority);
			mUrl = url;
		}

		@Override
		protected void doTask() {
			try {
				String newsListString = Protocol.getInstance(
						NewsListActivity.this).getJsonData(mUrl);
				if (null == newsListString) {
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				} else if (newsListString.isEmpty()
						|| newsListString.equals("[]")) {
					mHandler.sendEmptyMessage(MSG_DATA_END);
				} else {
					Type listType = new TypeToken<ArrayList<NewsListBean>>() {
					}.getType();
					Gson gson = new Gson();
					// Written on this thread and read by the handler after the message arrives;
					// the message send orders the write before the read.
					mTempDataList = gson.fromJson(newsListString, listType);
					mHandler.sendEmptyMessage(MSG_NEWSLISTBEAN_DATA_END);
				}
			} catch (HttpHostConnectException e) {
				// Connection errors are reported like a null reply, so the footer is stopped and a
				// failure toast is shown.
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			}
		}

	}

}
