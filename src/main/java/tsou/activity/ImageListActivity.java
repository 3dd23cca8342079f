/*
 * Shows a paged image list under an optional advertising banner, doing network and cache work off
 * the main thread and applying each result on the main thread through one Handler. onCreate reads
 * intent extras, builds the header bar, the banner header and the list, then starts the banner
 * load; each load-more from the list goes through getListData, which builds a paging URL and
 * submits an ImageListTask. Banner data comes first from a cached JSON string and only then from
 * the server, and fresh server data is written back to that cache. The flags mIsGettingData and
 * mIsGettingAdvData stop a second list or banner load from starting while one is still in
 * progress.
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
import tsou.activity.adapter.ImageListAdapter;
import tsou.activity.adapter.ImageListDefaultAdapter;
import tsou.bean.AdvertisingBean;
import tsou.bean.ImageListBean;
import tsou.constant.ACTIVITY_CONST;
import tsou.constant.CONST;
import tsou.constant.TYPE_CONST;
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

public class ImageListActivity extends Activity implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = "ImageListActivity";

    /**
     * Message codes posted by the tasks and the cache callback; handleMessage switches on them, so
     * each must stay distinct.
     */
    private static final int MSG_ADV_END = 4;
    private static final int MSG_CACHE_ADV_END = 5;
    private static final int MSG_PAGE_DATA_END = 1001;
    private static final int MSG_DATA_END = 1002;
    private static final int MSG_GET_DATA_FAIL = 1003;
    /**
     * Last banner JSON accepted by preHandleAdvData; it starts empty so cached data is applied
     * only while no string has been accepted yet, and an identical later string is not parsed
     * again.
     */
    private String mStrAdv = "";

    private String mArea;
    private String mType;
    private String mTypeId;
    private String mTitle;
    private String mId;
    private String mRequestStr;

    private XListView mListView;
    private ImageListAdapter mListAdapter;
    private ImageListDefaultAdapter mListDefaultAdapter;

    private TextView mTvHeaderTitle;
    private View mBtnHeaderBack;
    private Button mBtnHeaderExtra;

    /**
     * Page parsed on the task thread and handed to the list adapter when MSG_PAGE_DATA_END is
     * handled.
     */
    private List<ImageListBean> mTempDataList;

    private List<AdvertisingBean> mAdvBeanList = new ArrayList<AdvertisingBean>();
    // Filled on a task thread; handleAdvData moves it into mAdvBeanList on the main thread.
    private List<AdvertisingBean> mNewAdvBeanList;
    private BannerItemAdapter mAdvAdapter;
    private BannerGallery mBannerGallery;
    private TextView mAdvTitle;
    private PointIndicator mPointIndicator;
    private View mGalleryView;

    private boolean mHasHeader = true;
    /**
     * When true the list URL starts from mRequestStr instead of a prefix chosen by mType.
     */
    private boolean mIsFixedMenu;

    private boolean mIsGettingData = false;
    private boolean mIsGettingAdvData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView, which reads mHasHeader, mTitle, mType and mTypeId.
        initData();
        setContentView(R.layout.not_menu_image_list);

        initView();
        // Started after initView because the handler messages it leads to update the banner views
        // built there.
        getCacheData();
    }

    private void initData() {
        Intent intent = getIntent();
        mHasHeader = intent.getBooleanExtra("HasHeader", true);
        mIsFixedMenu = intent.getBooleanExtra("EffectIsFixedData", false);

        mArea = intent.getStringExtra("Area");
        mType = intent.getStringExtra("Type");
        mTypeId = intent.getStringExtra("TypeId");
        mTitle = intent.getStringExtra("Title");
        mId = intent.getStringExtra("Id");
        mRequestStr = intent.getStringExtra("RequestStr");

        // Missing extras become empty strings, so the later equals calls cannot throw and URL
        // building never appends "null".
        mArea = mArea == null ? "" : mArea;
        mType = mType == null ? "" : mType;
        mTypeId = mTypeId == null ? "" : mTypeId;
        mTitle = mTitle == null ? "" : mTitle;
        mId = mId == null ? "" : mId;
        mRequestStr = mRequestStr == null ? "" : mRequestStr;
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
        mBtnHeaderExtra.setText(getResources().getString(
                R.string.header_btn_extra));
        mBtnHeaderExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ImageListActivity.this,
                        MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TabId", MainActivity.TAB_HOME);
                startActivity(intent);
            }
        });

        // The banner is inflated on its own, hidden until adverts arrive, and added to the list as
        // a header view.
        mGalleryView = LayoutInflater.from(this).inflate(R.layout.gallery_main,
                null);
        mGalleryView.setVisibility(View.GONE);
        mBannerGallery = (BannerGallery) mGalleryView.findViewById(R.id.gallery);

        mBannerGallery.setSpacing(0);
        mBannerGallery.setSelection(0);
        mBannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // The gallery is positioned near Integer.MAX_VALUE / 2 so it can scroll either
                // way, so positions go far beyond the advert count; modulo maps them back, e.g.
                // position 1073741825 with 3 adverts gives index 2.
                pos = pos % mAdvBeanList.size();

                Intent intent = new Intent(ImageListActivity.this,
                        WeiBoActivity.class);
                intent.putExtra("Title", mAdvBeanList.get(pos).getTitle());
                intent.putExtra("Id", mAdvBeanList.get(pos).getId());
                intent.putExtra("Sign", "Advertisement");
                startActivity(intent);
            }
        });
        mBannerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Guards the modulo, which would divide by zero while no adverts are loaded.
                if (mAdvBeanList.size() > 0) {
                    pos = pos % mAdvBeanList.size();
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
        // Added before setAdapter, because older Android versions reject header views added after
        // the adapter is set.
        mListView.addHeaderView(mGalleryView);
        // Only pull-to-load-more is enabled; onRefresh does nothing.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);
        mListView.setXListViewListener(this);

        // The default image type uses the simpler adapter and opens a web page on item click;
        // other types get ImageListAdapter and no item click listener is set here.
        if (mType.equals(TYPE_CONST.IMAGE) && mTypeId.equals(TYPE_CONST.IMAGE_DEFAULT)) {
            mListView.setDividerHeight(2);
            mListDefaultAdapter = new ImageListDefaultAdapter(this);
            mListView.setAdapter(mListDefaultAdapter);
            mListView.setOnItemClickListener(this);
        } else {
            mListView.setDividerHeight(0);
            mListAdapter = new ImageListAdapter(this, getWindowManager(), mType,
                    mTypeId, mTitle);
            mListView.setAdapter(mListAdapter);
        }
        mListView.startLoad();
    }

    /**
     * Only one page request runs at a time. The flag is cleared by each handler message.
     */
    private void getListData() {
        // Only one page request runs at a time. The flag is cleared by each handler message.
        if (!mIsGettingData) {
            // 获取将要显示页的页号
            int page = mListView.getNextPageIndex();
            if (Utils.isConnect(this)) {
                mIsGettingData = true;
                String url;
                if (mIsFixedMenu) {
                    url = mRequestStr; // 由RequestStr控制请求
                } else {
                    url = CONST.getRequestStr(mType) + "_List?id="; // 由Type控制请求
                }
                // The page size is fixed at 12; for example mId "5" and page 2 append
                // "5&size=12&page=2" to the prefix, so in fixed-menu mode mRequestStr is the
                // prefix that mId is appended to.
                url += mId + "&size=" + 12 + "&page=" + page;
                if (CONST.HAS_AREA) {
                    url += "&area=" + mArea;
                }

                TaskManager.getInstance().submit(new ImageListTask(Task.TASK_PRIORITY_HIGH, url));
            } else {
                Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
                // Without a network the flag is never set, so the footer is simply stopped and a
                // later load-more can try again.
                mListView.stopLoadMore(false);
            }
        }
    }

    /**
     * Fetches one list page on a task thread and reports the outcome to mHandler as one of three
     * messages.
     */
    class ImageListTask extends Task {
        private String mUrl;

        public ImageListTask(int priority, String url) {
            super(priority);
            mUrl = url;
        }

        @Override
        protected void doTask() {
            String gsonString;
            Protocol protocol = Protocol.getInstance(ImageListActivity.this);
            try {
                gsonString = protocol.getJsonData(mUrl);
                // A null response counts as a failure, while an empty string or "[]" means there
                // are no more pages.
                if (gsonString == null) {
                    mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                    return;
                }
                if (gsonString.isEmpty() || gsonString.equals("[]")) {
                    mHandler.sendEmptyMessage(MSG_DATA_END);
                    return;
                }
                Type type = new TypeToken<ArrayList<ImageListBean>>(){}.getType();
                Gson gson = new Gson();
                if (mTempDataList != null) {
                    mTempDataList.clear();
                }
                // The parsed page is only stored here; the adapter is touched only in the handler
                // on the main thread.
                mTempDataList = gson.fromJson(gsonString, type);
                mHandler.sendEmptyMessage(MSG_PAGE_DATA_END);
            } catch (HttpHostConnectException e1) {
                // A failed connection is a failed load: the handler stops the footer and clears the
                // flag, so a later load-more can try again.
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                e1.printStackTrace();
            } catch (ConnectTimeoutException e) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the banner JSON cached under ADVERTISING_DATA plus mId, so each id keeps its own
     * banner cache.
     */
    private void getCacheData() {
        if (!mIsGettingAdvData) {
            mIsGettingAdvData = true;
            DataCacheManager.getInstance().getCacheString(DataCacheManager.ADVERTISING_DATA + mId,
                    new StringCacheListener() {

                        @Override
                        public void onFinish(String strCache) {
                            // Cached data is applied only if no banner string has been accepted
                            // yet, so it never replaces server data.
                            if (HelpClass.isEmpty(mStrAdv)) {
                                preHandleAdvData(strCache, false);
                            }
                            // Posted whether or not the cache held anything, so the server request
                            // below always follows the cache read.
                            mHandler.sendEmptyMessage(MSG_CACHE_ADV_END);
                        }

                    });
        }
    }

    private void getAdvDataFromServer() {
        TaskManager.getInstance().submit(new AdvTask(Task.TASK_PRIORITY_HIGH));
    }

    /**
     * Fetches banner adverts for mId; MSG_ADV_END is posted only when preHandleAdvData accepted
     * new, non-empty data.
     */
    class AdvTask extends Task {

        public AdvTask(int priority) {
            super(priority);

        }

        @Override
        protected void doTask() {
            String strjson;
            try {
                Protocol protocol = Protocol.getInstance(ImageListActivity.this);
                strjson = protocol.getJsonData("Adv_chidList?id=" + mId);
                if (preHandleAdvData(strjson, true)) {
                    mHandler.sendEmptyMessage(MSG_ADV_END);
                } else {
                    // No new data (empty, "[]", unchanged or parsing to an empty list), so the
                    // current banner stays and only the flag is cleared, here on the task thread.
                    mIsGettingAdvData = false;
                }
            } catch (HttpHostConnectException e1) {
                e1.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 处理大头部广告数据
     */
    private void handleAdvData() {
        // Adverts parsed on a background thread are moved into mAdvBeanList here on the main
        // thread, since the gallery listeners and the adapter read that list.
        if (mNewAdvBeanList != null) {
            mAdvBeanList.clear();
            mAdvBeanList.addAll(mNewAdvBeanList);
            mNewAdvBeanList = null;
        }
        int advCount = mAdvBeanList.size();
        if (advCount <= 0) {
            mGalleryView.setVisibility(View.GONE);
        } else {
            mGalleryView.setVisibility(View.VISIBLE);
            mAdvAdapter.setData(mAdvBeanList);
            mPointIndicator.setCount(advCount);
            // Starting mid-range lets the looping gallery scroll both ways; with 3 adverts,
            // 1073741823 % 3 is 0, so the first advert's title is shown.
            int index = Integer.MAX_VALUE / 2;
            mBannerGallery.setSelection(index);
            mPointIndicator.setSelection(index);

            index %= advCount;
            mAdvTitle.setText(mAdvBeanList.get(index).getTitle());
        }
    }

    /**
     * Runs on the main thread, so every view and adapter change caused by the tasks happens here.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_PAGE_DATA_END:
                    if (mType.equals(TYPE_CONST.IMAGE) && mTypeId.equals(TYPE_CONST.IMAGE_DEFAULT)) {
                        mListDefaultAdapter.addData(mTempDataList);
                    } else {
                        mListAdapter.addData(mTempDataList);
                    }
                    mListView.stopRefresh();
                    // A page arrived, so the footer is stopped as successful; MSG_DATA_END calls
                    // finishLoadMore instead, and a failure stops it with false.
                    mListView.stopLoadMore(true);
                    mIsGettingData = false;
                    break;
                case MSG_DATA_END:
                    mListView.stopRefresh();
                    mListView.finishLoadMore();
                    Toast.makeText(ImageListActivity.this, R.string.not_data, Toast.LENGTH_SHORT).show();
                    mIsGettingData = false;
                    break;
                case MSG_GET_DATA_FAIL:
                    mListView.stopRefresh();
                    mListView.stopLoadMore(false);
                    Toast.makeText(ImageListActivity.this, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                    mIsGettingData = false;
                    break;
                case MSG_ADV_END:
                    handleAdvData();
                    mIsGettingAdvData = false;
                    break;
                case MSG_CACHE_ADV_END:
                    // 在显示完本地缓存后，才开始从服务器获取信息
                    handleAdvData();
                    // The server request follows the cache step, whether or not the cache held
                    // data.
                    getAdvDataFromServer();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only the default image type registers this listener in initView, and the check repeats
        // that condition.
        if (mType.equals(TYPE_CONST.IMAGE)&& mTypeId.equals(TYPE_CONST.IMAGE_DEFAULT)) {
            XListView listView = (XListView) parent;
            // Positions include the banner header, so subtracting the header count gives the
            // adapter index, e.g. position 1 with one header is item 0.
            int headerCount = listView.getHeaderViewsCount();
            position -= headerCount;
            if (position < 0 || position >= listView.getCount()) {
                Log.v(TAG, "Invalid position:" + position + " headerCount:" + headerCount);
                return;
            }
            Adapter adapter = parent.getAdapter();
            // addHeaderView makes the list wrap its adapter, so the wrapped adapter is unwrapped
            // to read the bean by the corrected index.
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            ImageListBean bean = (ImageListBean) adapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("Id", bean.getIid());
            intent.putExtra("Type", mType);
            intent.putExtra("TypeId", mTypeId);
            intent.putExtra("HeaderTitle", mTitle);
            intent.putExtra("Title", bean.getTitle());
            intent.putExtra("RequestStr", "News");
            intent.setClass(this, WebMessage.class); // 网页
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        getListData();
    }

    /**
     * @param strAdv  广告JSON字符串
     * @param isSave 是否需要保存到缓存
     * @return 是否解析出了新的广告数据
     */
    private boolean preHandleAdvData(String strAdv, boolean isSave) {
        // Parses the string only if it is non-empty, not "[]" and differs from the last accepted
        // string; mStrAdv is updated before parsing, so the same string is skipped next time even
        // if it yields no adverts.
        if (!HelpClass.isEmpty(strAdv) && !strAdv.equals("[]")
                && !HelpClass.isEqual(mStrAdv, strAdv)) {
            mStrAdv = strAdv;

            // Replaced with a fresh list, so handleAdvData picks up only the result of this call.
            mNewAdvBeanList = new ArrayList<AdvertisingBean>();
            List<AdvertisingBean> totalList;
            Type type = new TypeToken<ArrayList<AdvertisingBean>>() {
            }.getType();
            Gson gson = new Gson();
            totalList = gson.fromJson(strAdv, type);
            if (null != totalList && totalList.size() > 0) { // 添加头部广告
                mNewAdvBeanList.addAll(totalList);
                if (isSave) {
                    // Only server data is saved (isSave true), so data read from the cache is not
                    // written back to it.
                    DataCacheManager.getInstance().saveCacheStr(DataCacheManager.ADVERTISING_DATA + mId, strAdv);
                }
                return true;
            } else {
                Log.v(TAG, "Invalid service data! Null!");
            }
        }
        return false;
    }

}
