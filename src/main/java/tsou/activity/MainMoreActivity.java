/*
 * Shows the channels that do not fit in the main tabs, followed by two fixed entries for the
 * personal center and settings, and opens a tapped entry through Skip.skipActivity. The channels
 * come from the static MainActivity.sChannelBeanList. The header appears unless the "HasHeader"
 * extra is false, and when the activity is hosted inside MainActivity the back button is hidden
 * and the back key asks before quitting.
 */
package tsou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tsou.activity.adapter.ChannelAdapter;
import tsou.bean.ChannelBean;
import tsou.constant.TYPE_CONST;

import beldalia.android.tsou.activity.R;

public class MainMoreActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "MainMoreActivity";
	
	/**
	 * Overwritten from the intent in initData, which must run before initView reads it.
	 */
	private boolean mHasHeader = true;
	
	/** header*/
	private View mBtnHeaderBack;
	private TextView mTvHeaderTitle;
	private Button mBtnHeaderExtra;
	
	/** 列表 */
	private ListView mListView;
	private ChannelAdapter mListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initData();
		
		setContentView(R.layout.activity_main_more);
		initView();
		getListData();
	}
	
	private void initData() {
		mHasHeader = getIntent().getBooleanExtra("HasHeader", true);
	}
	
	private void initView() {
		View header = findViewById(R.id.header);
		if (mHasHeader) {
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
		
		mTvHeaderTitle = (TextView) findViewById(R.id.header_title);
		mTvHeaderTitle.setText(R.string.install);
		
		// btn back
		mBtnHeaderBack = findViewById(R.id.header_btn_back);
		// Inside MainActivity this screen is a tab, so there is nothing to go back to; standalone,
		// the button finishes the activity.
		if ( getParent() instanceof MainActivity ) {
			mBtnHeaderBack.setVisibility(View.INVISIBLE);
		} else {
			mBtnHeaderBack.setVisibility(View.VISIBLE);
			mBtnHeaderBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		// btn extra
		mBtnHeaderExtra = (Button) findViewById(R.id.header_btn_extra);
		mBtnHeaderExtra.setVisibility(View.INVISIBLE);
		
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		
		mListAdapter = new ChannelAdapter(this);
		mListView.setAdapter(mListAdapter);
	}
	
	private void getListData() {
		// Needs more channels than the main tabs show; for example with a tab count of 4 and 4
		// channels it returns, and even the two fixed entries are not added.
		if (MainActivity.sChannelBeanList == null || MainActivity.sChannelBeanList.size() <= MainActivity.CHANNEL_TAB_COUNT_IN_MAIN) {
			Log.v(TAG, "invalid server data");
			return;
		}

		// The list is passed with the tab count and its full size as bounds.
		mListAdapter.setData(MainActivity.sChannelBeanList, MainActivity.CHANNEL_TAB_COUNT_IN_MAIN, MainActivity.sChannelBeanList.size());
		
		// The two custom entries are appended after the channels and carry CUSTOM typeids for Skip
		// to dispatch on.
		ChannelBean dataPersonalCenter = new ChannelBean();
		dataPersonalCenter.setType(TYPE_CONST.CUSTOM);
		dataPersonalCenter.setTypeid(TYPE_CONST.CUSTOM_PERSONAL);
		dataPersonalCenter.setTitle("个人中心");
		dataPersonalCenter.setDes("我的资料、资讯评论、商品评论、论坛回复、我的收藏");
		mListAdapter.addData(dataPersonalCenter);
		
		ChannelBean dataSettings = new ChannelBean();
		dataSettings.setType(TYPE_CONST.CUSTOM);
		dataSettings.setTypeid(TYPE_CONST.CUSTOM_SETTINGS);
		dataSettings.setTitle("设置");
		dataSettings.setDes("关于我们、新手帮助、意见反馈、新版本检测");
		mListAdapter.addData(dataSettings);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = ((ListView) parent);
		int headerCount = listView.getHeaderViewsCount();
		// The position counts header views, so they are subtracted to index the adapter's own
		// items.
		int pos = position - headerCount;
		if (pos < 0 || pos >= listView.getCount()) {
			Log.v(TAG, "Invalid position:" + pos + " headerCount:" + headerCount);
			return;
		}
		Adapter adapter = parent.getAdapter();
		// ListView wraps the adapter when it has headers; the wrapped one is unwrapped so getItem
		// uses the header-free index.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		ChannelBean data = (ChannelBean) adapter.getItem(pos);
		Skip.skipActivity(this, data);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = false;
		// The quit dialog appears only when hosted in MainActivity; a standalone screen closes
		// normally on back.
		if (keyCode == KeyEvent.KEYCODE_BACK && (getParent() instanceof MainActivity)) {
			isConsume = true;
			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(getString(R.string.quit)).setMessage(
					getString(R.string.isQuit));
			b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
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
