/*
 * Builds the life home screen: a header with weather and settings/personal buttons, six channel
 * grid cells and an endless ad banner. Channel and ad JSON are read from the cache first; each
 * cache callback parses the string, then posts a message whose handler fills the views and only
 * then submits the server task, so the server fetch always follows the cache read. Server tasks
 * parse and save on a worker and post a render message only when the string changed and parsed.
 * Weather loads through an AsyncTask guarded by two flags and is retried on resume and on each
 * "tsou.gps" broadcast.
 */
package tsou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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

import tsou.activity.adapter.BannerItemAdapter;
import tsou.activity.adapter.GridAdapter;
import tsou.bean.AdvertisingBean;
import tsou.bean.ChannelBean;
import tsou.bean.User;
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
import tsou.widget.BannerGallery;

import beldalia.android.tsou.activity.R;

/** 生活首页 */
public class MainHomeLifeActivity extends Activity {
	private static String TAG = "MainHomeLifeActivity";
	/** 频道 */
	private static final int[] GRID_RES_ID = new int[] { R.id.grid1, R.id.grid2, R.id.grid3, R.id.grid4,
			R.id.grid5, R.id.grid6 }; // 频道所在的区域

	private ImageView mIvWeather; // 天气图标
	private TextView mTvWeather; // 天气温度
	private View mBtnSettings; // 设置
	private View mBtnPersonal; // 个人中心

	private GridAdapter[] mGridAdapter;
	/**
	 * Lowered by preHandleChannelData to min(parsed size, 6) and used by handleChannelData as the
	 * number of cells to fill.
	 */
	private int mGridCount;
	/**
	 * Last accepted channel JSON; an identical string is skipped, and while it is empty the cached
	 * string may still be applied.
	 */
	private String mStrChannel = "";
	private List<ChannelBean> mChannelBeanList = new ArrayList<ChannelBean>();

	/** 广告 */
	private BannerGallery mBannerGallery; // 广告无限画廊
	private BannerItemAdapter mAdvAdapter;
	private String mStrAdv = "";
	private List<AdvertisingBean> mAdvBeanList = new ArrayList<AdvertisingBean>();
	private List<AdvertisingBean> mNewAdvBeanList; // parsed on a worker; handleAdvData copies it in

	/**
	 * Set only after a weather result with a non-empty temperature is shown, so later calls do
	 * nothing.
	 */
	private boolean mIsGettedWeather = false; // 防止加载多次
	/**
	 * True while an AsyncTask is in flight, so onResume and the GPS broadcast do not start a
	 * second one.
	 */
	private boolean mIsGettingWeather = false; // 防止加载多次

	/**
	 * The cache variants also trigger the server fetch; the server variants only render.
	 */
	private static final int MSG_CHANNEL_END = 2; // 频道处理完毕
	private static final int MSG_CACHE_CHANNEL_END = 3; // 获得频道缓存里的东西后处理完毕
	private static final int MSG_ADV_END = 4; // 广告连接服务器操作完毕
	private static final int MSG_CACHE_ADV_END = 5; // 获得频广告缓存里的东西后处理完毕

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 开启定位
		Gps baiduGps = new Gps(this);
		baiduGps.LocationGPS();

		// Registered before the layout is set so a location result can start a weather load;
		// onDestroy unregisters it.
		registerBroadcastReceiver();

		setContentView(R.layout.activity_home_life); // 设置子布局

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Stored in a static field for use by DensityUtil elsewhere.
		DensityUtil.densityDpi = metric.densityDpi;

		// Must precede getData, which reads both cache entries through
		// DataCacheManager.getInstance().
		DataCacheManager.init(this); // 初始化缓存

		initView();
		// Runs after initView because the handler messages it leads to use mGridAdapter and
		// mAdvAdapter.
		getData(); // 这里要注意顺序，牵涉到Channel data

	}

	private void initView() {
		// 头部
		mIvWeather = (ImageView) findViewById(R.id.IV_weather);
		mTvWeather = (TextView) findViewById(R.id.TV_weather);

		mBtnSettings = findViewById(R.id.btn_settings);
		mBtnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainHomeLifeActivity.this, MainSettingActivity.class);
				startActivity(intent);
			}
		});
		mBtnPersonal = findViewById(R.id.btn_personal);
		mBtnPersonal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// A logged-in user goes straight to the personal center; otherwise the
				// login/register screen opens with Sign "PersonalCenter".
				if (User.isUserLogined()) {
					intent.setClass(MainHomeLifeActivity.this, MainPersonalCenterActivity.class);
				} else {
					intent.putExtra("Sign", "PersonalCenter");
					intent.setClass(MainHomeLifeActivity.this, LoadOrRegister.class);
				}
				startActivity(intent);
			}
		});

		// 频道
		mGridCount = GRID_RES_ID.length;
		mGridAdapter = new GridAdapter[mGridCount];
		for (int i = 0; i < mGridCount; i++) {
			// One adapter wraps each grid cell view; index i matches channel i in
			// handleChannelData.
			mGridAdapter[i] = new GridAdapter(this, findViewById(GRID_RES_ID[i]));
		}

		// 广告
		mBannerGallery = (BannerGallery) findViewById(R.id.gallery);
		mBannerGallery.setSpacing(0);
		mBannerGallery.setSelection(0); // 起始位置
		mBannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Gallery positions run far past the list, starting near Integer.MAX_VALUE / 2, so
				// the position is folded back; for example 1073741825 with 4 ads gives index 1.
				int pos = position % mAdvBeanList.size();
				Intent intent = new Intent(MainHomeLifeActivity.this, WeiBoActivity.class);
				intent.putExtra("Title", mAdvBeanList.get(pos).getTitle()); // 标题
				intent.putExtra("Id", mAdvBeanList.get(pos).getId()); // ID
				intent.putExtra("Sign", "Advertisement");
				startActivity(intent);
			}
		});
		mAdvAdapter = new BannerItemAdapter(this);
		mBannerGallery.setAdapter(mAdvAdapter);

	}

	private void getData() {
		// The cache is read whether or not the network is up; the channel and ad server fetches
		// are started from the handler, not here.
		getCacheData();
		if (Utils.isConnect(this)) {
			if (CONST.HAS_NOTIFICATION) {
				// 启动后台服务
				ServiceManager serviceManager = new ServiceManager(this);
				serviceManager.setNotificationIcon(R.drawable.notification);
				serviceManager.startService();
			}

			TaskManager.getInstance().submit(new ImeITask(Task.TASK_PRIORITY_NORMAL));

			loadWeatherInfo();
		} else {
			Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
		}
	}

	/** 访问服务以获得频道数据 */
	private void getChannelDataFromServer() {
		TaskManager.getInstance().submit(new ChannelTask(Task.TASK_PRIORITY_HIGH));
	}

	/** 访问服务以获得广告数据 */
	private void getAdvDataFromServer() {
		TaskManager.getInstance().submit(new AdvTask(Task.TASK_PRIORITY_HIGH));
	}

	/** 从缓存中获得数据以显示 */
	private void getCacheData() {
		DataCacheManager.getInstance().getCacheString(DataCacheManager.CHANNEL_DATA, new StringCacheListener() {
			@Override
			public void onFinish(String string) {
				// The cached string is parsed only if no channel JSON has been accepted yet, so it
				// cannot replace newer server data; the message is still sent so the server fetch
				// starts.
				if (HelpClass.isEmpty(mStrChannel)) {
					preHandleChannelData(string, false);
				}
				mHandler.sendEmptyMessage(MSG_CACHE_CHANNEL_END);
			}
		});

		DataCacheManager.getInstance().getCacheString(DataCacheManager.ADVERTISING_DATA, new StringCacheListener() {
			@Override
			public void onFinish(String string) {
				if (HelpClass.isEmpty(mStrAdv)) {
					preHandleAdvData(string, false);
				}
				mHandler.sendEmptyMessage(MSG_CACHE_ADV_END);
			}
		});
	}

	/**
	 * @param isSave
	 *            是否需要保存到本地文件(缓存)
	 * @return isSuccess
	 */
	private boolean preHandleChannelData(String strChannel, boolean isSave) {
		// The do/while(false) block uses break as an early exit; false means an empty string,
		// "[]", an unchanged string or JSON that does not parse.
		boolean isSuccess = false;

		do {
			if (HelpClass.isEmpty(strChannel)) {
				break;
			}
			if (strChannel.equals("[]")) {
				break;
			}
			if (HelpClass.isEqual(mStrChannel, strChannel)) {
				break;
			}
			// The string is stored and the list cleared before parsing, so an unparsable string is
			// still remembered and later identical strings are skipped.
			mStrChannel = strChannel;
			mChannelBeanList.clear();
			// 解析json
			Type listType = new TypeToken<ArrayList<ChannelBean>>() {
			}.getType();
			Gson gson = new Gson();
			List<ChannelBean> totalList = Utils.fromJsonOrNull(gson, strChannel, listType);
			if (totalList == null) {
				Log.v(TAG, "Invalid service data! Null!");
				break;
			}
			// For example 8 parsed channels give mGridCount 6 and copy the first 6; 3 channels
			// give 3.
			mGridCount = (totalList.size() < GRID_RES_ID.length) ? totalList.size() : GRID_RES_ID.length;
			for (int i = 0; i < mGridCount; i++) {
				mChannelBeanList.add(totalList.get(i));
			}
			if (isSave) {
				// The raw string is saved only for server data, so cached data is not written
				// back.
				DataCacheManager.getInstance().saveCacheStr(DataCacheManager.CHANNEL_DATA, strChannel);
			}
			isSuccess = true;
		} while (false);

		return isSuccess;
	}

	/**
	 * @param isSave
	 *            是否需要保存到本地文件(缓存)
	 * @return isSuccess
	 */
	private boolean preHandleAdvData(String strAdv, boolean isSave) {
		boolean isSuccess = false;

		do {
			if (HelpClass.isEmpty(strAdv)) {
				break;
			}
			if (strAdv.equals("[]")) {
				break;
			}
			if (HelpClass.isEqual(mStrAdv, strAdv)) {
				break;
			}
			mStrAdv = strAdv;
			// Beans go into a pending list instead of mAdvBeanList, which the gallery adapter
			// shows; the swap happens in handleAdvData.
			mNewAdvBeanList = new ArrayList<AdvertisingBean>();
			// 解析json
			Type listType = new TypeToken<ArrayList<AdvertisingBean>>() {
			}.getType();
			Gson gson = new Gson();
			List<AdvertisingBean> totalList = Utils.fromJsonOrNull(gson, strAdv, listType);
			if (totalList == null || totalList.size() <= 0) {
				Log.v(TAG, "Invalid service data! Null!");
				break;
			}
			mNewAdvBeanList.addAll(totalList);
			if (isSave) {
				DataCacheManager.getInstance().saveCacheStr(DataCacheManager.ADVERTISING_DATA, strAdv);
			}
			isSuccess = true;
		} while (false);

		return isSuccess;
	}

	private void handleChannelData() {
		// Before any channel data mGridCount is 6 and the list is empty, so nothing is drawn; with
		// 3 channels only cells 0 to 2 are updated.
		if (mChannelBeanList.size() < mGridCount) {
			Log.v(TAG, "getted service data error!");
			return;
		}

		for (int i = 0; i < mGridCount; i++) {
			mGridAdapter[i].setChannelBean(mChannelBeanList.get(i), i);
		}
	}

	private void handleAdvData() {
		// The pending list is moved in once and cleared, so a repeat call keeps the current ads.
		if (mNewAdvBeanList != null) {
			mAdvBeanList.clear();
			mAdvBeanList.addAll(mNewAdvBeanList);
			mNewAdvBeanList = null;
		}
		if (mAdvBeanList.size() <= 0) {
			Log.v(TAG, "getted service data error!");
			return;
		}

		mAdvAdapter.setData(mAdvBeanList);
		// The shown ad is this position modulo the list size. For example, with 4 ads it starts at
		// index 3.
		mBannerGallery.setSelection(Integer.MAX_VALUE / 2);
	}

	/** 天气 */
	private void loadWeatherInfo() {
		// Called from getData, onResume and the GPS receiver; with no network it shows a toast on
		// each call.
		if (!Utils.isConnect(this)) {
			Toast.makeText(this, R.string.waiting_no_net, Toast.LENGTH_SHORT).show();
			return;
		}

		if (mIsGettedWeather || mIsGettingWeather) {
			return;
		}

		// Carries the context and city into the worker and the bean and result code back; code 1
		// means a bean was returned.
		class TempData {
			private Context mContext;
			private WeatherBean mBean;
			private String mCity;
			private int mResultCode = 0;
		}
		TempData param = new TempData();
		param.mCity = Gps.sCity;
		// A fixed city from resources replaces the located one when CONST.IS_FIXED_WEATHER_CITY is
		// set.
		if (CONST.IS_FIXED_WEATHER_CITY) {
			param.mCity = this.getResources().getString(R.string.weather_city);
		}
		// The located city is empty until location has reported, so this returns without setting a
		// flag and a later broadcast can retry.
		if (HelpClass.isEmpty(param.mCity)) {
			Log.v(TAG, "weather city is empty!");
			return;
		}

		param.mContext = this;

		// 异步读取天气
		mIsGettingWeather = true;
		new AsyncTask<TempData, Void, TempData>() {

			@Override
			protected TempData doInBackground(TempData... params) {
				TempData result = params[0];
				WeatherBean bean = WeatherUtil.getWeatherJson(result.mCity, result.mContext);
				if (bean == null) {
					result.mResultCode = 0;
				} else {
					result.mResultCode = 1;
					result.mBean = bean;
				}
				return result;
			}

			@Override
			protected void onPostExecute(TempData result) {
				if (result.mResultCode == 1) {
					WeatherBean bean = result.mBean;
					// A result with an empty temperature leaves the views and mIsGettedWeather
					// untouched, so weather is fetched again later.
					if (!HelpClass.isEmpty(bean.getTemp1())) {
						mIvWeather.setBackgroundDrawable(WeatherUtil.getWeatherImg(bean.getWeather(),
								MainHomeLifeActivity.this));
						String city = result.mCity;
						if (CONST.IS_FIXED_WEATHER_CITY) {
							// With a fixed city, the shown name comes from a separate string
							// resource, not the queried one.
							city = MainHomeLifeActivity.this.getResources().getString(R.string.weather_show_city);
						}
						mTvWeather.setText(bean.getTemp1() + "\n" + city);
						mIsGettedWeather = true;
					}

				} else {
					Log.v(TAG, "Get Weather Fail");
				}
				mIsGettingWeather = false;
			}
		}.execute(param);

	}

	/** 上传手机的IMEI码 */
	class ImeITask extends Task {
		/**
		 * Sends the device IMEI, the app name and CONST.CID as query parameters; the reply is not
		 * used and connection failures are only printed.
		 */
		public ImeITask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			try {
				String imei = Utils.getIMEI(MainHomeLifeActivity.this);

				Protocol.getInstance(MainHomeLifeActivity.this).getJsonIMEI(
						"http://appserver.example/IMEI/saveImei?" + "imei=" + imei + "&soft="
								+ getString(R.string.app_name) + "&id=" + CONST.CID);

			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}
	}

	/** 获得频道 */
	class ChannelTask extends Task {
		public ChannelTask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			try {
				String strChannel = Protocol.getInstance(MainHomeLifeActivity.this).getJsonData(
						"Channel_List?cid=" + CONST.CID);
				// The render message is posted only for changed, parsable data; otherwise the
				// views keep what the cache produced.
				if (preHandleChannelData(strChannel, true)) {
					mHandler.sendEmptyMessage(MSG_CHANNEL_END);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}
	}

	/** 获得广告 */
	class AdvTask extends Task {
		public AdvTask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			try {
				String strAdv = Protocol.getInstance(MainHomeLifeActivity.this).getJsonData(
						"Adv_List?cid=" + CONST.CID);
				// Same rule as the channel task: only changed, non-empty, parsable ad JSON is
				// saved and rendered.
				if (preHandleAdvData(strAdv, true)) {
					mHandler.sendEmptyMessage(MSG_ADV_END);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the UI thread, so views are only touched from here; each cache message renders first
	 * and then starts the matching server task.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CACHE_CHANNEL_END:
				handleChannelData();
				getChannelDataFromServer();
				break;
			case MSG_CHANNEL_END:
				handleChannelData();
				break;
			case MSG_CACHE_ADV_END:
				handleAdvData();
				getAdvDataFromServer();
				break;
			case MSG_ADV_END:
				handleAdvData();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		// Pairs with the registration in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadWeatherInfo();
	}

	/** 这里注册 GPS 广播接收者，收到定位结果后加载天气 */
	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tsou.gps");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 处理接收到的事件结果
			if (intent.getAction().equals("tsou.gps")) {
				loadWeatherInfo();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = false;
		// Back is consumed and a quit dialog shown; the activity finishes only on the positive
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isConsume = true;
			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(getString(R.string.quit)).setMessage(
					getString(R.string.isQuit));
			b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			}).show();
		} else {
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}

}
