/*
 * Lists channels as rows of image, title and description. Methods append to, replace, slice or
 * clear the backing list, and each one refreshes the view. Custom-type channels get fixed
 * drawables; other channels show their logo through BitmapCachePool, which starts a download on a
 * cache miss. When a download ends, the pool's listener posts GETDATAOK to mHandler, and the
 * refresh runs getView again so rows read the now-cached bitmaps.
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
import tsou.constant.TYPE_CONST;
import tsou.datacache.BitmapCachePool;

import beldalia.android.tsou.activity.R;

public class ChannelAdapter extends BaseAdapter {
	private static final String TAG = "ChannelAdapter";
    private List<ChannelBean> mDataList = new ArrayList<ChannelBean>();
    private Context mContext;
    private BitmapCachePool mBitmapCachePool;
	private static final int GETDATAOK = 0;

	// 设置数据
	public void addData(List<ChannelBean> list) {
		// Appends and keeps the earlier rows, unlike setData, which drops them first.
		mDataList.addAll(list);
		notifyDataSetChanged();
	}

    // 设置数据
	public void addData(ChannelBean channel) {
		mDataList.add(channel);
        notifyDataSetChanged();
    }
	
	//设置数据
	public void setData(List<ChannelBean> list) {
		mDataList.clear();
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	
	//设置数据
	public void setData(List<ChannelBean> list, int start, int end) {
		mDataList.clear();
        // Copies from start inclusive to end exclusive: start 2 and end 5 add items 2, 3 and 4.
        // start must not be negative and end must not pass list.size(), or get throws.
        for(int i = start; i < end; i++) {
            mDataList.add(list.get(i));
        }
		notifyDataSetChanged();
	}
	
	//设置数据
	public void clearData() {
		mDataList.clear();
		notifyDataSetChanged();
	}
	
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Runs the refresh on the Looper of the thread that built the adapter, whatever thread
			// the pool's onFinish is called on.
			switch (msg.what) {
				case GETDATAOK:
					notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
	};
    
	public ChannelAdapter(Context context) {
		mContext = context;
		// 使用图片的cache池
		mBitmapCachePool = new BitmapCachePool(mContext);
        // 注册接口
        mBitmapCachePool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
			@Override
			public void onFinish() {
				mHandler.sendEmptyMessage(GETDATAOK);
			}
		});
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
    
    class ViewHolder {
		public TextView mChannelTitle;
		public TextView mChannelDescription;
		public ImageView mChannelImage;
    }
    
    /**
     * convertView - It can be used to save the loading time of UI.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
	    	convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel_main,
	                null);
			holder.mChannelImage = (ImageView) convertView.findViewById(R.id.image);
			holder.mChannelTitle = (TextView) convertView.findViewById(R.id.title);
			holder.mChannelDescription = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChannelBean channel = mDataList.get(position);
		holder.mChannelTitle.setText(channel.getTitle());
		holder.mChannelDescription.setText(channel.getDes());
        // getType and getTypeid must not be null here, since equals is called on them.
        if (channel.getType().equals(TYPE_CONST.CUSTOM)) {
        	// A personal custom channel gets its own logo, and every other custom channel shows
        	// the settings logo; neither starts a download.
        	if (channel.getTypeid().equals(TYPE_CONST.CUSTOM_PERSONAL)) {
        		holder.mChannelImage.setImageResource(R.drawable.channel_personal_logo);
        	} else {
        		holder.mChannelImage.setImageResource(R.drawable.channel_settings_logo);
        	}
        } else {
        	setImage(channel.getLogo(), holder.mChannelImage);
		}
        return convertView;
    }

	/**
	 * 设置图片
	 * @param url
	 */
    private void setImage(String url, ImageView image) {
		if (url != null) {
			Bitmap bitmap = BitmapCachePool.getBitmap(url);
			if (bitmap == null) {
				// Clearing first keeps a recycled row from showing the previous channel's picture
				// while this one downloads.
				image.setImageBitmap(null);
				mBitmapCachePool.submitDownLoadBitmap(url, true, false);
			} else {
				image.setImageBitmap(bitmap);
			}
		} else {
			// A channel with no logo URL shows no image and starts no download.
			image.setImageBitmap(null);
		}
	}
}
