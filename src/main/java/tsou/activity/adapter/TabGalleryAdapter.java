/*
 * Feeds a row of channel titles to an adapter view: setData copies the channels in and asks the
 * view to redraw, and getView shows each channel's title in a recycled or newly inflated TextView.
 */
package tsou.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.ChannelBean;

import beldalia.android.tsou.activity.R;

/**
 * The strip of channel titles above the home pager; item i is channel i.
 */
public class TabGalleryAdapter extends BaseAdapter {
	private static final String TAG = "TabGalleryAdapter";
	private List<ChannelBean> mDataList = new ArrayList<ChannelBean>();

	/**
	 * Copies the list: the caller refills its own list on a worker thread.
	 */
	public void setData(List<ChannelBean> list) {
		// Clearing before adding makes the new list replace the old one rather than extend it;
		// list must not be null.
		mDataList.clear();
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
		// Positions serve as ids, so an id changes whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 布局的根就是标题TextView
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_tab, null);
		}
		((TextView) convertView).setText(mDataList.get(position).getTitle());
		return convertView;
	}
}
