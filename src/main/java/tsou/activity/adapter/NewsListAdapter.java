/*
 * Backs a news list whose adapter is built without a Context. addData and clearData change the
 * rows. getView binds the title, time and description, creates the BitmapCachePool from the
 * parent's Context on the first bind, and passes the logo to setImage. setImage shows a cached
 * bitmap or submits a fetch; the pool's onFinish then posts GETDATAOK so mHandler redraws the
 * list, and the next bind finds the bitmap.
 */
package tsou.activity.adapter;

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

import tsou.bean.NewsListBean;
import tsou.datacache.BitmapCachePool;

import beldalia.android.tsou.activity.R;

/**
 * One row per news item: logo, title, time and description. Logos come from BitmapCachePool, and
 * the list redraws when a download completes.
 */
public class NewsListAdapter extends BaseAdapter {
	private static final String TAG = "NewsListAdapter";
	private List<NewsListBean> mDataList = new ArrayList<NewsListBean>();
	/**
	 * Null until the first getView, so setImage may run only after getView's check has created it.
	 */
	private BitmapCachePool mBitmapCachePool;
	private final static int GETDATAOK = 0;
	/**
	 * Bound to the constructing thread's Looper; build the adapter on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GETDATAOK) {
				notifyDataSetChanged();
			}
		}
	};

	public void addData(List<NewsListBean> list) {
		mDataList.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Clears the rows only; the bitmap pool made on the first bind is kept.
	 */
	public void clearData() {
		mDataList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_adapter, null);
			holder.mLogo = (ImageView) convertView.findViewById(R.id.logo);
			holder.mTitle = (TextView) convertView.findViewById(R.id.title);
			holder.mTime = (TextView) convertView.findViewById(R.id.time);
			holder.mDescription = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NewsListBean data = mDataList.get(position);
		holder.mTitle.setText(data.getTitle());
		holder.mTime.setText(data.getRegtime());
		holder.mDescription.setText(data.getDes());
		if (mBitmapCachePool == null) {
			// 没有Context的构造函数, 图片池在第一次显示时创建
			mBitmapCachePool = new BitmapCachePool(parent.getContext());
			// Registered only once, together with the pool, because this block runs only while the
			// pool is still null.
			mBitmapCachePool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
				@Override
				public void onFinish() {
					mHandler.sendEmptyMessage(GETDATAOK);
				}
			});
		}
		setImage(data.getLogo(), holder.mLogo);
		return convertView;
	}

	/**
	 * 设置图片; a recycled row's old logo is cleared while the new one downloads.
	 */
	private void setImage(String url, ImageView image) {
		Bitmap bitmap = url == null ? null : BitmapCachePool.getBitmap(url);
		image.setImageBitmap(bitmap);
		// A null address leaves the view empty and fetches nothing; a cache miss starts a fetch,
		// and the redraw after it finishes fills the view.
		if (url != null && bitmap == null) {
			mBitmapCachePool.submitDownLoadBitmap(url);
		}
	}

	class ViewHolder {
		private ImageView mLogo;
		private TextView mTitle, mTime, mDescription;
	}
}
