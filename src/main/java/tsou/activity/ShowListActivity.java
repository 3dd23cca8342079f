/*
 * Shows a paged list of show items for one channel id, with an advertising banner that sits in the
 * list as a header view. onCreate reads the intent extras, builds the views and asks the cache for
 * stored banner JSON. Once that cache answer reaches mHandler, the banner is drawn and a server
 * fetch follows, whose result replaces the banner only when its JSON differs. List pages are
 * fetched on worker tasks through getListData, and each page, end or failure is posted to
 * mHandler, so view changes and flag resets happen on the main thread. Tapping a row opens
 * WebMessage with the item's details, and tapping the banner opens WeiBoActivity.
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

import tsou.activity.adapter.BannerItemAdapter;
import tsou.activity.adapter.ShowListAdapter;
import tsou.bean.AdvertisingBean;
import tsou.bean.ShowBean;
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

import beldalia.android.tsou.activity.R;

public class ShowListActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	/**
	 * Message codes for mHandler: the two banner codes come from the cache listener and AdvTask,
	 * and the three list codes come from ListTask.
	 */
	private static final int MSG_ADV_END = 0X0004;
	private static final int MSG_CACHE_ADV_END = 0X0005;
	private static final int MSG_PAGE_DATA_END = 1001;
	private static final int MSG_DATA_END = 1002;
	private static final int MSG_GET_DATA_FAIL = 1003;
	private static final String TAG = "ShowListActivity";
	private XListView mListView;
	private ShowListAdapter mListAdapter;
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	private TextView mTvHeaderTitle;
	private String mTitle;
	private String mId;
	private String mArea;
	/**
	 * Holds the page most recently parsed by ListTask on its thread; the MSG_PAGE_DATA_END case
	 * appends it to the adapter, and mIsGettingData keeps a second page from being fetched before
	 * that happens.
	 */
	private List<ShowBean> mTempDataList;

	private BannerItemAdapter mAdvAdapter;

	private BannerGallery mBannerGallery;
	private PointIndicator mPointIndicator;
	private TextView mAdvTitle;
	/**
	 * Raw banner JSON last accepted by preHandleAdvData. It stays empty until the cache or the
	 * server delivers a non-empty list, and it is compared against new JSON so identical data is
	 * not parsed again.
	 */
	private String mStrAdv = "";

	private List<AdvertisingBean> mAdvBeanList = new ArrayList<>();
	// Filled on a task thread; handleAdvData moves it into mAdvBeanList on the main thread.
	private List<AdvertisingBean> mNewAdvBeanList;
	private View mGalleryView;
	/**
	 * Taken from the HasHeader extra. When false, the title bar is hidden, but the banner is still
	 * added to the list as a header view.
	 */
	private boolean mHasHeader = true;
	/**
	 * Guards against overlapping list requests: it is set before a ListTask is submitted and
	 * cleared by each of the three list messages in mHandler.
	 */
	private boolean mIsGettingData = false;
	/**
	 * Set while the banner cache read and server fetch are in progress, so getCacheData starts
	 * only one round.
	 */
	private boolean mIsGettingAdvData = false;
	private String mType;
	private String mTypeId;

	/**
	 * Created on the main thread along with the activity, so messages posted here from task
	 * threads and the cache listener are handled on the UI thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PAGE_DATA_END:
				// A page arrived: it is appended to the rows, and load-more is re-enabled with
				// stopLoadMore(true).
				mListAdapter.addData(mTempDataList);
				mListView.stopRefresh();
				mListView.stopLoadMore(true);
				mIsGettingData = false;
				break;

			case MSG_DATA_END:
				mListView.stopRefresh();
				// An empty page means there are no more items, so load-more is finished rather
				// than just stopped.
				mListView.finishLoadMore();
				Toast.makeText(ShowListActivity.this, R.string.not_data, Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
				break;

			case MSG_GET_DATA_FAIL:
				Toast.makeText(ShowListActivity.this, getResources().getString(R.string.get_data_fail),
						Toast.LENGTH_SHORT).show();
				mListView.stopRefresh();
				mListView.stopLoadMore(false);
				mIsGettingData = false;
				break;

			case MSG_ADV_END:
				handleAdvData();
				mIsGettingAdvData = false;
				break;

			case MSG_CACHE_ADV_END:
				handleAdvData();
				// The cached banner, if there is one, is shown first, and then a fresh copy is
				// requested from the server.
				getAdvDataFromServer();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras must be read before initView, which uses mHasHeader and mTitle.
		initData();
		setContentView(R.layout.listview_xml);
		initView();
		getCacheData();
	}

	private void initData() {
		Intent intent = getIntent();
		mHasHeader = intent.getBooleanExtra("HasHeader", true);
		mArea = intent.getStringExtra("Area");
		mTitle = intent.getStringExtra("Title");
		mId = intent.getStringExtra("Id");
		mType = intent.getStringExtra("Type");
		mTypeId = intent.getStringExtra("TypeId");
		// Missing extras become empty strings, so these fields are not null when they are later
		// joined into URLs and cache keys or forwarded in intents.
		mArea = mArea == null ? "" : mArea;
		mTitle = mTitle == null ? "" : mTitle;
		mId = mId == null ? "" : mId;
		mType = mType == null ? "" : mType;
		mTypeId = mTypeId == null ? "" : mTypeId;
	}

	private void initView() {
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
		mBtnHeaderBack.setOnClickListener(new View.OnClickListener() {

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
		mBtnHeaderExtra.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowListActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TabId", MainActivity.TAB_HOME);
				startActivity(intent);
			}
		});

		// The banner is inflated as a list header and stays hidden until handleAdvData has at
		// least one item.
		mGalleryView = LayoutInflater.from(this).inflate(R.layout.gallery_main, null);
		mGalleryView.setVisibility(View.GONE);
		mBannerGallery = (BannerGallery) mGalleryView.findViewById(R.id.gallery);
		mBannerGallery.setSpacing(0);
		mBannerGallery.setSelection(0);
		mBannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Gallery positions run past the list size, so the modulo maps them back; for
				// example, position 7 with 3 banners opens banner 1.
				int pos = position % mAdvBeanList.size();
				Intent intent = new Intent(ShowListActivity.this, WeiBoActivity.class);
				intent.putExtra("Title", mAdvBeanList.get(pos).getTitle());
				intent.putExtra("Id", mAdvBeanList.get(pos).getId());
				intent.putExtra("Sign", "Advertisement");
				startActivity(intent);
			}
		});
		mBannerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Guards the modulo below against division by zero before any banner has loaded.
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

		mAdvTitle = (TextView) mGalleryView.findViewById(R.id.advertisement_title);
		mPointIndicator = (PointIndicator) mGalleryView.findViewById(R.id.pointIndicator);

		mListView = (XListView) findViewById(R.id.xListView);
		mListView.addHeaderView(mGalleryView);
		// Paging is driven by pull-up load-more, and pull-down refresh is switched off here.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		mListAdapter = new ShowListAdapter(this);

		mListView.setAdapter(mListAdapter);
		mListView.startLoad();
	}

	public void getListData() {
		// Only one list request runs at a time. The flag is cleared by the handler.
		if (!mIsGettingData) {
			// The list view tracks the page number. With id 5 and page 2, the request is
			// Show_List?id=5&size=12&page=2, with &area= added when CONST.HAS_AREA is set.
			int page = mListView.getNextPageIndex();
			if (Utils.isConnect(this)) {
				mIsGettingData = true;
				String url = "Show_List?id=" + mId + "&size=12&page=" + page;
				if (CONST.HAS_AREA) {
					url += "&area=" + mArea;
				}
				TaskManager.getInstance().submit(new ListTask(Task.TASK_PRIORITY_HIGH, url));
			} else {
				Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
				// Without a network, no task runs and the flag stays clear, so the next load-more
				// tries again.
				mListView.stopLoadMore(false);
			}
		}
	}

	private void getCacheData() {
		if (!mIsGettingAdvData) {
			mIsGettingAdvData = true;
			// The cache key joins the app-wide prefix set in TsouApplication with the channel id,
			// so each channel keeps its own banner JSON.
			DataCacheManager.getInstance().getCacheString(DataCacheManager.ADVERTISING_DATA + mId,
					new StringCacheListener() {

						@Override
						public void onFinish(String cachedData) {
							if (HelpClass.isEmpty(mStrAdv)) {// 服务器数据还未显示
								// Cached JSON is parsed but not saved back, because it came from
								// the cache.
								preHandleAdvData(cachedData, false);
							}
							// Posted even when the cache is empty, so the server fetch in the
							// MSG_CACHE_ADV_END case still starts.
							mHandler.sendEmptyMessage(MSG_CACHE_ADV_END);
						}
					});
		}
	}

	private void getAdvDataFromServer() {
		TaskManager.getInstance().submit(new AdvTask(Task.TASK_PRIORITY_HIGH));
	}

	private void handleAdvData() {
		// Only a fresh list from preHandleAdvData replaces the current banners; otherwise the
		// existing list is redrawn.
		if (mNewAdvBeanList != null) {
			mAdvBeanList.clear();
			mAdvBeanList.addAll(mNewAdvBeanList);
			mNewAdvBeanList = null;
		}
		int count = mAdvBeanList.size();
		if (count <= 0) {
			mGalleryView.setVisibility(View.GONE);
		} else {
			mGalleryView.setVisibility(View.VISIBLE);
			mAdvAdapter.setData(mAdvBeanList);
			mPointIndicator.setCount(count);
			// The gallery starts near the middle of the int range, and position % count maps that
			// back to a banner. With 3 banners, 1073741823 % 3 is 0, so the first title is shown.
			int position = Integer.MAX_VALUE / 2;
			mBannerGallery.setSelection(position);
			mPointIndicator.setSelection(position);
			position %= count;
			mAdvTitle.setText(mAdvBeanList.get(position).getTitle());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		XListView listView = (XListView) parent;
		int headerCount = listView.getHeaderViewsCount();
		// Row positions include header views such as the banner; with 2 headers, position 2 is
		// adapter item 0.
		int i = position - headerCount;
		if (i >= 0 && i < listView.getCount()) {
			Adapter adapter = parent.getAdapter();
			// Once addHeaderView has been called, ListView wraps the adapter, so the inner adapter
			// is unwrapped to index items without counting headers.
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			ShowBean data = (ShowBean) adapter.getItem(i);
			Intent intent = new Intent();
			intent.putExtra("Id", data.getId());
			intent.putExtra("Type", mType);
			intent.putExtra("TypeId", mTypeId);
			intent.putExtra("HeaderTitle", mTitle);
			intent.putExtra("Title", data.getTitle());
			intent.putExtra("RequestStr", "Show");
			intent.putExtra("Image", data.getLogo());
			intent.putExtra("ShowStatus", data.getStatus());
			// Builds a range of the form start ~ end from the two time fields.
			intent.putExtra("ShowTime", data.getStarttime() + " ~ " + data.getEndtime());
			intent.putExtra("ShowMaster", data.getMaster());

			intent.setClass(this, WebMessage.class);
			startActivity(intent);
		} else {
			Log.v(TAG, "Invalid position:" + i + " headerCount:" + headerCount);
		}
	}

	@Override
	public void onRefresh() {
		// Rows are cleared first, so the reload starts from an empty adapter.
		mListAdapter.clearData();
		getListData();
	}

	@Override
	public void onLoadMore() {
		getListData();
	}

	/**
	 * @param strAdv
	 * @param isSave
	 * @return true:数据已经更新，false:数据为空或数据相同
	 */
	private boolean preHandleAdvData(String strAdv, boolean isSave) {
		// Empty input and the literal [] are rejected without touching mStrAdv. Identical JSON
		// returns false, so no redraw or save follows.
		if (!HelpClass.isEmpty(strAdv) && !strAdv.equals("[]")) {
			if (HelpClass.isEqual(mStrAdv, strAdv)) {
				return false;
			}

			mStrAdv = strAdv;
			// If parsing yields an empty list, mStrAdv is still updated and the banner list is
			// emptied once handleAdvData takes the fresh list.
			mNewAdvBeanList = new ArrayList<>();
			Type listType = new TypeToken<ArrayList<AdvertisingBean>>() {
			}.getType();
			Gson gson = new Gson();
			List<AdvertisingBean> totalList = gson.fromJson(strAdv, listType);
			if (totalList != null && totalList.size() > 0) {
				mNewAdvBeanList.addAll(totalList);
				if (isSave) {
					// Only non-empty server JSON is written to the cache, so an empty reply does
					// not overwrite a stored banner.
					DataCacheManager.getInstance().saveCacheStr(DataCacheManager.ADVERTISING_DATA + mId, strAdv);
				}
				return true;
			} else {
				Log.v(TAG, "Invalid service data! Null!");
			}
		}
		return false;
	}

	// ------------------------------内部类--------------------------------//
	class AdvTask extends Task {
		public AdvTask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			try {
				// Runs on a task thread and fetches the banner JSON for this channel id.
				String advJson = Protocol.getInstance(ShowListActivity.this).getJsonData("Adv_chidList?id=" + mId);
				// A changed list is handed to the main thread for drawing, while unchanged or
				// empty JSON just clears the fetch flag here.
				if (preHandleAdvData(advJson, true)) {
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

	/**
	 * Fetches one list page from the URL built in getListData and reports the outcome to mHandler
	 * as a failure, end or page message.
	 */
	class ListTask extends Task {
		String mUrl;

		public ListTask(int priority, String url) {
			super(priority);
			mUrl = url;
		}

		@Override
		protected void doTask() {
			try {
				String listString = Protocol.getInstance(ShowListActivity.this).getJsonData(mUrl);
				// A null reply counts as a failed load, while an empty body or [] means there are
				// no more items.
				if (listString == null) {
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				} else if (listString.isEmpty() || listString.equals("[]")) {
					mHandler.sendEmptyMessage(MSG_DATA_END);
				} else {
					Type listType = new TypeToken<ArrayList<ShowBean>>() {
					}.getType();

					Gson gson = new Gson();

					if (mTempDataList != null) {
						mTempDataList.clear();
					}
					// The parsed page replaces mTempDataList, and mHandler adds it to the adapter
					// on the main thread.
					mTempDataList = gson.fromJson(listString, listType);

					mHandler.sendEmptyMessage(MSG_PAGE_DATA_END);
				}
			} catch (HttpHostConnectException e) {
				// A failed connection is a failed load: the handler stops the list and clears the
				// flag, so a later load-more can try again.
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			}
		}
	}
}
