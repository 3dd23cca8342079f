/*
 * Shows a paged list of needs entries for one channel id, with an advertising banner added as the
 * list's header view. On create, cached banner JSON is read first. Its callback posts
 * MSG_CACHE_ADV_END, whose handler shows the banner and then fetches fresh banner JSON on a task
 * thread. List pages are fetched by ListTask when XListView calls back for more items. Both tasks
 * hand results back through fields and mHandler messages, so views change only on the main thread,
 * and busy flags stop a second banner chain or page request from starting while one runs.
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
import tsou.activity.adapter.NeedsListAdapter;
import tsou.bean.AdvertisingBean;
import tsou.bean.NeedsBean;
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

/**
 * Serves both as the XListView load listener and as the click listener for list rows.
 */
public class NeedsListActivity extends Activity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "NeedsListActivity";
	private XListView mListView;
	private NeedsListAdapter mListAdapter;
	private String mArea;
	private String mType;
	private String mTypeId;
	private String mTitle;
	private String mId;
	/**
	 * Sent as the type parameter of the Needs_List request, while mType and mTypeId are only
	 * forwarded to the detail page.
	 */
	private String mNeedsType;

	/**
	 * Read from the HasHeader extra; when false the title bar is hidden with GONE.
	 */
	private boolean mHasHeader = true;
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	private TextView mTvHeaderTitle;

	private final static int MSG_ADV_END = 4;
	private final static int MSG_CACHE_ADV_END = 5;
	/**
	 * Last banner JSON text accepted by preHandleAdvData; identical text is skipped, and once it
	 * is non-empty the cache callback no longer parses cached text over it.
	 */
	private String mStrAdv = "";

	private BannerItemAdapter mAdvAdapter;
	private List<AdvertisingBean> mAdvBeanList = new ArrayList<AdvertisingBean>();
	// Filled on a task thread; handleAdvData moves it into mAdvBeanList on the main thread.
	private List<AdvertisingBean> mNewAdvBeanList;
	private BannerGallery mBannerGallery;
	private PointIndicator mPointIndicator;
	private TextView mAdvTitle;
	private View mGalleryView;
	/**
	 * Set when the cache read starts and cleared when a server banner result is shown or found
	 * unusable; getCacheData does nothing while it is set.
	 */
	private boolean mIsGettingAdvData = false;
	private static final int MSG_PAGE_DATA_END = 1001;
	private static final int MSG_DATA_END = 1002;
	private static final int MSG_GET_DATA_FAIL = 1003;
	private boolean mIsGettingData = false;
	/**
	 * Page parsed by ListTask on the task thread and added to the adapter by the MSG_PAGE_DATA_END
	 * case.
	 */
	private List<NeedsBean> mTempDataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extras are read before initView, which sets the title text and header visibility from
		// them.
		initData();
		setContentView(R.layout.listview_xml);
		initView();
		// Starts the banner chain; list pages are requested separately through the XListView
		// callbacks.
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
		mNeedsType = intent.getStringExtra("NeedsType");

		// Missing extras become empty strings, so the request URLs get empty values instead of the
		// text null.
		mArea = mArea == null ? "" : mArea;
		mTitle = mTitle == null ? "" : mTitle;
		mId = mId == null ? "" : mId;
		mType = mType == null ? "" : mType;
		mTypeId = mTypeId == null ? "" : mTypeId;
		mNeedsType = mNeedsType == null ? "" : mNeedsType;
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
			public void onClick(View view) {
				finish();
			}
		});

		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		if (CONST.HAS_HEADER_EXTRA_BTN_GO_TO_HOME_PAGE) {
			mBtnHeaderExtra.setVisibility(View.VISIBLE);
		} else {
			mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		}

		mBtnHeaderExtra
				.setText(getResources().getString(R.string.header_btn_extra));
		mBtnHeaderExtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NeedsListActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TabId", MainActivity.TAB_HOME);
				startActivity(intent);
			}
		});

		// The banner layout is inflated without a parent and added as a list header; it stays GONE
		// until handleAdvData has at least one advert.
		mGalleryView = LayoutInflater.from(this).inflate(R.layout.gallery_main,
				null);
		mGalleryView.setVisibility(View.GONE);
		mBannerGallery = (BannerGallery) mGalleryView
				.findViewById(R.id.gallery);
		mBannerGallery.setSpacing(0);
		mBannerGallery.setSelection(0);

		mBannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Gallery positions can be far larger than the advert count, since handleAdvData
				// selects Integer.MAX_VALUE / 2, so the index is wrapped by modulo; with 3
				// adverts, position 7 opens advert 1.
				int pos = position % mAdvBeanList.size();

				Intent intent = new Intent(NeedsListActivity.this,
						WeiBoActivity.class);
				intent.putExtra("Title", mAdvBeanList.get(pos).getTitle());
				intent.putExtra("Id", mAdvBeanList.get(pos).getId());
				intent.putExtra("Sign", "Advertisement");
				startActivity(intent);
			}
		});
		mBannerGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The size check avoids a modulo by zero when a selection event arrives
						// before any advert is loaded.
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

		mListView = (XListView) findViewById(R.id.xListView);
		mListView.addHeaderView(mGalleryView);
		// Only pull-up loading is enabled; each load asks the list view for the next page number
		// in getListData.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);

		mListView.setOnItemClickListener(this);

		mListAdapter = new NeedsListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.startLoad();
	}

	public void getListData() {
		// Only one page request runs at a time. The flag is cleared by every handler outcome; a
		// failed connection in ListTask reaches the handler as MSG_GET_DATA_FAIL.
		if (mIsGettingData) {
			return;
		}

		// The page number is read before the network check, and the busy flag is set only when a
		// request is actually submitted.
		int page = mListView.getNextPageIndex();

		if (Utils.isConnect(this)) {
			mIsGettingData = true;
			// Requests 12 items per page; for id 5, type 1 and page 2 the path is
			// Needs_List?id=5&type=1&size=12&page=2, with &area= appended when CONST.HAS_AREA is
			// set.
			String url = "Needs_List?id=" + mId + "&type=" + mNeedsType
					+ "&size=12&page=" + page;

			if (CONST.HAS_AREA) {
				url += "&area=" + mArea;
			}

			TaskManager.getInstance().submit(
					new ListTask(Task.TASK_PRIORITY_HIGH, url));
		} else {
			Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT)
					.show();
			// false marks this load as unsuccessful; the busy flag was never set on this path, so
			// a later load-more can retry.
			mListView.stopLoadMore(false);
		}
	}

	/**
	 * Reads banner JSON cached under ADVERTISING_DATA plus the channel id. The callback parses it
	 * only when no banner text is held yet, and posts MSG_CACHE_ADV_END in every case, so the
	 * server fetch follows even when the cache is empty.
	 */
	private void getCacheData() {
		if (!mIsGettingAdvData) {
			mIsGettingAdvData = true;

			DataCacheManager.getInstance().getCacheString(
					DataCacheManager.ADVERTISING_DATA + mId,
					new StringCacheListener() {
						@Override
						public void onFinish(String cachedAdv) {
							if (HelpClass.isEmpty(mStrAdv)) {
								preHandleAdvData(cachedAdv, false);
							}
							mHandler.sendEmptyMessage(MSG_CACHE_ADV_END);
						}
					});
		}
	}

	private void getAdvDataFromServer() {
		TaskManager.getInstance().submit(new AdvTask(Task.TASK_PRIORITY_HIGH));
	}

	/**
	 * Runs on the main thread after both cache and server results: swaps in a freshly parsed list
	 * when one is pending, otherwise redisplays the current list, then shows or hides the banner
	 * by its size.
	 */
	private void handleAdvData() {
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
			// Selection starts at Integer.MAX_VALUE / 2 = 1073741823, and the title is taken at
			// that value modulo the count, e.g. 1073741823 % 3 = 0 shows the first advert's title.
			int position = Integer.MAX_VALUE / 2;
			mBannerGallery.setSelection(position);
			mPointIndicator.setSelection(position);
			position = position % count;
			mAdvTitle.setText(mAdvBeanList.get(position).getTitle());
		}
	}

	/**
	 * Row positions include the banner header, and the adapter reached through parent is unwrapped
	 * from HeaderViewListAdapter, so index i addresses the needs adapter directly.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		XListView listView = (XListView) parent;
		int headerCount = listView.getHeaderViewsCount();

		// With one header, tapping position 1 opens item 0; tapping the banner header gives -1 and
		// only logs.
		int i = position - headerCount;
		if (i >= 0 && i < listView.getCount()) {
			Adapter listAdapter = parent.getAdapter();
			if (listAdapter instanceof HeaderViewListAdapter) {
				listAdapter = ((HeaderViewListAdapter) listAdapter)
						.getWrappedAdapter();
			}

			NeedsBean data = (NeedsBean) listAdapter.getItem(i);
			Intent intent = new Intent();
			intent.putExtra("Id", data.getId());
			intent.putExtra("Type", mType);
			intent.putExtra("TypeId", mTypeId);
			intent.putExtra("HeaderTitle", mTitle);
			intent.putExtra("Title", data.getTitle());
			intent.putExtra("RequestStr", "Needs");
			intent.setClass(this, WebMessage.class);
			startActivity(intent);
		} else {
			Log.v(TAG, "Invalid position:" + i + " headerCount:" + headerCount);
		}
	}

	/**
	 * Drops the loaded items, then requests the page number the list view reports next.
	 */
	@Override
	public void onRefresh() {
		mListAdapter.clearData();
		getListData();
	}

	@Override
	public void onLoadMore() {
		getListData();
	}

	/**
	 * Parses banner JSON into mNewAdvBeanList and returns true only when the text is non-empty,
	 * not [], differs from mStrAdv and yields at least one advert. Server data comes with isSave
	 * true and is written back to the cache; cached text comes with false, so it is not saved
	 * again.
	 */
	private boolean preHandleAdvData(String strAdv, boolean isSave) {
		boolean result = false;
		if (HelpClass.isEmpty(strAdv) || strAdv.equals("[]")) {
			return false;
		}

		// mStrAdv is updated before parsing, so the same text is not parsed again even when it
		// held no adverts.
		if (!HelpClass.isEqual(mStrAdv, strAdv)) {
			mStrAdv = strAdv;

			mNewAdvBeanList = new ArrayList<AdvertisingBean>();

			Type listType = new TypeToken<ArrayList<AdvertisingBean>>() {
			}.getType();
			Gson gson = new Gson();
			List<AdvertisingBean> totalList = gson.fromJson(strAdv, listType);
			if (totalList != null && totalList.size() > 0) {
				mNewAdvBeanList.addAll(totalList);

				if (isSave) {
					DataCacheManager.getInstance().saveCacheStr(
							DataCacheManager.ADVERTISING_DATA + mId, strAdv);
				}

				result = true;
			} else {
				Log.v(TAG, "Invalid service data! Null!");
			}
		}

		return result;
	}

	/**
	 * The field initializer runs on the thread creating the activity, so this no-argument Handler
	 * posts to the main looper; each list case clears mIsGettingData so getListData can run again.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_ADV_END:
				handleAdvData();
				mIsGettingAdvData = false;
				break;

			// Shows the cached result first, then starts the server fetch; mIsGettingAdvData stays
			// set until that fetch finishes.
			case MSG_CACHE_ADV_END:
				handleAdvData();
				getAdvDataFromServer();
				break;

			case MSG_PAGE_DATA_END:
				mListAdapter.addData(mTempDataList);
				mListView.stopRefresh();
				// true marks the load as successful; MSG_DATA_END instead calls finishLoadMore and
				// shows a no-data toast when the server returns empty text or [].
				mListView.stopLoadMore(true);
				mIsGettingData = false;
				break;

			case MSG_GET_DATA_FAIL:
				Toast.makeText(NeedsListActivity.this,
						getResources().getString(R.string.get_data_fail),
						Toast.LENGTH_SHORT).show();
				mListView.stopRefresh();
				mListView.stopLoadMore(false);
				mIsGettingData = false;
				break;

			case MSG_DATA_END:
				mListView.stopRefresh();
				mListView.finishLoadMore();
				Toast.makeText(NeedsListActivity.this, R.string.not_data,
						Toast.LENGTH_SHORT).show();
				mIsGettingData = false;
				break;
			}
		};
	};

	/**
	 * Fetches banner JSON for the channel on a task thread; only a changed result that parses to
	 * at least one advert is saved and posted as MSG_ADV_END, otherwise the busy flag is cleared
	 * here without a message.
	 */
	class AdvTask extends Task {
		public AdvTask(int priority) {
			super(priority);
		}

		protected void doTask() {
			try {
				String advJson = Protocol.getInstance(NeedsListActivity.this)
						.getJsonData("Adv_chidList?id=" + mId);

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
	 * Fetches one page and reports through mHandler: null text means failure, empty text or []
	 * means no more data, and anything else is parsed into mTempDataList.
	 */
	class ListTask extends Task {
		String mUrl;

		public ListTask(int priority, String url) {
			super(priority);
			mUrl = url;
		}

		protected void doTask() {
			try {
				String listString = Protocol.getInstance(NeedsListActivity.this)
						.getJsonData(mUrl);

				if (listString == null) {
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
					return;
				}

				if (!listString.isEmpty() && !listString.equals("[]")) {
					Type listType = new TypeToken<ArrayList<NeedsBean>>() {
					}.getType();

					Gson gson = new Gson();

					if (mTempDataList != null) {
						mTempDataList.clear();
					}
					mTempDataList = gson.fromJson(listString, listType);
					mHandler.sendEmptyMessage(MSG_PAGE_DATA_END);
				} else {
					mHandler.sendEmptyMessage(MSG_DATA_END);
				}
			} catch (HttpHostConnectException e) {
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				e.printStackTrace();
			}
		}
	}
}
