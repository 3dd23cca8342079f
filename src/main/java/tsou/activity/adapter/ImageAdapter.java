/*
 * Puts one URL's bitmap into a given view, as an ImageView's content or as any view's background,
 * depending on the type chosen at construction. A cache miss clears the view and starts a
 * download. The pool's finish callback posts to mHandler, which runs loadImage again so the
 * now-cached bitmap is applied.
 */
package tsou.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import tsou.datacache.BitmapCachePool;

/**
 * 专门配置View图片的类
 */
public class ImageAdapter {
	private static final String TAG = "ImageAdapter";

	public static final int TYPE_BACKGROUND = 0; // 配置背景图片
	public static final int TYPE_SRC = 1; // 配置前景图片
	
	private static final int MSG_LOAD_IMAGE_OK = 1;

	private Context mContext;
	private BitmapCachePool mBitmapCachePool;
	
	private View mView;
	/**
	 * Any value other than TYPE_SRC is treated as background; TYPE_SRC needs the view to be an
	 * ImageView because loadImage casts it.
	 */
	private int mType = TYPE_BACKGROUND;

	private String mUrl;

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
    
	public ImageAdapter(Context context, View view, int type) {
		if (view == null) {
			Log.v(TAG, "invalid param!");
		} else {
			mContext = context;
	        // 由外面传进一个View
	        mView = view;
	        mType = type;
	        
			// 使用图片的cache池
			mBitmapCachePool = new BitmapCachePool(mContext);
	        // 注册接口
	        mBitmapCachePool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
				@Override
				public void onFinish() {
					mHandler.sendEmptyMessage(MSG_LOAD_IMAGE_OK);
				}
			});
		}
	}

	/**
	 * 加载图片
	 */
	public void loadImage(String url) {
		// Kept in a field so the handler's repeat after a download uses the same URL.
		mUrl = url;
		loadImage();
	}
	
	/**
	 * 加载图片
	 */
	private void loadImage() {
		Bitmap bitmap = BitmapCachePool.getBitmap(mUrl);
		if (bitmap == null) {
			if (mType == TYPE_SRC) {
				((ImageView) mView).setImageBitmap(null);
			} else {
				mView.setBackgroundDrawable(null);
			}
			mBitmapCachePool.submitDownLoadBitmap(mUrl, true, false);
		} else {
			// 下载完毕后的处理-根据不同的类型进行处理
			if (mType == TYPE_SRC) {
				((ImageView) mView).setImageBitmap(bitmap);
			} else {
				mView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		}
	}
}
