/*
 * Lays out a list of ImageListBean items two per row, and each cell shows an image, a title and a
 * price; tapping an image opens WebMessage. Callers load beans through setData, addData or
 * clearData. getView binds row n to beans 2n and 2n+1 and hides the right cell when the bean count
 * is odd. Images come from the static cache in BitmapCachePool: a miss queues a download, and the
 * pool's onFinish callback goes through mHandler to notifyDataSetChanged so that visible rows
 * rebind once the bitmap is cached. Cell sizes derive from the screen width read once in the
 * constructor.
 */
package tsou.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.activity.WebMessage;
import tsou.bean.ImageListBean;
import tsou.constant.CONST;
import tsou.constant.TYPE_CONST;
import tsou.datacache.BitmapCachePool;

import beldalia.android.tsou.activity.R;

public class ImageListAdapter extends BaseAdapter {
	private static String TAG = "ImageListAdapter";
	/**
	 * Holds beans in display order; a row position indexes it at twice its value.
	 */
	private List<ImageListBean> mDataList = new ArrayList<ImageListBean>();
	private Context mContext;
	/**
	 * Display width in pixels, read once at construction and never updated afterwards.
	 */
	private int mWidth;
	private String mType, mTypeId, mHeaderTitle;
	private final static int GETDATAOK = 0;
	private LinearLayout imageLinearLayout;
	private LinearLayout imageLinearLayout1;
	private BitmapCachePool mBitmapCachePool;
	/**
	 * The Handler is bound to the Looper of the thread that constructs the adapter, so onFinish
	 * from the cache pool, on whatever thread it runs, leads to notifyDataSetChanged on that
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == GETDATAOK) {
				notifyDataSetChanged();
			}
		}
		
	};
	
	public ImageListAdapter(Context context, WindowManager windowManager,
			String type, String typeId, String headerTitle) {
		mContext = context;
		mWidth = windowManager.getDefaultDisplay().getWidth();
		mType = type;
		mTypeId = typeId;
		mHeaderTitle = headerTitle;
		// Each adapter owns its own pool instance for downloads and the listener, while lookups in
		// setData go through the static getBitmap.
		mBitmapCachePool = new BitmapCachePool(mContext);
		mBitmapCachePool.setBitmapCacheListener(new BitmapCachePool.BitmapCacheListener() {
			
			@Override
			public void onFinish() {
				mHandler.sendEmptyMessage(GETDATAOK);
			}
		});
	}

	/**
	 * Appends to the current beans, for example a further page; setData replaces them instead.
	 */
	public void addData(List<ImageListBean> list) {
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void setData(List<ImageListBean> list) {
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
		// Rounds half the bean count up: 5 beans give 2 + 1 = 3 rows, and 4 beans give 2.
		return mDataList.size() % 2 == 0 ? 
				mDataList.size()/2 : mDataList.size()/2 + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns only the left bean of the row; the right bean is not reachable through this
		// method.
		return mDataList.get(position*2);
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
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_list_adapter,null);
			holder.imageViewList = (ImageView) convertView.findViewById(R.id.imageViewList);
			holder.imageViewList1 = (ImageView) convertView.findViewById(R.id.imageViewList1);
			//imageViewList
			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) holder.imageViewList.getLayoutParams();
			lp1.width = (mWidth-40)/2;
			lp1.height = (mWidth-40)/8*3;
			holder.imageViewList.setLayoutParams(lp1);
			holder.imageViewList1.setLayoutParams(lp1);
			
			holder.textViewList = (TextView)convertView.findViewById(R.id.textViewList);
			holder.textViewList1 = (TextView)convertView.findViewById(R.id.textViewList1);
			holder.price = (TextView)convertView.findViewById(R.id.price);
			holder.price1 = (TextView)convertView.findViewById(R.id.price1);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// These are looked up on every bind and kept in fields that only the latest bind writes.
		imageLinearLayout = (LinearLayout)convertView.findViewById(R.id.imageLinearLayout);
		imageLinearLayout1 = (LinearLayout)convertView.findViewById(R.id.imageLinearLayout1);
		//imageLinearLayout
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageLinearLayout.getLayoutParams();
		// Each container takes half the screen, 360 of 720 pixels. Its height below is the image
		// height plus 100 when a price shows (355), or plus 50 when none does (305).
		lp.width = mWidth / 2;
		String price = mDataList.get(position*2).getPrice2();
		// Heights are set on every bind, from the row's left bean, since a recycled row may have
		// been sized for another bean. A price of "0.0" or "0.00" counts as no price.
		if(price != null && !price.equals("0.0") && !price.equals("0.00")) {
			lp.height = (mWidth-40)/8*3+100;
		}else {
			lp.height = (mWidth-40)/8*3+50;
		}
		imageLinearLayout.setLayoutParams(lp);
		imageLinearLayout1.setLayoutParams(lp);
		
		// Visibility is reset first because a recycled row may have had its right cell hidden when
		// it last held an odd final bean.
		holder.imageViewList.setVisibility(ImageView.VISIBLE);
		holder.textViewList.setVisibility(TextView.VISIBLE);
		holder.price.setVisibility(TextView.VISIBLE);
		holder.imageViewList1.setVisibility(ImageView.VISIBLE);
		holder.textViewList1.setVisibility(TextView.VISIBLE);
		holder.price1.setVisibility(TextView.VISIBLE);
		setData(position * 2, holder.imageViewList,
				holder.textViewList, holder.price);
		
		// The right cell exists only if bean 2n+1 is in range; with 5 beans, row 2 shows bean 4
		// alone.
		if(position * 2 + 1 < mDataList.size()) {
			setData(position * 2 + 1, holder.imageViewList1,
					holder.textViewList1, holder.price1);
		}else {
			holder.imageViewList1.setVisibility(ImageView.INVISIBLE);
			holder.textViewList1.setVisibility(TextView.INVISIBLE);
			holder.price1.setVisibility(TextView.INVISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Binds the bean at this bean index (not a row index) into one cell and wires its click to
	 * open that bean in WebMessage.
	 */
	private void setData(int position, ImageView image, TextView title, TextView price) {
		title.setText(mDataList.get(position).getTitle());
		String imageUrl = mDataList.get(position).getLogo();
		String priceText = mDataList.get(position).getPrice2();
		// A null price clears the text a recycled cell may still show.
		if(priceText != null) {
			price.setVisibility(TextView.VISIBLE);
			price.setText(priceText);
		} else {
			price.setText("");
		}
		if(imageUrl != null) {
			// A null result means the image is not cached yet. Setting it clears any stale image
			// in a recycled cell, and the finished download triggers a rebind that picks up the
			// bitmap.
			Bitmap bitmap = BitmapCachePool.getBitmap(imageUrl);
			image.setImageBitmap(bitmap);
			if(bitmap == null) {
				mBitmapCachePool.submitDownLoadBitmap(imageUrl);
			}
		} else {
			Log.e(TAG, "no image logo in position:" + position);
			image.setImageBitmap(null);
		}
		// The tag carries the bean index, which the listener reads back at click time.
		image.setTag(position);
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = (Integer)v.getTag();
				ImageListBean data = mDataList.get(position);
				
				Intent intent = new Intent();
				intent.putExtra("Title", data.getTitle());
				intent.putExtra("Type", mType);
				intent.putExtra("TypeId", mTypeId);
				intent.putExtra("HeaderTitle", mHeaderTitle);
				intent.putExtra("Latitude", data.getMaplat());
				intent.putExtra("Longitude", data.getMaplng());
				
				// The id depends on mType. Company uses getId, image and any unlisted type use
				// getIid, product and fixed menu use getProid, and group uses getGid as text; a
				// null mType keeps getId.
				String id = data.getId();
				if(mType != null) {
					if (mType.equals(TYPE_CONST.COMPANY)) {
						id = data.getId();
					} else if (mType.equals(TYPE_CONST.IMAGE)) {
						id = data.getIid();
					} else if (mType.equals(TYPE_CONST.PRODUCT)) {
						id = data.getProid();
					} else if (mType.equals(TYPE_CONST.GROUP)) {
						id = data.getGid() + "";
					} else if (mType.equals(TYPE_CONST.FIXED_MENU)) {
						id = data.getProid();
					} else {
						id = data.getIid();
					}
				}
				intent.putExtra("Id", id);
				// RequestStr also follows mType, through CONST.getRequestStr.
				intent.putExtra("RequestStr", CONST.getRequestStr(mType));
				
				intent.setClass(mContext, WebMessage.class);
				mContext.startActivity(intent);
			}
		});
		
	}
	
	class ViewHolder{
		private ImageView imageViewList;
		private TextView textViewList;
		private TextView price;
		private ImageView imageViewList1;
		private TextView textViewList1;
		private TextView price1;
	}

}
