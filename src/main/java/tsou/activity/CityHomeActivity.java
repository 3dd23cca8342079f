/*
 * Shows a city's home screen: a paged grid of channels built from the shared sChannelBeanList and
 * a looping banner of adverts for the area passed in the intent. Adverts come first from the data
 * cache and then from the server. The cache callback stages the cached list if nothing is shown
 * yet and posts MSG_CACHE_ADV_END; that handler case shows the list and only then submits AdvTask.
 * AdvTask fetches the area's advert JSON, and when it differs from the last accepted string and
 * parses to a non-empty list, it saves it to the cache and posts MSG_ADV_END. Parsed lists are
 * staged in mNewAdvBeanList and copied into mAdvBeanList by handleAdvData.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.activity.adapter.BannerItemAdapter;
import tsou.activity.adapter.ChannelGridAdapter;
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

import beldalia.android.tsou.activity.R;

public class CityHomeActivity extends Activity {
	private ViewPager mPager;
	/**
	 * Holds one inflated grid page per group of up to six channels. The pages are built once in
	 * initChannelPager and handed out by index in TabPagerAdapter.
	 */
	ArrayList<View> mPageList = new ArrayList<View>();
	
	/**
	 * MSG_CACHE_ADV_END follows the cache lookup. MSG_ADV_END follows server data that was
	 * accepted as new.
	 */
	private static final int MSG_ADV_END = 4;
	private static final int MSG_CACHE_ADV_END = 5;
	
	private BannerGallery mBannerGallery = null;
	private BannerItemAdapter mAdvAdapter = null;
	private TextView mAdvTitle = null;
	private PointIndicator mPointIndicator = null;
	
	/**
	 * Static and shared across instances. This screen only reads it, and its contents at onCreate
	 * decide how many grid pages exist.
	 */
	public static List<ChannelBean> sChannelBeanList = new ArrayList<ChannelBean>();
	private static final int GRID_COUNT_ROWS = 2;
	private static final int GRID_COUNT_COLUMNS = 3;
	
	private static final String TAG = "CityHomeActivity";
	
	/**
	 * The last advert JSON accepted by preHandleAdvData. An empty value means nothing has been
	 * accepted yet, and a reply equal to it is skipped.
	 */
	private String mStrAdv = "";
	
	/**
	 * The list that the banner, the title and the indicator read from. Only handleAdvData changes
	 * it.
	 */
	private List<AdvertisingBean> mAdvBeanList = new ArrayList<AdvertisingBean>();
	private List<AdvertisingBean> mNewAdvBeanList; // parsed on a worker; handleAdvData copies it in
	
	private String mArea = "";

	private String mTitle = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		setContentView(R.layout.activity_city_home);
		initView();
		getData();
	}
	
	private void initData(){
		Intent intent = getIntent();
		// Area is appended to both the cache key and the server request path. If the extra is
		// missing, string concatenation puts "null" into both.
		mArea = intent.getStringExtra("Area");
		mTitle = intent.getStringExtra("Title");
	}
	
	private void initView(){
		View header = findViewById(R.id.header);
		View btnBack = header.findViewById(R.id.header_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvHeaderTitle = (TextView) header.findViewById(R.id.header_title);
		tvHeaderTitle.setText(mTitle);
		
		View btnHeaderExtra = header.findViewById(R.id.header_btn_extra);
		btnHeaderExtra.setVisibility(View.INVISIBLE);
		
		initChannelPager();
		
		mBannerGallery = (BannerGallery) findViewById(R.id.gallery);
		mBannerGallery.setSpacing(0);
		mBannerGallery.setSelection(0);
		
		mBannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The gallery's positions run far past the list size so that it can scroll
				// endlessly. The remainder maps a position back to an advert: position 1073741821
				// with 4 adverts is advert 1.
				int pos = position % mAdvBeanList.size();
				
				Intent intent = new Intent(CityHomeActivity.this, WeiBoActivity.class);
				intent.putExtra("Title", mAdvBeanList.get(pos).getTitle());
				intent.putExtra("Id", mAdvBeanList.get(pos).getId());
				intent.putExtra("Sign", "Advertisement");
				startActivity(intent);
			}
		});
		
		mBannerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The size check keeps the modulo from dividing by zero before any advert has
				// loaded.
				if(mAdvBeanList.size()>0){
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
		
		mAdvTitle = (TextView) findViewById(R.id.advertisement_title);
		
		mPointIndicator = (PointIndicator) findViewById(R.id.pointIndicator);
	}
	
	private void initChannelPager(){
		mPager= (ViewPager)findViewById(R.id.viewPager);
      		
		// Six channels per page, from the 2 by 3 grid.
		int onePageCount = GRID_COUNT_ROWS * GRID_COUNT_COLUMNS;
		int totalCount = sChannelBeanList.size();

		// Each pass takes the next slice of up to six channels. With 14 channels the pages cover 0
		// to 6, 6 to 12 and 12 to 14, and an empty list gives no pages at all.
		for(int index = 0; index < totalCount; index += onePageCount){
			View pageView = LayoutInflater.from(this).inflate(R.layout.grid_channel, null);
			
			GridView channelGrid = (GridView) pageView.findViewById(R.id.channelGrid);
			channelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					ChannelBean channelBean = (ChannelBean) parent.getAdapter().getItem(position);
					Skip.skipActivity(CityHomeActivity.this, channelBean);
				}
			});
			
			ChannelGridAdapter channelGridAdapter = new ChannelGridAdapter(this);
			int min = totalCount - index;
			if(min > onePageCount){
				min = onePageCount;
			}
			// The adapter gets the whole list plus a start and an end index, with the end
			// exclusive as in the 14-channel example.
			channelGridAdapter.setData(sChannelBeanList, index, index + min);
			channelGrid.setAdapter(channelGridAdapter);
					
			mPageList.add(pageView);
		}
				
				
		mPager.setAdapter(new TabPagerAdapter());
 	}
	
	private void getData(){
		// Only the cache is read here. The server request starts from the handler after the cached
		// result has been shown.
		getCacheData();
	}
	
	private void getAdvDataFromServer(){
		TaskManager.getInstance().submit(new AdvTask(Task.TASK_PRIORITY_HIGH));
	}
	
	private void getCacheData(){
		DataCacheManager.getInstance().getCacheString(DataCacheManager.ADVERTISING_DATA + mArea, new StringCacheListener() {
			@Override
			public void onFinish(String string) {
				if(HelpClass.isEmpty(mStrAdv)){
					//当当前界面没有数据时，才使用缓存数据
					preHandleAdvData(string, false);
				}
				
				// This message is sent even when the cache gave nothing usable, so the server
				// request always starts.
				mHandler.sendEmptyMessage(MSG_CACHE_ADV_END);
			}
		});
	}
	
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_ADV_END:
				handleAdvData();
				break;
			case MSG_CACHE_ADV_END:
				handleAdvData();
				// handleAdvData runs before the request is submitted, so cached adverts appear
				// without waiting for the network.
				getAdvDataFromServer();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	private boolean preHandleAdvData(String jsonString, boolean isSave){
		// Accepts only a string that is not empty, is not "[]" and differs from mStrAdv. mStrAdv
		// is updated before parsing, so the same string is not parsed again even if it yielded no
		// adverts.
		if( !HelpClass.isEmpty(jsonString) 
				&& !jsonString.equals("[]") 
				&& !HelpClass.isEqual(mStrAdv, jsonString) ){
			
			mStrAdv = jsonString;
			mNewAdvBeanList = new ArrayList<AdvertisingBean>();
			Type listType = new TypeToken<ArrayList<AdvertisingBean>>(){}.getType();
			Gson gson = new Gson();
			List<AdvertisingBean> advBeanList = Utils.fromJsonOrNull(gson, jsonString, listType);
					
			if(advBeanList != null && advBeanList.size() > 0){
				mNewAdvBeanList.addAll(advBeanList);
				// Only server data is saved, because AdvTask passes true and the cache path passes
				// false. Saving happens only after the string parsed to at least one advert.
				if(isSave)
					DataCacheManager.getInstance().saveCacheStr(DataCacheManager.ADVERTISING_DATA + mArea, jsonString);
				return true;
			}else{
				Log.v(TAG, "Invalid service data! Null!");
			}
		}
		
		return false;
	}
	
	private void handleAdvData(){
		// A null staged list means nothing new was accepted, and the current adverts are shown
		// again.
		if(mNewAdvBeanList != null){
			mAdvBeanList.clear();
			mAdvBeanList.addAll(mNewAdvBeanList);
			mNewAdvBeanList = null;
		}
		int count = mAdvBeanList.size();
		if(count <= 0){
			Log.v(TAG, "getted service data error!");
		}else{
			mAdvAdapter.setData(mAdvBeanList);
			mPointIndicator.setCount(count);
			// Starts the gallery near the middle of the int range, at a multiple of count, so it
			// can scroll far in both directions and still begin on advert 0. With 4 adverts,
			// 1073741823 minus 3 gives 1073741820, and 1073741820 % 4 is 0.
			int temp = (Integer.MAX_VALUE >> 1);
			int position = temp - temp % count;
			mBannerGallery.setSelection(position);
			mPointIndicator.setSelection(position);
			position = position % count;
			mAdvTitle.setText(mAdvBeanList.get(position).getTitle());
		}
	}
	
	/**
	 * Runs on a TaskManager worker. Connection errors are only logged, so the cached or current
	 * adverts stay on screen.
	 */
	class AdvTask extends Task{
		public AdvTask(int priority) {
			super(priority);
		}
		
		@Override
		protected void doTask() {
			try {
				String advString = Protocol.getInstance(CityHomeActivity.this)
										.getJsonData("Adv_List?cid=" + CONST.CID + "&area=" + mArea);
				// MSG_ADV_END is sent only when preHandleAdvData accepted a new, non-empty list,
				// so an unchanged reply causes no redraw.
				if(preHandleAdvData(advString, true))
					mHandler.sendEmptyMessage(MSG_ADV_END);
				
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Serves the prebuilt pages in mPageList. Each page view is added to the pager when it is
	 * instantiated and removed when it is destroyed, and a view is matched to its key by identity.
	 * No saved state is kept.
	 */
	class TabPagerAdapter extends PagerAdapter         {     
		
	    @Override
	    public void destroyItem(View collection, int arg1, Object arg2) {
	        ((ViewPager) collection).removeView(mPageList.get(arg1));    
	    }
	
	    @Override
	    public void finishUpdate(View arg0) {    
	    	
	    }
        @Override     
        public int getCount() {     
            return mPageList.size();     
        }     
        @Override    
        public Object instantiateItem(View arg0, int arg1)       
        {    
        	View view = mPageList.get(arg1);
        	((ViewPager)arg0).addView(view);    
            return view;      
        }    
        @Override    
    	public boolean isViewFromObject(View view, Object object) {     
            return view == object;      
        }    
        @Override    
        public void restoreState(Parcelable arg0, ClassLoader arg1) {    
            
        }    
        @Override    
        public Parcelable saveState() {      
            return null;      
        }    
        @Override    
        public void startUpdate(View arg0) {     
        }   
  }    
}
