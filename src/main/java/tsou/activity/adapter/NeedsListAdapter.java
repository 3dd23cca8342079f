/*
 * Holds supply and demand posts for a list: addData appends a page, clearData empties it, and both
 * redraw. getView reuses each row's three TextViews through a ViewHolder tag and refills the
 * title, content and time from the bean at that position.
 */
package tsou.activity.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tsou.bean.NeedsBean;

import beldalia.android.tsou.activity.R;

/**
 * One row per supply/demand post: title, content and registration time.
 */
public class NeedsListAdapter extends BaseAdapter {
	private static final String TAG = "NeedsListAdapter";
	private List<NeedsBean> mDataList = new ArrayList<NeedsBean>();

	/**
	 * Appends to what is shown; call clearData first to reload from the first page.
	 */
	public void addData(List<NeedsBean> list) {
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
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not any field of NeedsBean.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_needs, null);
			holder.mTitle = (TextView) convertView.findViewById(R.id.title);
			holder.mDescription = (TextView) convertView.findViewById(R.id.description);
			holder.mTime = (TextView) convertView.findViewById(R.id.time);
			// Saved on the row so recycled rows skip the findViewById calls.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NeedsBean data = mDataList.get(position);
		holder.mTitle.setText(data.getTitle());
		holder.mDescription.setText(data.getContent());
		holder.mTime.setText(data.getRegtime());
		return convertView;
	}

	class ViewHolder {
		private TextView mTitle, mDescription, mTime;
	}
}
