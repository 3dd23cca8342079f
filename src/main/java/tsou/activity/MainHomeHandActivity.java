/*
 * Shows channels as swipeable ViewPager pages, each page being the window of an activity started
 * through a LocalActivityManager, with a Gallery of titles above kept on the same position, plus a
 * weather line. onCreate records the screen density, initialises DataCacheManager and creates the
 * activity manager before getData reads the cached channel JSON. Once that is handled on the UI
 * thread through mHandler, getData asks the server for a fresh copy. preHandleChannelData parses
 * either copy into mChannelBeanList and skips repeats, and handleChannelData rebuilds pages and
 * titles. Embedded activities follow this activity's resume, pause and destroy, and weather is
 * fetched once per instance.
 */
package tsou.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.androidpn.client.ServiceManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.activity.adapter.TabGalleryAdapter;
import tsou.bean.ChannelBean;
import tsou.constant.CONST;
import tsou.datacache.DataCacheManager;
import tsou.datacache.StringCacheListener;
import tsou.gps.Gps;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.DensityUtil;
import tsou.utils.HelpClass;
import tsou.utils.Utils;
import tsou.weather.WeatherBean;
import tsou.weather.WeatherUtil;

import beldalia.android.tsou.activity.R;

@SuppressWarnings("deprecation")
public class MainHomeHandActivity extends Activity {

	private static final String TAG = "MainHomeHandActivity";
	/**
	 * Last accepted channel JSON. A repeat of it is ignored, and once it is set the cache callback
	 * no longer parses.
	 */
	private String mStrChannel = "";
	/**
	 * Per-instance list that is cleared and refilled on each accepted JSON string; page i and
	 * gallery title i both come from entry i.
	 */
	private List<ChannelBean> mChannelBeanList = new ArrayList<ChannelBean>();
	
	private static final int MSG_CHANNEL_END = 2;
	private static final int MSG_CACHE_CHANNEL_END = 3;
	
	private Gallery mGalleryTab;
	private ViewPager mViewPager;
	/**
	 * Decor views of the embedded activities, in channel order; myPagerView serves its pages
	 * straight from this list.
	 */
	private ArrayList<View> mViewPagerList = new ArrayList<View>();
	/**
	 * Hosts the per-channel activities, which must get the same lifecycle calls as this activity;
	 * hence the dispatch calls in onResume, onPause and onDestroy.
	 */
	private LocalActivityManager mActivityManager;
	private TabGalleryAdapter mTabGalleryAdapter;
	private ImageView mIvWeather;
	private TextView mTvWeather;
	private boolean mIsGettedWeather = false;
	private boolean mIsGettingWeather = false;
	/**
	 * Start page index from the Position extra, applied to both the gallery and the pager.
	 */
	private int mInitPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first so a tsou.gps broadcast during setup still triggers weather loading.
		registerBroadcastReceiver();
		initData();
		
		setContentView(R.layout.activity_home_hand); // 主布局
		
		//取屏幕参数
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Saved into DensityUtil's static densityDpi field before any page is built.
		DensityUtil.densityDpi = metric.densityDpi;
		//数据缓存模块初始化
		DataCacheManager.init(MainHomeHandActivity.this);
		
		// DataCacheManager.init runs just before this, ahead of getData, because getCacheData goes
		// through getInstance. The true flag selects single mode, in which only one embedded
		// activity is kept resumed.
		mActivityManager = new LocalActivityManager(this, true);
		// Passes on the saved state so the embedded activities can restore theirs.
		mActivityManager.dispatchCreate(savedInstanceState);
		initView();
		// Comes last because its callbacks use the activity manager, the pager and the gallery
		// adapter set up above.
		getData();
	}
	
	/**
	 * 获取初始化数据
	 * */
	private void initData(){
		mInitPosition = getIntent().getIntExtra("Position", 0);		
	}
	
	/**
	 * 页面初始化
	 * */
	private void initView(){
		mIvWeather = (ImageView)findViewById(R.id.IV_weather);
		mTvWeather = (TextView)findViewById(R.id.TV_weather);
		
		//Tab设置
		mGalleryTab = (Gallery) findViewById(R.id.galleryTitle);
		mGalleryTab.setSelection(mInitPosition);
		// Selecting a title moves the pager; onPageSelected in initPager moves the gallery the
		// other way.
		mGalleryTab.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				mViewPager.setCurrentItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mTabGalleryAdapter = new TabGalleryAdapter();
		mGalleryTab.setAdapter(mTabGalleryAdapter);
		
		//主页面设置
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
	}
	
	/**
	 * 设置分页内容
	 * */
	private void initPager(){
		// Rebuilt from scratch on each call, because channel data can arrive twice: first from the
		// cache, then from the server.
		mViewPagerList.clear();
		for(int i = 0; i < mChannelBeanList.size(); i ++){
			ChannelBean data = mChannelBeanList.get(i);
			Intent intent = Skip.getSkipIntent(MainHomeHandActivity.this, data);
			// Each channel activity is started under the id Activity plus its index, for example
			// Activity0 for the first channel, and only its decor view is kept as the page.
			View v = mActivityManager.startActivity("Activity" + i, intent).getDecorView();
			mViewPagerList.add(v);
		}
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the title gallery in step by selecting the title at the page position.
				mGalleryTab.setSelection(position);//选中标签栏中对应的标签。
			}
			
		});//注册一个回调接口，当切换新的页卡时就会被调用。

		// A new adapter is set each time so the pager reads the refreshed list size.
		mViewPager.setAdapter(new myPagerView());
		// ViewPager clamps the index, so a Position of 5 with three channels opens the last page.
		mViewPager.setCurrentItem(mInitPosition);
	}
	
	/**
	 * 获取数据
	 * */
	private void getData() {
		//加载缓存数据
		getCacheData();
		
		// 检测网络
		if(Utils.isConnect(this)){
			// The push service, the IMEI report and weather start only with a connection; the
			// cached channels were already requested above either way.
			if (CONST.HAS_NOTIFICATION) {
				// 启动移动PUSH
				ServiceManager serviceManager = new ServiceManager(this);
				serviceManager.setNotificationIcon(R.drawable.notification);
				serviceManager.startService();
			}
			//IME统计
			TaskManager.getInstance().submit(new ImeITask(Task.TASK_PRIORITY_NORMAL));
			// onResume calls this again right after onCreate; a request already running makes that
			// call return early.
			loadWeatherInfo();
		}else{
			Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT)
			.show();
		}
	}
	
	/**
	 *  从服务器获得Channel_List，即menu menu
	 * */
	private void getChannelDataFromServer(){
		// The task posts MSG_CHANNEL_END only when the server reply parses and differs from the
		// JSON already shown.
		TaskManager.getInstance().submit(new ChannelTask(Task.TASK_PRIORITY_HIGH));
	}
	
	/**
	 * Created on the UI thread, so page and title rebuilding runs there whichever path sent the
	 * message.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANNEL_END:
				handleChannelData();
				break;
			// Runs even when the cache was empty, so the server request is still made.
			case MSG_CACHE_CHANNEL_END:
				//先处理缓存
				handleChannelData();
				getChannelDataFromServer();//再从服务器获取channel数据
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 加载侧边菜单栏数据缓存
	 * */
	private void getCacheData() {
		// Always posts MSG_CACHE_CHANNEL_END, even for an empty cache, since that message starts
		// the server request.
		DataCacheManager.getInstance().getCacheString(DataCacheManager.CHANNEL_DATA,new StringCacheListener() {
			@Override
			public void onFinish(String string) {
				//从服务器获取后，不再加载缓存数据
				if(HelpClass.isEmpty(mStrChannel)){
					
					preHandleChannelData(string, false);
					
				}
				mHandler.sendEmptyMessage(MSG_CACHE_CHANNEL_END);
			}
		});
	}
	
	/**
	 * channel列表数据预处理
	 * */
	private boolean preHandleChannelData(String strChannel, boolean isSave){
		boolean isPreDataSuccess = false;
		// Skips an empty string, the empty JSON array and a copy of the last accepted string. A
		// server reply equal to the cached JSON thus returns false, with no cache write and no
		// rebuild.
		if(!HelpClass.isEmpty(strChannel) && !strChannel.equals("[]") && !HelpClass.isEqual(mStrChannel, strChannel)){
			// Recorded and cleared before parsing, so an unparseable string leaves the list empty
			// and is itself skipped if it arrives again.
			mStrChannel = strChannel;
			mChannelBeanList.clear();
			Type listType = new TypeToken<ArrayList<ChannelBean>>() {
			}.getType();
			Gson gson = new Gson();
			// A null result is logged and counted as failure.
			List<ChannelBean> totalList = Utils.fromJsonOrNull(gson, strChannel, listType);
			if (totalList == null) {
				Log.v(TAG, "Invalid service data! Null!");
			} else {
				mChannelBeanList.addAll(totalList);
				// Only the server path passes isSave as true, so cached data is never written back
				// unchanged.
				if (isSave) {
					DataCacheManager.getInstance().saveCacheStr(DataCacheManager.CHANNEL_DATA, strChannel);
				}
				isPreDataSuccess = true;
			}
		}
		return isPreDataSuccess;
	}
	
	/**
	 * 处理侧边菜单栏数据
	 * */
	private void handleChannelData(){
		// An empty list leaves the current pages and titles in place.
		if (mChannelBeanList.size() <= 0) {
			Log.v(TAG, "getted service data error!");
		} else {
			initPager();
			// Titles get the same list right after the pages, so gallery position i matches page
			// i.
			mTabGalleryAdapter.setData(mChannelBeanList);
		}
	}
	
	/**
	 * Fetches Channel_List for CONST.CID; connection and timeout failures are only printed,
	 * leaving the cached pages shown.
	 */
	class ChannelTask extends Task{
		public ChannelTask(int nPriority) {
			super(nPriority);
		}

		@Override
		protected void doTask() {
			try {
				//从服务器获取channel列表数据
				 String channelJson = Protocol.getInstance(MainHomeHandActivity.this).getJsonData("Channel_List?cid="+CONST.CID);
				if(preHandleChannelData(channelJson, true)){
					mHandler.sendEmptyMessage(MSG_CHANNEL_END);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Sends the device IMEI, the app name and CID to the server; the reply is ignored and network
	 * failures are only printed.
	 */
	class ImeITask extends Task{
		public ImeITask(int nPriority) {
			super(nPriority);
		}

		@Override
		protected void doTask() {
			try {
				Protocol.getInstance(MainHomeHandActivity.this)
						.getJsonIMEI(
								"http://appserver.example/IMEI/saveImei?imei="
										+ Utils.getIMEI(MainHomeHandActivity.this)
										+ "&soft="
										+ getString(R.string.app_name)
										+ "&id=" + CONST.CID);
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Pages are the prebuilt views in mViewPagerList. Each view is its own key, which is why
	 * isViewFromObject compares by identity.
	 */
	class myPagerView extends PagerAdapter {
 
		@Override
		public int getCount() {
			return mViewPagerList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView(mViewPagerList.get(position));
		}

		/**
		 * Adds the stored view for that position to the pager and returns the same view as the key
		 * for destroyItem and isViewFromObject.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(mViewPagerList.get(position));
			return mViewPagerList.get(position);
		}
	}
	
	/**
	 * 加载天气信息
	 */
	private void loadWeatherInfo() {
		// Checked first, so with no network every call shows a toast, even after weather was
		// shown.
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
			return ;
		}
	   	if (mIsGettedWeather) {
			return;
		}
		if (mIsGettingWeather) {
			return;
		}
		
		// Carries the city and context into the background step, and the result code and bean back
		// to the UI thread.
		class TempData{
			private int mResultCode = 0;//0失败,1成功
			private String mCity;
			private WeatherBean mBean;
			private Context mContext;
		}
		TempData param = new TempData();
		//获取城市
		param.mCity = Gps.sCity;
		if(CONST.IS_FIXED_WEATHER_CITY){
			param.mCity = getResources().getString(R.string.weather_city);			
		}
		// Returning here leaves the in-flight flag unset, so a later tsou.gps broadcast or
		// onResume tries again once a city is known.
		if (HelpClass.isEmpty(param.mCity)) {
			Log.v(TAG, "weather city is empty!");
			return;
		}
		param.mContext = this;

		// Cleared in onPostExecute whatever the outcome, so a failed fetch can be retried.
		mIsGettingWeather = true;
		AsyncTask<TempData, Void, TempData> task = new AsyncTask<TempData, Void, TempData>() {
			/**
			 * This method will run in non-UI thread
			 */
			@Override
			protected TempData doInBackground(TempData... params) {
				TempData result = params[0];
				WeatherBean weatherBean = WeatherUtil.getWeatherJson(result.mCity, result.mContext);
				if(weatherBean == null){
					result.mResultCode = 0;
				}else{
					result.mResultCode = 1;
					result.mBean = weatherBean;
				}
				return result;
			}

			/**
			 * This method run in UI thread.
			 */
			@Override
			protected void onPostExecute(TempData result) {
				if(result.mResultCode == 1){
					WeatherBean bean = result.mBean;
					// Success needs a non-empty temp1; otherwise the done flag stays unset and the
					// next call fetches again.
					if(!HelpClass.isEmpty(bean.getTemp1())){
						mIvWeather.setBackgroundDrawable(WeatherUtil.getWeatherImg(
								bean.getWeather(), MainHomeHandActivity.this));
						String city = result.mCity;
						// With a fixed city, the request uses weather_city while the display uses
						// weather_show_city.
						if(CONST.IS_FIXED_WEATHER_CITY){
						   city = getResources().getString(R.string.weather_show_city);			
						}
						mTvWeather.setText(bean.getTemp1() + "\n" + city);
						mIsGettedWeather = true;
					}
				}else{
					Log.v(TAG, "Get Weather Fail");
				}
				mIsGettingWeather = false;
			}
		};
		task.execute(param);
	}
	
	/**
	 * 定位完成后加载天气信息
	 * */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("tsou.gps")) {
					loadWeatherInfo();
			}
		}
	};

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		unregisterReceiver(mBroadcastReceiver);
		// Destroys the embedded activities; isFinishing tells them whether this is a final finish.
		mActivityManager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the embedded activities along with this one.
		mActivityManager.dispatchResume();
		loadWeatherInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the embedded activities, passing isFinishing so they know whether they are being
		// finished.
		mActivityManager.dispatchPause(isFinishing());
	}
	
	
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tsou.gps");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

}
