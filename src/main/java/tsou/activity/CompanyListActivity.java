/*
 * Shows a paged list of companies, with an advertising banner placed above the rows as a list
 * header view. onCreate reads the intent extras, builds the views, then asks the data cache for
 * banner JSON saved earlier. When the cache answers, the main-thread handler shows any cached
 * banner and submits AdvTask to fetch fresh banner data from the server. Each load-more calls
 * getListData, which submits ImageListTask for the next page. Both tasks parse JSON into shared
 * fields (mNewAdvBeanList, mTempDataList) and post a message code, and mHandler applies that data
 * to the views and clears the request flags.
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
import tsou.activity.adapter.ImageCompanyAdapter;
import tsou.bean.AdvertisingBean;
import tsou.bean.CompanyImageBean;
import tsou.constant.ACTIVITY_CONST;
import tsou.constant.CONST;
import tsou.datacache.DataCacheManager;
import tsou.datacache.StringCacheListener;
import tsou.gps.Gps;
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
 * 经典商家列表
 */
public class CompanyListActivity extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener{
    private static final String TAG = "CompanyListActivity";
    private ImageCompanyAdapter mListAdapter;
    private XListView mListView;
    private TextView mTvHeaderTitle;
    private Button mBtnHeaderExtra;
    private View mBtnHeaderBack;
    private BannerGallery mBannerGallery;
    private View mGalleryView;
    private BannerItemAdapter mAdvAdapter;
    /**
     * Holds the last banner JSON that was accepted. preHandleAdvData rejects a string equal to it,
     * and the cache listener only parses cached JSON while this is still empty, so cached data
     * never replaces data already taken.
     */
    private String mStrAdv = "";
    private List<AdvertisingBean> mAdvBeanList = new ArrayList<AdvertisingBean>();
    // Filled on a task thread; handleAdvData moves it into mAdvBeanList on the main thread.
    private List<AdvertisingBean> mNewAdvBeanList;
    private TextView mAdvTitle;
    private PointIndicator mPointIndicator;
    private String mArea;
    private String mTitle;
    private String mId;
    private String mType;
    private String mTypeId;
    /**
     * Holds the page that ImageListTask parsed, kept until MSG_PAGE_DATA_END hands it to the list
     * adapter.
     */
    private List<CompanyImageBean> mTempDataList;
    //是否显示标题栏
    private boolean mHasHeader = true;
    /**
     * Codes posted to mHandler: two for the banner path (cache read done, server data accepted)
     * and three for the list path (page parsed, page empty, request failed).
     */
    private static final int MSG_ADV_END = 4;
    private static final int MSG_CACHE_ADV_END = 5;
    private static final int MSG_PAGE_DATA_END = 1001;//请求数据成功
    private static final int MSG_DATA_END = 1002;//当前分页没数据
    private static final int MSG_GET_DATA_FAIL = 1003;//请求数据失败
    private boolean mIsGettingData = false;
    private boolean mIsGettingAdvData = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run before initView, because initView sets the header title from mTitle
        // and shows or hides the header by mHasHeader.
        initData();
        setContentView(R.layout.not_menu_image_list);
        initView();
        // Runs last and starts the banner chain: first the cache read, then the server request
        // from MSG_CACHE_ADV_END.
        getCacheData();
    }
    
    private void initData(){
        Intent intent = getIntent();
        mHasHeader = intent.getBooleanExtra("HasHeader", true);
        mArea = intent.getStringExtra("Area");
        mTitle = intent.getStringExtra("Title");
        mId = intent.getStringExtra("Id");
        mType = intent.getStringExtra("Type");
        mTypeId = intent.getStringExtra("TypeId");
        // A missing extra becomes an empty string, so the URLs and the cache key built from these
        // values never contain the text "null".
        mArea = mArea == null ? "" : mArea;
        mTitle = mTitle == null ? "" : mTitle;
        mId = mId == null ? "" : mId;
        mType = mType == null ? "" : mType;
        mTypeId = mTypeId == null ? "" : mTypeId;
    }

    private void initView(){
        View header = findViewById(R.id.header);
        if(mHasHeader){
            header.setVisibility(View.VISIBLE);
        }else{
            header.setVisibility(View.GONE);
        }
        mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
        mTvHeaderTitle.setText(mTitle);
        mBtnHeaderBack = findViewById(R.id.header_btn_back);
        mBtnHeaderBack.setVisibility(View.VISIBLE);
        mBtnHeaderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompanyListActivity.this.finish();
            }
        });
        mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
        if(CONST.HAS_HEADER_EXTRA_BTN_GO_TO_HOME_PAGE){
            mBtnHeaderExtra.setVisibility(View.VISIBLE);
        }else{
            mBtnHeaderExtra.setVisibility(View.INVISIBLE);
        }
        mBtnHeaderExtra.setText(getResources().getString(R.string.header_btn_extra));
        mBtnHeaderExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CompanyListActivity.this,
                        MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity
                // in the task, so the home tab comes forward instead of a new copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TabId", MainActivity.TAB_HOME);
                startActivity(intent);
            }
        });
        /////////////////////////广告轮播图////////////////////////////////////////
        mGalleryView = LayoutInflater.from(this).inflate(R.layout.gallery_main, null);
        mGalleryView.setVisibility(View.GONE);
        mBannerGallery = (BannerGallery)mGalleryView.findViewById(R.id.gallery);
        // 设置两个图片之间的距离
        mBannerGallery.setSpacing(0);
        mBannerGallery.setSelection(0);
        mBannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Gallery positions start near Integer.MAX_VALUE/2, so the modulo maps them back
                // to an ad index; for example, position 1073741823 with 3 ads gives index 0.
                int pos = position%mAdvBeanList.size();
                Intent intent = new Intent(CompanyListActivity.this,WeiBoActivity.class);
                intent.putExtra("Title", mAdvBeanList.get(pos).getTitle());
                intent.putExtra("Id", mAdvBeanList.get(pos).getId());
                intent.putExtra("Sign", "Advertisement");
                startActivity(intent);
            }
        });
        mBannerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Skips the modulo while no ads are loaded yet.
                if(mAdvBeanList.size() > 0){
                    int pos = position%mAdvBeanList.size();
                    mAdvTitle.setText(mAdvBeanList.get(pos).getTitle());
                    mPointIndicator.setSelection(pos);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mBannerGallery.setPager(ACTIVITY_CONST.sViewPager);
        mAdvAdapter = new BannerItemAdapter(this);// 为图片视图所在的widget设置内容适配器
        mBannerGallery.setAdapter(mAdvAdapter);// 绑定
        mAdvTitle = (TextView)mGalleryView.findViewById(R.id.advertisement_title);
        mPointIndicator = (PointIndicator)mGalleryView.findViewById(R.id.pointIndicator);
        mListView = (XListView)findViewById(R.id.xListView);
        // Because the banner is a header view, list click positions are shifted by the header
        // count, which onItemClick removes.
        mListView.addHeaderView(mGalleryView);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(false);//不要下拉刷新
        mListView.setXListViewListener(this);
        mListView.setDividerHeight(2);//设置列表项间的分割线高度
        mListView.setOnItemClickListener(this);
        
        mListAdapter = new ImageCompanyAdapter(this, getWindowManager());
        mListView.setAdapter(mListAdapter);
        mListView.startLoad();
    }
    
    /**
     * 获取数据列表
     */
    public void getListData(){
        // Only one page request at a time; the flag is cleared by each Handler result case.
        if(!mIsGettingData){
            int page = mListView.getNextPageIndex();
            if(Utils.isConnect(this)){
                // The flag is set only when a request is really submitted. With no network,
                // stopLoadMore(false) ends the loading state and the flag stays clear, so a later
                // load can try again.
                mIsGettingData = true;
    //            获取经典商家列表
                String url = "Company_List?id="+mId+"&size=12&lat="+Gps.sLatitude+"&lng="+Gps.sLongitude+"&page="+page;
                if(CONST.HAS_AREA){
                    url += "&area="+mArea;
                }
                TaskManager.getInstance().submit(
                        new ImageListTask(Task.TASK_PRIORITY_HIGH,url));
            }else{
                Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
                mListView.stopLoadMore(false);
            }
        }
    }
    
    private void getCacheData(){
        if(!mIsGettingAdvData){
            // Stays set through the cache read and the server request. It is cleared by
            // MSG_ADV_END, or by AdvTask when the server data is not accepted.
            mIsGettingAdvData = true;
            DataCacheManager.getInstance().getCacheString(
                    DataCacheManager.ADVERTISING_DATA+mId,
                    new StringCacheListener(){
                        @Override
                        public void onFinish(String str){
                            // Passing false parses the cached JSON without writing it back to the
                            // cache.
                            if(HelpClass.isEmpty(mStrAdv))
                                preHandleAdvData(str,false);
                            // Sent whether or not the cache held data, so the server request
                            // always follows the cache read.
                            mHandler.sendEmptyMessage(MSG_CACHE_ADV_END);
                        }
                    });
        }
    }
    
    private void getAdvDataFromServer(){
        TaskManager.getInstance().submit(
                new AdvTask(Task.TASK_PRIORITY_HIGH));
    }
    
    /**
     * 处理广告数据json
     * isSave是否保存到缓存
     */
    private boolean preHandleAdvData(String strAdv,boolean isSave){
        boolean result = false;
        if(!HelpClass.isEmpty(strAdv) && !strAdv.equals("[]")
                && !HelpClass.isEqual(mStrAdv, strAdv)){
            mStrAdv = strAdv;
            mNewAdvBeanList = new ArrayList<AdvertisingBean>();
            Type listType = new TypeToken<ArrayList<AdvertisingBean>>(){}.getType();
            Gson gson = new Gson(); 
            List<AdvertisingBean> tempList = gson.fromJson(strAdv, listType);
            if(tempList != null && tempList.size()>0){
                mNewAdvBeanList.addAll(tempList);
                if(isSave){
                    DataCacheManager.getInstance().saveCacheStr(
                            DataCacheManager.ADVERTISING_DATA+mId,strAdv);
                }
                result = true;
            }else{
                Log.v(TAG,"Invalid service data! Null!");
            }
        }
        return result;
    }
    
    /**
     * Moves the pending list into mAdvBeanList and nulls it, so each parsed result is applied
     * once. With nothing pending, it shows the current list again.
     */
    private void handleAdvData(){
        if(mNewAdvBeanList != null){
            mAdvBeanList.clear();
            mAdvBeanList.addAll(mNewAdvBeanList);
            mNewAdvBeanList = null;
        }
        int size = mAdvBeanList.size();
        if(size <= 0){
            mGalleryView.setVisibility(View.GONE);
        }else{
            mGalleryView.setVisibility(View.VISIBLE);
            mAdvAdapter.setData(mAdvBeanList);
            //给状态栏赋值
            mPointIndicator.setCount(size);
            // Selection starts mid-range so the banner can scroll both ways. Modulo gives the real
            // ad: Integer.MAX_VALUE/2 is 1073741823, and with 4 ads the title shown is that of ad
            // 3.
            int index = Integer.MAX_VALUE/2;
            mBannerGallery.setSelection(index);
            mPointIndicator.setSelection(index);
            index = index%size;
            mAdvTitle.setText(mAdvBeanList.get(index).getTitle());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        XListView listView = (XListView)parent;
        int headerCount = listView.getHeaderViewsCount();
        // position counts header views, including the banner. For example, with one header,
        // position 1 maps to item 0.
        int pos = position - headerCount;
        if(pos>=0 && pos<listView.getCount()){
            Adapter adapter = parent.getAdapter();
            // With header views present, ListView wraps the adapter in a HeaderViewListAdapter.
            // The inner adapter is used so that pos indexes the company rows directly.
            if (adapter instanceof HeaderViewListAdapter)adapter =((HeaderViewListAdapter) adapter).getWrappedAdapter();
            CompanyImageBean bean = (CompanyImageBean) adapter.getItem(pos);
            Intent intent = new Intent();
            intent.putExtra("Id", bean.getId());
            intent.putExtra("Type", mType);
            intent.putExtra("TypeId", mTypeId);
            intent.putExtra("HeaderTitle", mTitle);
            intent.putExtra("Title", bean.getTitle());
            intent.putExtra("Latitude", bean.getMaplat());
            intent.putExtra("Longitude", bean.getMaplng());
            intent.putExtra("RequestStr", "Company");
            intent.setClass(this, WebMessage.class);
            startActivity(intent);
        }else{
            Log.v(TAG, "Invalid position:"+pos+" headerCount:"+headerCount);
        }
    }

    @Override
    public void onRefresh() {
        // list刷新 
    	mListAdapter.clearData();
    	getListData();
    }
    @Override
    public void onLoadMore() {
        // list加载更多
    	getListData();
    }
    
    /**
     * 主线程Handler 负责在主线程更新UI等操作
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ADV_END:{
                    handleAdvData();
                    mIsGettingAdvData = false;
                    break;
                }case MSG_CACHE_ADV_END:{
                    handleAdvData();
                    getAdvDataFromServer();
                    break;
                }case MSG_PAGE_DATA_END:{
                    mListAdapter.addData(mTempDataList);
                    mListView.stopRefresh();
                    mListView.stopLoadMore(true);
                    mIsGettingData = false;
                    break;
                }case MSG_DATA_END:{
                    mListView.stopRefresh();
                    // An empty page ends load-more for the list instead of only stopping the
                    // current load.
                    mListView.finishLoadMore();
                    Toast.makeText(CompanyListActivity.this, R.string.not_data, Toast.LENGTH_SHORT).show();
                    mIsGettingData = false;
                    break;
                }case MSG_GET_DATA_FAIL:{
                    Toast.makeText(CompanyListActivity.this, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT).show();
                    mListView.stopRefresh();
                    mListView.stopLoadMore(false);
                    mIsGettingData = false;
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    /**
     * 请求广告数据
     */
    class AdvTask extends Task{
        public AdvTask(int priority) {
            super(priority);
        }

        @Override
        protected void doTask() {
            try {
                String strAdv = Protocol.getInstance(
                        CompanyListActivity.this).getJsonData("Adv_chidList?id="+mId);
                if(preHandleAdvData(strAdv,true)){
                    mHandler.sendEmptyMessage(MSG_ADV_END);
                }else{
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
     * 列表Task
     * 请求数据 
     *
     */
    class ImageListTask extends Task{
        String mUrl;
        
        public ImageListTask(int priority,String url) {
            super(priority);
            mUrl = url;
        }

        @Override
        protected void doTask(){
            try {
                String newsListString = Protocol.getInstance(CompanyListActivity.this).getJsonData(mUrl);
                // A null body counts as a failed request, while an empty string or "[]" means
                // there are no more pages.
                if(newsListString == null){
                    mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                }else if(newsListString.isEmpty() || newsListString.equals("[]")){
                    mHandler.sendEmptyMessage(MSG_DATA_END);
                }else{
                    Type listType = new TypeToken<ArrayList<CompanyImageBean>>(){}.getType();
                    Gson gson = new Gson(); 
                    if(mTempDataList != null){
                        mTempDataList.clear();
                    }
                    mTempDataList = gson.fromJson(newsListString, listType);
                    mHandler.sendEmptyMessage(MSG_PAGE_DATA_END);
                }
            }catch(HttpHostConnectException e){
                // A failed connection is a failed load: the handler stops the list and clears the
                // flag, so the next load attempt can run.
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                e.printStackTrace();
            }catch (ConnectTimeoutException e) {
                mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                e.printStackTrace();
            }
        }
    }

}
