/*
 * Fetches the city list for the type given in the Intent and the channel list on a worker task,
 * then hands both to the next screen through static fields. onCreate reads the cached channel JSON
 * first and only then submits CityTask, so the fallback is in hand before the network is tried.
 * CityTask posts one message to mHandler. The handler closes the loading dialog opened by
 * Utils.onCreateDialog, then either publishes the lists and opens the list screen or shows a
 * toast, and finishes this activity in both cases.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.bean.ChannelBean;
import tsou.constant.CONST;
import tsou.datacache.DataCacheManager;
import tsou.datacache.StringCacheListener;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.HelpClass;
import tsou.utils.Utils;

import beldalia.android.tsou.activity.R;

/**
 * 城市页面的入口: loads the cities of one CityType (City_List) and the channel list (Channel_List,
 * through MainActivity's cache) from the content server into CityListActivity.sCityList and
 * CityHomeActivity.sChannelBeanList, then opens CityListActivity with its own CityType and Title
 * and finishes.
 */
public class CityStartActivity extends Activity {
	private static final String TAG = "CityStartActivity";

	private static final int MSG_DATA_END = 1;
	private static final int MSG_GET_DATA_FAIL = 2;

	/**
	 * Read from the Intent's "CityType" extra, with CITY_TYPE_INLAND when it is absent, and used
	 * both in the City_List query and as the index into CityListActivity.sCityList.
	 */
	private int mCityType = CityListActivity.CITY_TYPE_INLAND;
	/** The cached channel list, used when the server gives none. */
	private String mCacheChannel;
	/**
	 * Written by CityTask on the worker thread and read by mHandler only after the task's message
	 * is sent; null means the fetch or the parse gave nothing.
	 */
	private List<ChannelBean> mCities;
	private List<ChannelBean> mChannels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCityType = getIntent().getIntExtra("CityType", CityListActivity.CITY_TYPE_INLAND);
		Utils.onCreateDialog(this);
		DataCacheManager.getInstance().getCacheString(DataCacheManager.CHANNEL_DATA, new StringCacheListener() {
			@Override
			public void onFinish(String string) {
				mCacheChannel = string;
				TaskManager.getInstance().submit(new CityTask(Task.TASK_PRIORITY_HIGH));
			}
		});
	}

	/**
	 * Returns null for empty text or an empty JSON array, so an empty server list is handled
	 * exactly like a failed fetch.
	 */
	private static List<ChannelBean> parse(String json) {
		if (HelpClass.isEmpty(json) || json.equals("[]")) {
			return null;
		}
		return new Gson().fromJson(json, new TypeToken<ArrayList<ChannelBean>>() {}.getType());
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.onfinishDialog();
			if (msg.what == MSG_DATA_END) {
				CityListActivity.sCityList[mCityType] = mCities;
				CityHomeActivity.sChannelBeanList = mChannels;
				Intent intent = new Intent(CityStartActivity.this, CityListActivity.class);
				intent.putExtra("CityType", mCityType);
				intent.putExtra("Title", getIntent().getStringExtra("Title"));
				startActivity(intent);
			} else {
				Toast.makeText(CityStartActivity.this, R.string.get_data_fail, Toast.LENGTH_SHORT).show();
			}
			// Runs on both outcomes, so this activity never stays on the back stack behind the
			// list or the toast.
			finish();
		}
	};

	class CityTask extends Task {
		public CityTask(int priority) {
			super(priority);
		}

		@Override
		protected void doTask() {
			// Stays null if either request throws, which sends the channel list to the cache
			// fallback below. For example, if City_List succeeds but Channel_List times out,
			// mChannels comes from mCacheChannel and the cities still count.
			String channelJson = null;
			try {
				Protocol protocol = Protocol.getInstance(CityStartActivity.this);
				mCities = parse(protocol.getJsonData("City_List?cid=" + CONST.CID + "&type=" + mCityType));
				channelJson = protocol.getJsonData("Channel_List?cid=" + CONST.CID);
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			}
			mChannels = parse(channelJson);
			// Only a non-empty fresh reply overwrites the cache, so a failed or empty reply never
			// erases the last good channel list.
			if (mChannels != null) {
				DataCacheManager.getInstance().saveCacheStr(DataCacheManager.CHANNEL_DATA, channelJson);
			} else {
				mChannels = parse(mCacheChannel);
			}
			// Both lists are required; cities have no cached fallback, so a missing city list
			// always ends in the failure toast.
			if (mCities == null || mChannels == null) {
				Log.v(TAG, "getted service data error!");
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
			} else {
				mHandler.sendEmptyMessage(MSG_DATA_END);
			}
		}
	}
}
