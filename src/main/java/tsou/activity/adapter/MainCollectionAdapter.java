/*
 * Shows saved CollectBean entries one per row, with their info title and registration time, using
 * a holder cached in each row's tag. Callers can replace, append, clear or remove entries, and
 * each change calls notifyDataSetChanged so the list rebinds.
 */
package tsou.activity.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.CollectBean;

import beldalia.android.tsou.activity.R;

public class MainCollectionAdapter extends BaseAdapter {
	private List<CollectBean> mDataList = new ArrayList<CollectBean>();
	private static String TAG = "MainCollectionAdapter";
	public final static int GETDATAOK = 0;
	@Override
	public int getCount() {
		return mDataList.size();
	}

	public void setData(List<CollectBean> list) {
		mDataList.clear();
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void addData(List<CollectBean> list) {
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void clearData() {
		mDataList.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * An out-of-range position, including a negative one, is logged and ignored rather than
	 * thrown, and the list is not refreshed.
	 */
	public void removeItem(int position) {
		if(position >= 0 && position < mDataList.size()) {
			mDataList.remove(position);
			notifyDataSetChanged();
		} else {
			Log.v(TAG, "removeItem invalid position:" + position);
		}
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
		HolderView holder = null;
		// Inflation happens only when no recycled view is given. Keeping the looked-up text views
		// in the tag spares rebinds from repeated findViewById calls.
		if (convertView == null) {
			holder = new HolderView();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_collection_list_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.collection_item_title);
			holder.date = (TextView) convertView.findViewById(R.id.collection_item_time);
			convertView.setTag(holder);
		} else {
			holder = (HolderView) convertView.getTag();
		}
		holder.title.setText(mDataList.get(position).getInfotitle());
		holder.date.setText(mDataList.get(position).getRegtime());
		return convertView;
	}
	
	
	class HolderView {
		TextView title;
		TextView date;
	}
}
