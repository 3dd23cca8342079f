/*
 * Lists ShowBean events one per row, each with a logo, a status, a title, a start-to-end time span
 * and a master field. A status of 未结束 is shown in red and any other status in gray. Logos come
 * from the static BitmapCachePool cache: a miss queues a download whose onFinish callback reaches
 * mHandler, which calls notifyDataSetChanged so the row rebinds with the cached image. The Context
 * passed in supplies both the pool and the color resources.
 */
package tsou.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.ShowBean;
import tsou.datacache.BitmapCachePool;

import beldalia.android.tsou.activity.R;

public class ShowListAdapter extends BaseAdapter {
	private static String TAG = "ShowListAdapter";
	private List<ShowBean> mDataList = new ArrayList<ShowBean>();
	private Context mContext;
	private BitmapCachePool mBitmapCachePool;
	private final static int GETDATAOK = 0;
	/**
	 * The Handler is created with the adapter, so it runs notifyDataSetChanged on the Looper of
	 * the constructing thread no matter which thread calls onFinish.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == GETDATAOK) {
				notifyDataSetChanged();
			}
		}
		
	};
	
	
	public ShowListAdapter(Context context) {
		mContext = context;
		mBitmapCachePool = new BitmapCachePool(mContext);
		mBitmapCachePool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
			
			@Override
			public void onFinish() {
				mHandler.sendEmptyMessage(GETDATAOK);
			}
		});
	}

	public void addData(List<ShowBean> list) {
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void setData(List<ShowBean> list) {
		mDataList.clear();
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void clearData() {
		mDataList.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	/**
	 * The return type is narrowed to ShowBean so callers need no cast.
	 */
	@Override
	public ShowBean getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_show, null);
			holder.mImage = (ImageView)convertView.findViewById(R.id.image);
			holder.mStatus = (TextView)convertView.findViewById(R.id.status);
			holder.mTitle = (TextView)convertView.findViewById(R.id.title);
			holder.mTime = (TextView)convertView.findViewById(R.id.time);
			holder.mMaster = (TextView)convertView.findViewById(R.id.master);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// 将数据设给控件
		ShowBean data = mDataList.get(position);
		String status = data.getStatus();
		holder.mStatus.setText(status);
		// The color is set in both branches because a recycled row keeps the last color it was
		// given.
		if (status.equals("未结束"))
			holder.mStatus.setTextColor(mContext.getResources().getColor(R.color.red));
		else
			holder.mStatus.setTextColor(mContext.getResources().getColor(R.color.gray_Color));
		holder.mTitle.setText(data.getTitle());
		// Start and end are joined with " ~ ", so a start A and an end B show as "A ~ B".
		holder.mTime.setText(data.getStarttime() + " ~ " + data.getEndtime());
		holder.mMaster.setText(data.getMaster());
		
		String imageUrl = data.getLogo();
		Bitmap bitmap = BitmapCachePool.getBitmap(imageUrl);
		// Setting a null bitmap clears whatever a recycled row last showed, until the download
		// finishes and the rebind fills it in.
		holder.mImage.setImageBitmap(bitmap);
		if(bitmap == null) { //图片未下载到本地
			mBitmapCachePool.submitDownLoadBitmap(imageUrl);
		}
		
		return convertView;
	}
	
	class ViewHolder{
		private ImageView mImage;
		private TextView mStatus, mTitle, mTime, mMaster;
	}

}
