/*
 * Binds one channel to a grid cell passed in from outside. The cell's text shows the channel
 * title, a tap on its image opens the channel through Skip, and the image shows the cached logo or
 * a placeholder. When a download in this object's own BitmapCachePool ends, mHandler runs
 * loadImage again, which then finds the bitmap in the cache.
 */
package tsou.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tsou.activity.Skip;
import tsou.bean.ChannelBean;
import tsou.datacache.BitmapCachePool;

import beldalia.android.tsou.activity.R;

public class GridAdapter{
	private static final String TAG = "GridAdapter";
	private static final int MSG_LOAD_IMAGE_OK = 1;

    private ChannelBean mChannelBean;

    private Context mContext;
    private BitmapCachePool mBitmapCachePool;
    
    private ImageView mImageView;
    private TextView mTextView;

	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_LOAD_IMAGE_OK:
					loadImage();
					break;
				default:
					break;
			}
		}
	};
    
	public GridAdapter(Context context, View contentView) {
		// Without a view nothing is set up, so setChannelBean must not be called on such an
		// instance.
		if (contentView == null) {
			Log.v(TAG, "invalid param!");
		} else {
			mContext = context;
			// 使用图片的cache池
			mBitmapCachePool = new BitmapCachePool(mContext);
	        // 注册接口
	        mBitmapCachePool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
				@Override
				public void onFinish() {
					mHandler.sendEmptyMessage(MSG_LOAD_IMAGE_OK);
				}
			});
	        
	        // 由外面传进一个View
	        mImageView = (ImageView) contentView.findViewById(R.id.image);
	        mTextView = (TextView) contentView.findViewById(R.id.text);
		}
	}

	/**
	 * setChannelBean-完成数据和View关联
	 */
	public void setChannelBean(ChannelBean channelBean, int index) {
		mChannelBean = channelBean;
		mTextView.setText(mChannelBean.getTitle());
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mChannelBean is read at click time, so a later setChannelBean changes what a tap
				// opens.
				Skip.skipActivity(mContext, mChannelBean);
			}
		});
		// loadImage reads mChannelBean, so setChannelBean has to run before the handler can call
		// loadImage.
		loadImage();
	}

	/**
	 * 加载图片
	 */
	private void loadImage() {
		String url = mChannelBean.getLogo();
		Bitmap bitmap = BitmapCachePool.getBitmap(url);
		if (bitmap == null) {
			mImageView.setImageResource(R.drawable.list_image_bg);
			mBitmapCachePool.submitDownLoadBitmap(url, true, false);
		} else {
			mImageView.setImageBitmap(bitmap);
		}
	}
}
