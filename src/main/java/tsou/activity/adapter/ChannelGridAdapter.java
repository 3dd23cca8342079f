/*
 * Shows one page of a channel list in a grid and refreshes cell logos as they arrive. setData
 * copies a range of the full list. getView takes a logo from BitmapCachePool's static cache or
 * asks the adapter's own pool to fetch it. The pool's finish callback posts GETDATAOK to mHandler,
 * whose notifyDataSetChanged binds the cells again, and that bind finds the fetched bitmap in the
 * cache.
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

import tsou.bean.ChannelBean;
import tsou.datacache.BitmapCachePool;

import beldalia.android.tsou.activity.R;

/**
 * One page of the city home's channel grid: a cell per channel with its logo and title. Logos come
 * from BitmapCachePool, as in ChannelAdapter.
 */
public class ChannelGridAdapter extends BaseAdapter {
	private static final String TAG = "ChannelGridAdapter";
	private List<ChannelBean> mDataList = new ArrayList<ChannelBean>();
	private Context mContext;
	/**
	 * Owned by this adapter; its listener is set once, in the constructor.
	 */
	private BitmapCachePool mBitmapCachePool;
	private static final int GETDATAOK = 0;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GETDATAOK) {
				notifyDataSetChanged();
			}
		}
	};

	public ChannelGridAdapter(Context context) {
		mContext = context;
		// 使用图片的cache池
		mBitmapCachePool = new BitmapCachePool(mContext);
		mBitmapCachePool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
			@Override
			public void onFinish() {
				// The download finishes on another thread; the handler moves the redraw to the
				// thread that created the adapter.
				mHandler.sendEmptyMessage(GETDATAOK);
			}
		});
	}

	/**
	 * 设置数据: copies list[start, end), this page's channels.
	 */
	public void setData(List<ChannelBean> list, int start, int end) {
		// Replaces the previous page. end is exclusive and must not exceed list.size(). For
		// example, with 8 cells a page, page 2 of 20 channels is setData(list, 8, 16), and start
		// == end gives an empty page.
		mDataList.clear();
		for (int i = start; i < end; i++) {
			mDataList.add(list.get(i));
		}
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_channel, null);
			holder.mImage = (ImageView) convertView.findViewById(R.id.image);
			holder.mTitle = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChannelBean channel = mDataList.get(position);
		holder.mTitle.setText(channel.getTitle());
		String url = channel.getLogo();
		// A recycled cell's old logo is cleared while the new one downloads.
		Bitmap bitmap = url == null ? null : BitmapCachePool.getBitmap(url);
		holder.mImage.setImageBitmap(bitmap);
		if (url != null && bitmap == null) {
			// Fetches only when there is an address and the cache missed; a channel with no logo
			// just keeps an empty image.
			mBitmapCachePool.submitDownLoadBitmap(url, true, false);
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView mImage;
		private TextView mTitle;
	}
}
