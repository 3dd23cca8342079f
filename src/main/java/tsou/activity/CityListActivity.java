/*
 * Lists the cities of one type from the shared sCityList and opens CityHomeActivity for the tapped
 * city with its title and area. The CityType extra picks which list the adapter shows. No data is
 * fetched here, and pull to refresh and load more are both off.
 */
package tsou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.activity.adapter.CityListAdapter;
import tsou.bean.ChannelBean;
import tsou.widget.listview.XListView;

import beldalia.android.tsou.activity.R;

public class CityListActivity extends Activity{
	
	private static final String TAG = "CityListActivity";
	
	/**
	 * These are index values into sCityList. The CityType extra must be one of the two, as any
	 * other value lies outside the array.
	 */
	public static final int CITY_TYPE_INLAND = 0;
	
	public static final int CITY_TYPE_INTERNATIONAL = 1;
	
	public static final int CITY_TYPE_MAX = 2;
	
	public static final int MIN_CITY_COUNT = 4;
	
	/**
	 * There is one list per city type, indexed by CITY_TYPE_INLAND and CITY_TYPE_INTERNATIONAL.
	 * CITY_TYPE_MAX is the number of lists. CityStartActivity fills them.
	 */
	public static List<ChannelBean>[] sCityList = 
								new ArrayList[]{
														new ArrayList<ChannelBean>(),
														new ArrayList<ChannelBean>()
													};

	private XListView mCityList = null;
	private CityListAdapter mCityListAdapter = null;
	
	/**
	 * Defaults to the inland list when the intent has no CityType extra.
	 */
	private int mCityType = CITY_TYPE_INLAND;
	
	private String mTitle = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCityType = getIntent().getIntExtra("CityType", CITY_TYPE_INLAND);
		mTitle = getIntent().getStringExtra("Title");
		
		setContentView(R.layout.listview_xml);
		
		initView();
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
		
		mCityList = (XListView) findViewById(R.id.xListView);
		mCityList.setPullLoadEnable(false);
		mCityList.setPullRefreshEnable(false);
		mCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				XListView listView = (XListView)parent;
				int headerCount = listView.getHeaderViewsCount();
				// Subtracts the list's header rows from the tapped position, so with one header a
				// tap at position 1 is city 0.
				int resultPosition = position - headerCount;
				if (resultPosition < 0 || resultPosition >= listView.getCount()) {
					Log.v(TAG, "Invalid position:" + resultPosition + " headerCount:" + headerCount);
					return;
				}
				
				Adapter adapter = parent.getAdapter();

				// When the list has headers it wraps the adapter, so the city is read from the
				// wrapped CityListAdapter.
				if (adapter instanceof HeaderViewListAdapter) {
					adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				}
				ChannelBean channelBean = (ChannelBean) adapter
						.getItem(resultPosition);
				
				Intent intent = new Intent(CityListActivity.this, CityHomeActivity.class);
				intent.putExtra("Title", channelBean.getTitle());
				// CityHomeActivity appends Area to its advert cache key and to its server request.
				intent.putExtra("Area", channelBean.getArea());
				startActivity(intent);
			}
		});
				
		mCityListAdapter = new CityListAdapter();
		// The adapter is handed the shared list chosen by mCityType.
		mCityListAdapter.setDataList(sCityList[mCityType]);
		mCityList.setAdapter(mCityListAdapter);
	}
}
