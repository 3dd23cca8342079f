/*
 * Shows a strip of radio-button tabs above a ViewPager whose pages are child activities run inside
 * this one through a LocalActivityManager. onCreate reads the intent extras, builds the header and
 * the empty widgets, then getData supplies the channel list either from local constant arrays or
 * from a background task that fetches "Channel_List?id=". Both paths post MSG_RADIOBUTTON_DATA_END
 * to mHandler, which builds one radio button and one embedded page per channel. Each button's id
 * equals its page index, so the tabs and the pager stay in step. Lifecycle calls are passed on to
 * the manager so the embedded activities follow this one.
 */
package tsou.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import tsou.bean.ChannelBean;
import tsou.constant.ACTIVITY_CONST;
import tsou.constant.CONST;
import tsou.constant.TYPE_CONST;
import tsou.protocol.Protocol;
import tsou.task.Task;
import tsou.task.TaskManager;
import tsou.utils.Utils;

import beldalia.android.tsou.activity.R;

public class MenuActivity extends Activity {
	private static final String TAG = "MenuActivity";

	/**
	 * Example: on a 720 px wide display, 2 entries get 360 px each and 1 entry gets 720 px; with 3
	 * or more, each button keeps its inflated width.
	 */
	private static final int MIN_AVERAGE_MENU_COUNT = 2;// 当菜单数量小于或等于该值，将求取平均宽度

	/**
	 * Codes posted to mHandler by getData or by RadioButtonTask, so that the result is handled on
	 * the UI thread.
	 */
	private static final int MSG_RADIOBUTTON_DATA_END = 1000;
	private static final int MSG_GET_DATA_FAIL = 1001;

	private String mId, mTitle, mType, mTypeId;
	private String mArea;
	private boolean mIsFixedMenu = false;// 是否显示固定数据
	/**
	 * Used both as the id of the radio button to check and as the first pager item; this works
	 * only because button ids equal list indices.
	 */
	private int mInitPosition;// 初始的显示数据位置
	private boolean mHasHeader = true;

	private RadioGroup mRadioGroup;
	private ViewPager mViewPager;
	private ArrayList<View> mViewPagerList = new ArrayList<View>();
	private LocalActivityManager mActivityManager;

	private List<ChannelBean> mRadioButtonBeanList;

	private TextView mTvHeaderTitle;
	private View mBtnHeaderBack;
	private Button mBtnHeaderExtra;
	/**
	 * Set only on the network path; both handler cases clear it.
	 */
	private boolean mIsGettingData = false;// 防止重复请求数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initData();
		setContentView(R.layout.activity_menu);
		// The manager must exist before mHandler builds the pages; dispatchCreate restores the
		// child activities' state from savedInstanceState.
		mActivityManager = new LocalActivityManager(this, true);
		mActivityManager.dispatchCreate(savedInstanceState);
		initView();
		// Even the local-data paths only post a message, so tabs and pages appear once mHandler
		// handles it, after onCreate returns.
		getData();// 获取菜单数据
	}

	private void initData() {
		Intent data = this.getIntent();
		mIsFixedMenu = data.getBooleanExtra("EffectIsFixedData", false);
		mInitPosition = data.getIntExtra("Position", 0);
		mHasHeader = data.getBooleanExtra("HasHeader", true);
		mId = data.getStringExtra("Id");
		mTitle = data.getStringExtra("Title");
		mType = data.getStringExtra("Type");
		mTypeId = data.getStringExtra("TypeId");
		mArea = data.getStringExtra("Area");
		// Missing extras become empty strings so that mType.equals in getData and the URL built
		// from mId never meet null.
		mId = (mId == null) ? "" : mId;
		mTitle = (mTitle == null) ? "" : mTitle;
		mType = (mType == null) ? "" : mType;
		mTypeId = (mTypeId == null) ? "" : mTypeId;
		mArea = (mArea == null) ? "" : mArea;
	}

	private void initView() {
		// header title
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
			public void onClick(View v) {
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
		mBtnHeaderExtra.setOnClickListener(new View.OnClickListener() {// 返回主页
					public void onClick(View v) {
						Intent intent = new Intent(MenuActivity.this,
								MainActivity.class);
						// If MainActivity is already in the task, CLEAR_TOP finishes the
						// activities above it, this one included; TabId selects its home tab.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TabId", MainActivity.TAB_HOME);
						MenuActivity.this.startActivity(intent);
					}
				});

		// 内容界面
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		// Published through a static field, which holds the pager of the most recently created
		// MenuActivity until that one is destroyed.
		ACTIVITY_CONST.sViewPager = mViewPager;
		// 菜单按钮界面
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroupTab);
		// The checked id is used directly as the page index; initRadioGroup assigns ids 0..n-1 in
		// list order.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mViewPager.setCurrentItem(checkedId);
			}
		});
	}

	/** 初始化子界面 */
	private void initPager() {
		// Each channel becomes an embedded activity started under the key "MenuActivity" + i, and
		// its decor view becomes page i; in fixed-menu mode the request string at the same index i
		// is passed along.
		for (int i = 0; i < mRadioButtonBeanList.size(); i++) {
			ChannelBean data = mRadioButtonBeanList.get(i);
			Intent intent = Skip.getSkipIntent(MenuActivity.this, data, mArea);
			intent.putExtra("HasHeader", false);// 子菜单界面不需要头部
			if (mIsFixedMenu) {
				intent.putExtra("EffectIsFixedData", true);
				intent.putExtra("RequestStr", CONST.FIXED_MENU_REQUEST_STR[i]);
			}
			View view = mActivityManager.startActivity("MenuActivity" + i,
					intent).getDecorView();
			mViewPagerList.add(view);
		}
		// Page swipes check the matching radio button, and radio changes in initView set the page,
		// so either control moves the other.
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						mRadioGroup.check(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
		mViewPager.setAdapter(new myPagerView());
		// Set after setAdapter so the pager has pages to move to; the tab was already checked to
		// the same index by initRadioGroup.
		mViewPager.setCurrentItem(mInitPosition);
	}

	/** 生成radioButton按钮 */
	@SuppressWarnings("deprecation")
	private void initRadioGroup() {
		final int menuCount = mRadioButtonBeanList.size();
		// The guard also keeps the width division below from dividing by zero.
		if (menuCount > 0) {
			int itemWidth = 0;
			boolean isFixedWidth = false;// 是否平均分配按钮宽度
			if (menuCount <= MIN_AVERAGE_MENU_COUNT) {// 子菜单数量较少时，按屏幕宽度求平均值显示
				isFixedWidth = true;
				int windowsWidth = getWindowManager().getDefaultDisplay()
						.getWidth();
				itemWidth = windowsWidth / menuCount;
			}
			RadioButton radioButton;
			for (int i = 0; i < mRadioButtonBeanList.size(); i++) {
				ChannelBean data = mRadioButtonBeanList.get(i);
				radioButton = (RadioButton) LayoutInflater.from(this).inflate(
						R.layout.radio_btn_tab, null);
				if (isFixedWidth) {
					radioButton.setWidth(itemWidth);
				}
				radioButton.setText(data.getTitle());
				// The index doubles as the view id that the change listener reads as a page
				// number.
				radioButton.setId(i);
				mRadioGroup.addView(radioButton);
			}
			mRadioGroup.check(mInitPosition);
		}
	}

	/** 获取菜单数据 */
	private void getData() {
		// Only a pending network fetch blocks a new call; the local paths never set the flag.
		if (!mIsGettingData) {
			if (mIsFixedMenu) {// 本地配置数据
				// Fixed menu: every tab is a PRODUCT channel under the same channel id mId, titled
				// from CONST.FIXED_MENU.
				mRadioButtonBeanList = new ArrayList<ChannelBean>();
				for (int i = 0; i < CONST.FIXED_MENU.length; i++) {
					ChannelBean data = new ChannelBean();
					data.setTitle(CONST.FIXED_MENU[i]);
					data.setType(TYPE_CONST.PRODUCT);
					data.setChid(mId);
					mRadioButtonBeanList.add(data);
				}
				mHandler.sendEmptyMessage(MSG_RADIOBUTTON_DATA_END);
			} else if (mType.equals(TYPE_CONST.NEEDS)) {// 本地配置数据
				// Needs menu: entries from CONST.NEEDS_MENU and CONST.NEEDS_MENU_TYPE are paired
				// by index, and all of them share this screen's type, type id, channel id and
				// area.
				mRadioButtonBeanList = new ArrayList<ChannelBean>();
				for (int i = 0; i < CONST.NEEDS_MENU.length; i++) {
					ChannelBean data = new ChannelBean();
					data.setType(mType);
					data.setTypeid(mTypeId);
					data.setTitle(CONST.NEEDS_MENU[i]);
					data.setNeedsType(CONST.NEEDS_MENU_TYPE[i]);
					data.setChid(mId);
					data.setArea(mArea);
					mRadioButtonBeanList.add(data);
				}
				mHandler.sendEmptyMessage(MSG_RADIOBUTTON_DATA_END);
			} else {
				if (Utils.isConnect(this)) {
					// The flag is set and the progress dialog shown before submitting; mHandler
					// clears both whichever message arrives.
					mIsGettingData = true;
					Utils.onCreateDialog(this);
					String url = "Channel_List?id=" + mId;
					TaskManager.getInstance()
							.submit(
									new RadioButtonTask(Task.TASK_PRIORITY_HIGH,
											url));
				} else {
					Toast.makeText(this, R.string.waiting_no_net,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/** 获取子菜单频道列表task */
	class RadioButtonTask extends Task {
		String url;

		public RadioButtonTask(int taskPriority, String url) {
			super(taskPriority);
			this.url = url;
		}

		@Override
		protected void doTask() {
			try {
				String data = Protocol.getInstance(MenuActivity.this)
						.getJsonData(url);
				if (data == null) {
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				} else if (data.isEmpty() || data.equals("[]")) {
					mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
				} else {
					// The TypeToken keeps the generic type, so Gson creates ChannelBean elements
					// rather than maps.
					Type type = new TypeToken<ArrayList<ChannelBean>>() {
					}.getType();
					Gson gson = new Gson();
					mRadioButtonBeanList = gson.fromJson(data, type);
					mHandler.sendEmptyMessage(MSG_RADIOBUTTON_DATA_END);
				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
			} catch (JsonSyntaxException e) {
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
			}
		}
	}

	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so
	 * messages are handled on the UI thread.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_RADIOBUTTON_DATA_END:
				if (mRadioButtonBeanList.size() < 0) {
					Log.v(TAG, "get radio button data fail");
				} else {
					// Both calls walk the same list, so the button count matches the page count.
					initRadioGroup();
					initPager();
				}
				mIsGettingData = false;
				Utils.onfinishDialog();
				break;
			case MSG_GET_DATA_FAIL:
				Toast.makeText(
						MenuActivity.this,
						MenuActivity.this.getResources().getString(
								R.string.get_data_fail), Toast.LENGTH_SHORT)
						.show();
				mIsGettingData = false;
				Utils.onfinishDialog();
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Passes resume and pause on so the embedded page activities follow this one.
		mActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onDestroy() {
		mActivityManager.dispatchDestroy(isFinishing());
		// Clears the static only if it still holds this pager, so the pager of a newer
		// MenuActivity is left in place.
		if (ACTIVITY_CONST.sViewPager == mViewPager) {
			ACTIVITY_CONST.sViewPager = null;
		}
		super.onDestroy();
	}

	/**
	 * Serves the decor views built in initPager; instantiateItem returns the view itself, which is
	 * why isViewFromObject can compare by identity.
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
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViewPagerList.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViewPagerList.get(position));
			return mViewPagerList.get(position);
		}
	}
}
