/*
 * Feeds banner images to a Gallery-style view as an endless strip: the count is raised to
 * Integer.MAX_VALUE and each position wraps onto the real list by modulo. Each row is a bare
 * ImageView that shows a cached bitmap, or a placeholder while BitmapCachePool downloads the
 * image. The pool's finish callback posts GETDATAOK to mHandler, which redraws the rows so they
 * pick the bitmap up from the cache.
 */
package tsou.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.AdvertisingBean;
import tsou.datacache.BitmapCachePool;
import tsou.utils.DensityUtil;

import beldalia.android.tsou.activity.R;

public class BannerItemAdapter extends BaseAdapter {
	private static String TAG = "BannerItemAdapter";
    private List<AdvertisingBean> mDataList = new ArrayList<AdvertisingBean>();
    private Context mContext;
    private BitmapCachePool mBitmapCachePool;
	public static final int GETDATAOK = 0;

	// 设置数据
	public void setData(List<AdvertisingBean> dataList) {
		// The items are copied into this adapter's own list, so later changes to the caller's list
		// only show after another setData.
		mDataList.clear();
		mDataList.addAll(dataList);
		notifyDataSetChanged();
	}
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The message hop runs notifyDataSetChanged on the Looper of the thread that built the
			// adapter, whatever thread onFinish is called on.
			switch (msg.what) {
			case GETDATAOK:
				notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
    
	public BannerItemAdapter(Context context) {
		mContext = context;
		mBitmapCachePool = new BitmapCachePool(mContext);
        mBitmapCachePool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
			@Override
			public void onFinish() {
				mHandler.sendEmptyMessage(GETDATAOK);
			}
		});
	}

    @Override
    public int getCount() {
    	// An empty list reports 0 so the view asks for no positions, which keeps the modulo in the
    	// other methods from dividing by zero.
    	return mDataList.size() <= 0 ? 0 : Integer.MAX_VALUE;
    }

    /**
     * @return 返回实际数量
     */
    public int getRealCount() {
    	return mDataList.size();
    }
    
    @Override
    public Object getItem(int position) {
        // With 3 banners, position 7 maps to index 7 % 3 = 1.
        return mDataList.get(position%mDataList.size());
    }

    @Override
    public long getItemId(int position) {
        return position%mDataList.size();
    }
    
    class ViewHolder {
    	private ImageView imageView;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Log.i(TAG, "" + position);
    	ViewHolder holder;
        if (convertView == null) {
	        ImageView imageView = new ImageView(parent.getContext());
	    	holder = new ViewHolder();
	        holder.imageView = imageView;
			holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Rows fill the width and are 300 dp tall, converted to pixels for this screen.
			holder.imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
					DensityUtil.getInstance().dip2px(300)));
	        convertView = imageView;
	        convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
		AdvertisingBean bannerInfo = mDataList.get(position%mDataList.size());
		Bitmap bitmap = BitmapCachePool.getBitmap(bannerInfo.getLogo());
		if (bitmap != null) {
			holder.imageView.setImageBitmap(bitmap);
		}else {
			// The placeholder replaces any image a recycled view still shows from another banner
			// until the download ends.
			holder.imageView.setImageResource(R.drawable.bg_body);
			mBitmapCachePool.submitDownLoadBitmap(bannerInfo.getLogo(), true, false);
		}
        return convertView;
    }
}
