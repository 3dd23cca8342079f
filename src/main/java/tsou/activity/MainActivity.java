/*
 * Hosts a four-tab screen: the first three tabs are built from a channel list, the fourth opens
 * MainMoreActivity, and a weather line sits above them. onCreate registers for the tsou.gps
 * broadcast, reads the start tab, starts GPS and then calls getData. getData reads the cached
 * channel JSON; once that is handled on the UI thread through mHandler, it asks the server for a
 * fresh copy. Both copies pass through preHandleChannelData, which fills the shared static list
 * and skips repeats, and handleChannelData rebuilds the tabs from that list. Weather is fetched
 * once per instance, guarded by two flags, and retried from onResume and the broadcast.
 */
package tsou.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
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

import tsou.activity.adapter.ImageAdapter;
import tsou.bean.ChannelBean;
import tsou.constant.CONST;
import tsou.datacache.DataCacheManager;
import tsou.datacache.StringCacheListener;
import tsou.gps.Gps;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.HelpClass;
import tsou.utils.Utils;
import tsou.weather.WeatherBean;
import tsou.weather.WeatherUtil;

import beldalia.android.tsou.activity.R;

public class MainActivity extends TabActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Tab index selected after the tabs are built; it comes from the TabId extra and defaults to
	 * TAB_HOME, the first channel tab.
	 */
	private int mInitTabId = 0;
	/**
	 * Last channel JSON accepted by preHandleChannelData. An identical string is ignored, and once
	 * this is non-empty the cache callback skips parsing.
	 */
	private String mStrChannel = "";
	/**
	 * Static and public, so it outlives this instance and can be read from other classes;
	 * preHandleChannelData clears and refills it each time a new JSON string is accepted.
	 */
	public static List<ChannelBean> sChannelBeanList = new ArrayList<ChannelBean>();
	
	/**
	 * Sent after fresh server data has been parsed. MSG_CACHE_CHANNEL_END is sent after the cache
	 * read, and it also triggers the server request.
	 */
	private static final int MSG_CHANNEL_END = 2;
	private static final int MSG_CACHE_CHANNEL_END = 3;

	public static final int TAB_HOME = 0;//首页
	public static final int CHANNEL_TAB_COUNT_IN_MAIN = 3;//主Tab的栏目数,某些情况只有显示三个栏目
	/**
	 * Also the index of the fourth indicator view, which initTab uses for the more tab rather than
	 * for a channel.
	 */
	public static final int TAB_PERSONAL = 3;//个人中心

	private ImageView mIvWeather;
	private TextView mTvWeather;
	/**
	 * Set only once weather text has been shown; after that loadWeatherInfo returns at once.
	 */
	private boolean mIsGettedWeather = false;
	/**
	 * True while the weather AsyncTask runs, so overlapping calls from onResume and the broadcast
	 * don't start a second request.
	 */
	private boolean mIsGettingWeather = false;
	private View[] mTabs;
	public static TabHost sTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before anything else so a tsou.gps broadcast that arrives during setup still
		// reaches loadWeatherInfo; onDestroy unregisters it.
		registerBroadcastReceiver();
		initData();
		new Gps(MainActivity.this).LocationGPS();

		setContentView(R.layout.activity_main); //加载主布局
		initView();
		// Must follow initView, because the cache and server callbacks end in initTab, which uses
		// sTabHost and mTabs.
		getData();
	}
	
	/**
	 * 获取初始化数据
	 * */
	private void initData(){
		mInitTabId = getIntent().getIntExtra("TabId", TAB_HOME);		
	}

	/**
	 * 页面初始化
	 * */
	private void initView() {
		sTabHost = getTabHost();
		// Four indicator views: three channel tabs plus the more tab at index TAB_PERSONAL.
		mTabs = new View[4];
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i] = LayoutInflater.from(this).inflate(R.layout.main_tab,
					null);
		}
		sTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}

		});
		mIvWeather = (ImageView) findViewById(R.id.IV_weather);
		mTvWeather = (TextView) findViewById(R.id.TV_weather);
	}

	private void initTab() {
		// Needs at least three channels. With five channels only the first three become tabs; with
		// two, the existing tabs are left untouched and an error is logged.
		if(sChannelBeanList.size() >= CHANNEL_TAB_COUNT_IN_MAIN){
			// Tabs are cleared first because this runs again whenever new channel data arrives,
			// and the same indicator views are reused.
			sTabHost.clearAllTabs();
			for (int i = 0; i < CHANNEL_TAB_COUNT_IN_MAIN; i++) {
				ChannelBean data = sChannelBeanList.get(i);
				// Skip builds the target intent from the channel bean, and each tab's activity is
				// given HasHeader set to false.
				Intent intent = Skip.getSkipIntent(MainActivity.this, data);
				intent.putExtra("HasHeader", false);
				sTabHost.addTab(sTabHost
						.newTabSpec("Tab" + i)
						.setIndicator(mTabs[i])
						.setContent(
								intent));
				// The channel logo is loaded into the indicator's image view.
				ImageAdapter imageAdapter = new ImageAdapter(MainActivity.this, mTabs[i].findViewById(R.id.imageViewTab), ImageAdapter.TYPE_SRC);
				imageAdapter.loadImage(data.getLogo());
			}
			
			ImageView iv = (ImageView) mTabs[TAB_PERSONAL].findViewById(R.id.imageViewTab);
			iv.setImageResource(R.drawable.main_tab_more);
			//更多
			Intent intent = new Intent(MainActivity.this, MainMoreActivity.class);
			intent.putExtra("HasHeader", false);
			sTabHost.addTab(sTabHost
					.newTabSpec("Tab" + CHANNEL_TAB_COUNT_IN_MAIN)
					.setIndicator(mTabs[TAB_PERSONAL])
					.setContent(
							intent));
			
			// Applied after all four tabs exist; with the default TabId of 0 the first channel tab
			// opens.
			sTabHost.setCurrentTab(mInitTabId);
		}else{
			Log.v(TAG, "server data error!");
		}
	}

	/**
	 * 获取数据
	 * */
	private void getData() {
		//加载缓存数据
		getCacheData();
		
		// 检测网络
		if(Utils.isConnect(this)){
			// The push service, the IMEI report and the weather request start only when a
			// connection is found. Otherwise a toast is shown, but the cached channel data has
			// already been requested above.
			if (CONST.HAS_NOTIFICATION) {
				// 启动移动PUSH
				ServiceManager serviceManager = new ServiceManager(this);
				serviceManager.setNotificationIcon(R.drawable.notification);
				serviceManager.startService();
			}
			//IME统计
			TaskManager.getInstance().submit(new ImeITask(Task.TASK_PRIORITY_NORMAL));
			// onResume calls this again right after onCreate; if a request is already running,
			// that second call returns on the in-flight flag.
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
		// Submitted at high priority. The task parses and caches the reply, and it posts
		// MSG_CHANNEL_END only when the reply differs from the data already shown.
		TaskManager.getInstance().submit(new ChannelTask(Task.TASK_PRIORITY_HIGH));
	}

	/**
	 * Created on the UI thread, so handleChannelData runs there even when the message is sent from
	 * the cache callback or from ChannelTask.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANNEL_END:
				handleChannelData();
				break;
			// Cache path: it shows whatever the cache produced (an empty list only logs), then
			// requests fresh data. The server request is therefore made only after the cache read
			// finishes.
			case MSG_CACHE_CHANNEL_END:
				handleChannelData();
				getChannelDataFromServer();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 加载侧边菜单栏数据缓存
	 * */
	private void getCacheData() {
		// The callback always posts MSG_CACHE_CHANNEL_END, even for an empty cache, because that
		// message is what starts the server request.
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
		// Rejects an empty string, the empty JSON array and a string equal to the last accepted
		// one. For example, a server reply identical to the cached JSON returns false, so there is
		// no second MSG_CHANNEL_END and no cache write.
		if(!HelpClass.isEmpty(strChannel) && !strChannel.equals("[]") && !HelpClass.isEqual(mStrChannel, strChannel)){
			// The string is recorded and the list cleared before parsing. A reply that fails to
			// parse therefore leaves the list empty, and the same string is skipped next time.
			mStrChannel = strChannel;
			sChannelBeanList.clear();
			Type listType = new TypeToken<ArrayList<ChannelBean>>() {
			}.getType();
			Gson gson = new Gson();
			// A null result is logged and reported as failure.
			List<ChannelBean> totalList = Utils.fromJsonOrNull(gson, strChannel, listType);
			if (totalList == null) {
				Log.v(TAG, "Invalid service data! Null!");
			} else {				
				sChannelBeanList.addAll(totalList);
				// Only server data is written back to the cache; the cache path passes isSave as
				// false.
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
		if (sChannelBeanList.size()<= 0) {
			Log.v(TAG, "getted service data error!");
		} else {
			initTab();
		}
	}

	/**
	 * Fetches Channel_List for CONST.CID. Connection and timeout failures are only printed, so the
	 * tabs keep the cached data.
	 */
	class ChannelTask extends Task {
		public ChannelTask(int nPriority) {
			super(nPriority);
		}
		@Override
		protected void doTask() {
			 String channelJson;
			try {
				//从服务器获取channel列表数据
				channelJson = Protocol.getInstance(MainActivity.this).getJsonData("Channel_List?cid="+CONST.CID);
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
	 * Sends the device IMEI, the app name and CID to the server. The reply is not used, and
	 * network failures are only printed.
	 */
	class ImeITask extends Task{

		public ImeITask(int nPriority) {
			super(nPriority);
		}

		@Override
		protected void doTask() {
			try {
				Protocol.getInstance(MainActivity.this).getJsonIMEI("http://appserver.example/IMEI/saveImei?imei="+Utils.getIMEI(MainActivity.this)+"&soft="+getString(R.string.app_name)+"&id="+CONST.CID);
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * 加载天气信息
	 */
	private void loadWeatherInfo() {
	  	// Checked first, so with no network every call shows a toast, even after weather has been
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
		// out.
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
		if (HelpClass.isEmpty(param.mCity)) {
			Log.v(TAG, "weather city is empty!");
			return;
		}
		param.mContext = this;

		// Set before execute and cleared in onPostExecute on both success and failure.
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
					// A bean without temp1 counts as no data: the done flag stays unset, and the
					// next call fetches again.
					if(!HelpClass.isEmpty(bean.getTemp1())){
						mIvWeather.setBackgroundDrawable(WeatherUtil.getWeatherImg(
								bean.getWeather(), MainActivity.this));
						String city = result.mCity;
						// With a fixed city, the request uses weather_city but the display uses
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
			// Only the tsou.gps action is registered, so weather is retried whenever that
			// broadcast arrives.
			if (intent.getAction().equals("tsou.gps")) {
					loadWeatherInfo();
			}
		}
	};

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		// Pairs with registerBroadcastReceiver in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		loadWeatherInfo();
	}
	
	
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tsou.gps");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

}
