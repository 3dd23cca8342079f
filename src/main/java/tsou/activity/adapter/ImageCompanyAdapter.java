/*
 * Lists companies with logo, name, phone, address and, when coordinates exist, the distance from
 * the last position stored in Gps. The data methods replace, append to or clear the list and
 * refresh at once. Logos come from BitmapCachePool: a miss leaves the image empty and starts a
 * download. The pool's finish callback posts GETDATAOK to mHandler, so the refresh redraws rows
 * from the now-filled cache.
 */
package tsou.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.CompanyImageBean;
import tsou.datacache.BitmapCachePool;
import tsou.gps.Gps;
import tsou.utils.HelpClass;

import beldalia.android.tsou.activity.R;

public class ImageCompanyAdapter extends BaseAdapter {
	private static String TAG = "ImageCompanyAdapter";
	private List<CompanyImageBean> mDataList = new ArrayList<CompanyImageBean>();
	private Context mContext;
	private BitmapCachePool mBitmapCachePool;
	private static final int GETDATAOK = 0;

	public ImageCompanyAdapter(Context context, WindowManager windowManager) {
		this.mContext = context;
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
	// 设置数据
	public void addData(List<CompanyImageBean> list) {
		// Appends and keeps earlier rows; setData below drops them first.
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	public void setData(List<CompanyImageBean> list) {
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
	@Override
	public CompanyImageBean getItem(int position) {
		return mDataList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Row views are found once when a row is inflated and reused through the row's tag.
	 */
	class ViewHolder {
		public ImageView mainlist_arrow;
		public ImageView mainlist_img;
		public TextView mainlist_title;
		public TextView mainlist_date;
		public TextView mainlist_range;
		public TextView mainlist_address;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mainlist_style,null);

			holder.mainlist_img = (ImageView) convertView.findViewById(R.id.mainlist_img);
			holder.mainlist_title = (TextView) convertView.findViewById(R.id.mainlist_title);
			holder.mainlist_date = (TextView) convertView.findViewById(R.id.mainlist_date);
			holder.mainlist_range = (TextView) convertView.findViewById(R.id.mainlist_range);
			holder.mainlist_address = (TextView) convertView.findViewById(R.id.mainlist_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CompanyImageBean companyBean = mDataList.get(position);

		holder.mainlist_title.setText(companyBean.getTitle());
		// The date field is filled with the phone number.
		holder.mainlist_date.setText(companyBean.getTel());
		holder.mainlist_address.setText(companyBean.getAddress());

		// A company without coordinates shows no distance. Otherwise Maplat and Maplng must parse
		// as numbers.
		if(HelpClass.isEmpty(companyBean.getMaplat()) || HelpClass.isEmpty(companyBean.getMaplng())){
			holder.mainlist_range.setText("");
		}else{
			double latitude_destination=Double.valueOf(companyBean.getMaplat());
			double longitude_destination=Double.valueOf(companyBean.getMaplng());
			// Gps.sLatitude and sLongitude are static fields read at bind time, so the distance
			// follows whatever position Gps last stored.
			double latitude_my=Gps.sLatitude;//纬度
			double longitude_my=Gps.sLongitude;//经度
			double distance=HelpClass.distance(latitude_destination, longitude_destination, latitude_my, longitude_my);
			// The double is appended without rounding, so 1.5 becomes "1.5km" and a long fraction
			// shows every digit.
			holder.mainlist_range.setText(distance+"km");
		}

		String image_url = companyBean.getLogo();
		Bitmap bitmap = BitmapCachePool.getBitmap(image_url);
		// Setting null on a miss clears any logo a recycled row still shows before the download
		// ends.
		holder.mainlist_img.setImageBitmap(bitmap);
		if(bitmap == null){
			 mBitmapCachePool.submitDownLoadBitmap(image_url);
		}
		return convertView;
	}
	/**
	 * Moves the refresh from the pool's callback onto the Looper of the thread that built the
	 * adapter; getView then finds the downloaded logos in the cache.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GETDATAOK:
				notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
}
