/*
 * Shows a ranked list of GrabbleHoodBean rows, each with a rank number, text, click count and a
 * background image that marks the top three. The data methods replace, append to or clear the
 * list, and each one refreshes the view. getView reuses inflated rows through the HolderView
 * stored in each row's tag.
 */
package tsou.activity.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tsou.bean.GrabbleHoodBean;

import beldalia.android.tsou.activity.R;

public class GrabbleHoodAdapter extends BaseAdapter {
	private List<GrabbleHoodBean> mDataList=new ArrayList<GrabbleHoodBean>();
	
	//设置数据
	public void addData(List<GrabbleHoodBean> list) {
		// Appends after the current rows, so ranks continue from the existing count.
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	//设置数据
	public void setData(List<GrabbleHoodBean> list) {
		mDataList.clear();
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	//设置数据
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
		HolderView holder;
		if (convertView == null) {
			holder = new HolderView();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grabble_hood_xml,null);
			// The holder is new in this branch, so each lookup runs once per inflated row, and
			// recycled rows skip findViewById entirely.
			if (holder.hood_num == null) {
				holder.hood_num = (TextView) convertView.findViewById(R.id.hood_num);
			}
			if (holder.hood_str == null) {
				holder.hood_str = (TextView) convertView.findViewById(R.id.hood_str);
			}
			if (holder.hood_click == null) {
				holder.hood_click = (TextView) convertView.findViewById(R.id.hood_click);
			}
			if (holder.hood_img == null) {
				holder.hood_img = (ImageView) convertView.findViewById(R.id.hood_img);
			}
			convertView.setTag(holder);
		} else {
			holder=(HolderView)convertView.getTag();
		}
		if (mDataList.size()!=0) {
			// The number shown is the rank, so the top row reads "1".
			holder.hood_num.setText(String.valueOf(position + 1));
			holder.hood_str.setText(mDataList.get(position).getStr());
			holder.hood_click.setText(mDataList.get(position).getClick());
			// Positions 0 to 2, shown as ranks 1 to 3, get bg_1; every later row gets bg_2.
			if (position<3) {
				holder.hood_img.setImageResource(R.drawable.bg_1);
			}else{
				holder.hood_img.setImageResource(R.drawable.bg_2);
			}
		}
		return convertView;
	}
	
	/**
	 * Holds a row's child views so they are found only when the row is inflated.
	 */
	class HolderView{
		public TextView hood_num;
		public TextView hood_str;
		public TextView hood_click;
		public ImageView hood_img;
	}
	
	class ImageInfo {
    	public Bitmap bitmap;
    	public Set<String> keys=new HashSet<String>();
    }
	
}
