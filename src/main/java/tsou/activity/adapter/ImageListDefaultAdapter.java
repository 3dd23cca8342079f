/*
 * Shows a growing list of pictures, one ImageListBean per row with its logo and title. addData
 * appends and redraws. getView binds a row through a ViewHolder and takes the logo from
 * BitmapCachePool's cache, asking the adapter's own pool to fetch it on a miss. The pool's
 * onFinish posts GETDATAOK to mHandler, whose redraw binds the rows again and finds the downloaded
 * bitmap.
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

import tsou.bean.ImageListBean;
import tsou.datacache.BitmapCachePool;

import beldalia.android.tsou.activity.R;

/**
 * The default picture list: one ImageListBean per row (logo and title), unlike ImageListAdapter's
 * two. Clicks are left to the activity.
 */
public class ImageListDefaultAdapter extends BaseAdapter {
	private static final String TAG = "ImageListDefaultAdapter";
	private List<ImageListBean> mDataList = new ArrayList<ImageListBean>();
	private Context mContext;
	/**
	 * Owned by this adapter; its listener is set once, in the constructor.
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

	public ImageListDefaultAdapter(Context context) {
		mContext = context;
		mBitmapCachePool = new BitmapCachePool(mContext);
		mBitmapCachePool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
			@Override
			public void onFinish() {
				mHandler.sendEmptyMessage(GETDATAOK);
			}
		});
	}

	/**
	 * Appends only, so each call adds rows after the existing ones; the list must not be null.
	 */
	public void addData(List<ImageListBean> list) {
		mDataList.addAll(list);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_image_default, null);
			holder.mLogo = (ImageView) convertView.findViewById(R.id.logo);
			holder.mTitle = (TextView) convertView.findViewById(R.id.title);
			// Stored so recycled rows skip the findViewById calls.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageListBean data = mDataList.get(position);
		holder.mTitle.setText(data.getTitle());
		String imageUrl = data.getLogo();
		// A recycled row's old logo is cleared while the new one downloads.
		Bitmap bitmap = imageUrl == null ? null : BitmapCachePool.getBitmap(imageUrl);
		holder.mLogo.setImageBitmap(bitmap);
		// Fetches only when there is an address and the cache missed; a row without a logo keeps
		// an empty image and requests nothing.
		if (imageUrl != null && bitmap == null) {
			mBitmapCachePool.submitDownLoadBitmap(imageUrl);
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView mLogo;
		private TextView mTitle;
	}
}
