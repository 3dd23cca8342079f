/*
 * Lists sub-channels with a title and description per row; setData replaces all rows and redraws.
 * getView reuses rows through a ViewHolder tag and sets both texts on every bind.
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
 * Sub-channel list: title and description per channel. The 'all' row that ColumnClassification
 * puts first has only a title, so the row reads nothing else that may be null.
 */
public class ColumnListAdapter extends BaseAdapter {
	private static final String TAG = "ColumnListAdapter";
	private List<ChannelBean> mDataList = new ArrayList<ChannelBean>();

	// 设置数据, 替换全部
	public void setData(List<ChannelBean> list) {
		// Replaces rather than appends, so calling it again shows only the new list; the list must
		// not be null.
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
		// The id is the row position, not a channel field.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_channel, null);
			holder.mChannel = (TextView) convertView.findViewById(R.id.channel);
			holder.mDescription = (TextView) convertView.findViewById(R.id.description);
			// The holder is saved on the row so a recycled row reuses its two TextViews.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChannelBean channel = mDataList.get(position);
		holder.mChannel.setText(channel.getTitle());
		// A null description shows empty, also on a recycled row.
		holder.mDescription.setText(channel.getDes());
		return convertView;
	}

	class ViewHolder {
		private TextView mChannel, mDescription;
	}
}
