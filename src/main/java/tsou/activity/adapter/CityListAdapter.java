/*
 * Lists city channels by title; setDataList replaces the whole list and redraws. Each row's
 * TextView is stored as the row's tag, so recycled rows skip the lookup.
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
 * 城市列表: one row per city channel, showing its title.
 */
public class CityListAdapter extends BaseAdapter {
	private static final String TAG = "CityListAdapter";
	private List<ChannelBean> mDataList = new ArrayList<ChannelBean>();

	// 设置数据
	public void setDataList(List<ChannelBean> list) {
		// Clear then addAll copies the entries, so later adds or removals in the caller's list
		// don't change these rows; the list must not be null.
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_list_item, null);
			// The tag is the TextView itself, not a holder, which the cast below relies on.
			convertView.setTag(convertView.findViewById(R.id.item_text));
		}
		((TextView) convertView.getTag()).setText(mDataList.get(position).getTitle());
		return convertView;
	}
}
